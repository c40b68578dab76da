package com.valrenia.platform.featureflags

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

// The build sets FEATURE_FOR_TESTING_ONLY=true in the test environment and leaves the others unset.
class FeatureFlagsTest {
    @Test
    fun `a flag set in the environment reads true and an unset one false`() {
        assertTrue(FeatureFlags.hasFeature(Features.FEATURE_FOR_TESTING_ONLY))
        assertFalse(FeatureFlags.hasFeature(Features.FEATURE_MIGRATION_ENFORCE_TAG))
    }
}
