package com.valrenia.platform.featureflags

/**
 * Set flag values by using an env variable by the same name as the FEATURE_NAME in uppercase.
 *
 * For example, com.valrenia.platform.featureflags.Features.FEATURE_THINGY could be set to "TRUE"
 * by setting environment variable FEATURE_THINGY="true"
 */
object FeatureFlags {
    val flags: Map<Features, Boolean> = Features.entries.associateWith { resolveEnv(it) }

    fun hasFeature(feat: Features): Boolean {
        return flags[feat] ?: false
    }

    private fun resolveEnv(feat: Features): Boolean {
        val flagEnabled = System.getenv(feat.name)?.toBoolean()
        return flagEnabled ?: feat.default
    }
}
