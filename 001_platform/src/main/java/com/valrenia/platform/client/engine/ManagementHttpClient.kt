package com.valrenia.platform.client.engine

/**
 * Paths are nested, e.g. LATEST_METADATA becomes
 * "/management/application/deployment-metadata/latest".
 */
private const val MANAGEMENT = "/management"
private const val ANALYSIS = "$MANAGEMENT/analysis"
private const val SOURCES = "$MANAGEMENT/application"
private const val CONTENTS = "$SOURCES/contents"
private const val METADATA = "$SOURCES/deployment-metadata"
private const val LATEST_METADATA = "$METADATA/latest"
