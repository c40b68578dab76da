@file:JvmName("MigrationTestConfigurationKt")

package com.valrenia.platform.engine.testing

/**
 * When set, this overrides the PLATFORM_VERSION environment variable; both fall back to
 * PLATFORM_DEV_VERSION.
 */
const val PLATFORM_VERSION_PROPERTY = "noumena.platform.version"

const val PLATFORM_VERSION = "PLATFORM_VERSION"

const val PLATFORM_DEV_VERSION = "0.0.1-SNAPSHOT"

@Deprecated("Replaced by MigrationInMemoryTestConfiguration (deprecated as of 2024.1.7)")
typealias Configuration = MigrationInMemoryTestConfiguration
