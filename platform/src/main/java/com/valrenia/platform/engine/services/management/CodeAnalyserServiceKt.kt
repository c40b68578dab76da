@file:JvmName("CodeAnalyserServiceKt")

package com.valrenia.platform.engine.services.management

import com.valrenia.platform.monitoring.GaugeMetric
import com.valrenia.platform.monitoring.TimedOperationMetric

import mu.KotlinLogging

/**
 * Wraps the body of each analyse call.
 */
internal val deprecationTransformationTimed =
    TimedOperationMetric(
        "deprecations_transformation_duration_seconds",
        "Time taken to analyse deprecation analyser's scheduled call",
    )

/**
 * Holds the warning total from the latest successful analysis.
 */
internal val deprecationUsagesGauge =
    GaugeMetric(
        "deprecations_usages_count",
        "Number of deprecated NPL feature usages",
    )

internal val logger = KotlinLogging.logger {}
