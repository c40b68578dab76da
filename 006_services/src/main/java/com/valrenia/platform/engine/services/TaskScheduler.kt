package com.valrenia.platform.engine.services

import com.valrenia.platform.monitoring.TimedOperationMetric
import java.time.Duration
import java.util.concurrent.TimeUnit
import mu.KotlinLogging
import reactor.core.Disposable
import reactor.core.scheduler.Scheduler

internal val logger = KotlinLogging.logger {}

internal val schedulerRunTimed = TimedOperationMetric(
    "scheduler_run_duration_seconds",
    "Time taken to run a scheduler task",
)

/**
 * The delay is passed in whole milliseconds, and Duration.toMillis drops any sub-millisecond
 * remainder.
 */
fun Scheduler.scheduleTask(
    task: () -> Unit,
    duration: Duration,
): Disposable = this.schedule(task, duration.toMillis(), TimeUnit.MILLISECONDS)
