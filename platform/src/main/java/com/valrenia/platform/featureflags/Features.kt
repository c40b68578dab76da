package com.valrenia.platform.featureflags

/**
 * Select features are togglable behind flags.
 *
 * These deviate from the documented or expected behavior in some way, but
 * have the potential to be enabled in some context.
 */
enum class Features(val default: Boolean = false) {
    FEATURE_FOR_TESTING_ONLY(),
    FEATURE_NON_STANDARD_NPL_TYPES,
    TEMP_HACK_NPL_CONTRIB,
    FEATURE_MIGRATION_ENFORCE_TAG(),
}
