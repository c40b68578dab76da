/*
 * Runs stored tasks once their due instant is reached, on one daemon Reactor thread. start() loads
 * every stored task into taskScheduleMap, keyed by sequence with no handle, then schedules each
 * with a delay measured from the kernel's server time. A listener subscription keeps the map in
 * step with storage afterwards. An entry goes from (task, null) to (task, Disposable) when it is
 * scheduled. It is removed after a successful run, after a concurrent-modification error naming
 * that task, or when storage no longer holds its sequence. Any other failure reschedules it at
 * once.
 */
package com.valrenia.platform.engine.services

import com.valrenia.platform.monitoring.TimedOperationMetric
import java.time.Duration
import java.util.concurrent.TimeUnit
import mu.KotlinLogging
import reactor.core.Disposable
import reactor.core.scheduler.Scheduler
import com.google.common.annotations.VisibleForTesting
import com.valrenia.npl.lang.Sequenced
import com.valrenia.npl.lang.Task
import com.valrenia.npl.lang.runtime.ConcurrentModificationRuntimeErrorException
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.platform.storage.Kernel
import com.valrenia.platform.storage.Listener
import com.valrenia.platform.storage.ListenerMessage
import com.valrenia.platform.storage.PartyAssignmentRulesStorage
import com.valrenia.platform.storage.Transaction
import com.valrenia.platform.storage.TransactionManager
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import reactor.core.publisher.Flux
import reactor.core.scheduler.Schedulers

internal val logger = KotlinLogging.logger {}

internal val schedulerRunTimed = TimedOperationMetric(
    "scheduler_run_duration_seconds",
    "Time taken to run a scheduler task",
)

/**
 * The delay is cut to whole milliseconds, so 1.5 ms becomes 1 ms.
 */
fun Scheduler.scheduleTask(
    task: () -> Unit,
    duration: Duration,
): Disposable = this.schedule(task, duration.toMillis(), TimeUnit.MILLISECONDS)

internal class TaskScheduler(
    private val kernel: Kernel,
    listener: Listener,
    private val transactionManager: TransactionManager,
    private val sessionConfiguration: SessionConfiguration,
    private val partyRulesStore: PartyAssignmentRulesStorage,
    // The Execution Service to run tasks
    private val executionService: ExecutionService =
        SynchronizedExecutionService(
            kernel,
            sessionConfiguration,
            partyRulesStore,
        ),
) {
    // A scheduler for running ad-hoc tasks.
    private val scheduler: Scheduler = Schedulers.newSingle("task-scheduler", true)

    // A listener for all task state changes
    private val taskStateChanges: Flux<ListenerMessage> = listener.taskStateChanges

    // Map of tasks not yet scheduled to run
    // When scheduled, they become Pair(task, Disposable)
    private val taskScheduleMap = ConcurrentHashMap<Long, Pair<Task, Disposable?>>()

    init {
        logger.info { "Started task scheduler." }
    }

    // Here for testing purposes only.
    @VisibleForTesting
    fun scheduledTasks(): Set<Task> {
        // Only entries that already hold a Disposable count, that is, tasks handed to the
        // scheduler.
        return taskScheduleMap.values.filter { it.second != null }.map { it.first }.toSet()
    }

    private fun initialize() {
        fun initializeListener() {
            // An Item message reloads one task by sequence. A Connected message rescans every
            // stored task, and an Error message is only logged.
            taskStateChanges.subscribe { m ->
                when (m) {
                    is ListenerMessage.Item ->
                        transactionManager.run { tx ->
                            val retrievedTask = kernel.getTask(tx, m.sequence)
                            if (retrievedTask != null) {
                                val sequencedTask = Sequenced(m.sequence, retrievedTask)
                                addUnscheduledTask(sequencedTask)
                            } else {
                                // A task missing from storage has its pending run cancelled and
                                // its entry dropped.
                                removeScheduledTask(m.sequence)
                            }
                        }

                    is ListenerMessage.Connected -> transactionManager.run { tx -> recoverLostMessages(tx) }
                    is ListenerMessage.Error -> logger.error { "Error received from task listener : ${m.e}" }
                }
                // Runs after every message, including errors, so entries added above are scheduled
                // in the same callback.
                scheduleUnscheduledTasks()
            }
            // Traverse the storage for unscheduled tasks.
            transactionManager.run { tx ->
                kernel.getTasks(tx).use { tasks ->
                    tasks.forEach { addUnscheduledTask(it) }
                }
            }
            // Schedules everything found by the initial scan; the listener only takes care of
            // later changes.
            scheduleUnscheduledTasks()
        }
        try {
            initializeListener()
        } catch (e: Exception) {
            logger.error(e) { "Task Scheduler Listener failed to initialize" }
            // Rethrowing makes start() fail before scheduler.start() is reached.
            throw e
        }
    }

    // Every stored task is re-added, which cancels its existing handle. Already scheduled tasks
    // therefore get a fresh delay.
    private fun recoverLostMessages(tx: Transaction) {
        kernel.getTasks(tx).use { tasks ->
            tasks.forEach { addUnscheduledTask(it) }
        }
    }

    private fun addUnscheduledTask(sequencedTask: Sequenced<Task>) {
        // Disposing any earlier handle first means a repeated sequence replaces its pending run
        // instead of running twice.
        removeScheduledTask(sequencedTask.sequence) // ensure no duplicate
        taskScheduleMap[sequencedTask.sequence] = Pair(sequencedTask.value, null)
        logger.debug { "Task ${sequencedTask.sequence} - ${sequencedTask.value.id} added to unscheduled tasks." }
    }

    private fun removeScheduledTask(sequence: Long) {
        val pair = taskScheduleMap[sequence]
        pair?.second?.dispose()
        taskScheduleMap.remove(sequence)
    }

    private fun scheduleUnscheduledTasks() {
        // Server time is read once, so every task in the batch is measured against the same
        // instant.
        val serverTime = kernel.getTime()
        getUnscheduledTasks()
            .sortedBy { it.value.instant }
            .forEach {
                scheduleTaskToRun(it, getTaskDurationToRuntime(it, serverTime))
            }
    }

    private fun scheduleTaskToRun(
        task: Sequenced<Task>,
        duration: Duration = Duration.ZERO,
    ) {
        // The closure runs later on the scheduler thread, each run in its own transaction.
        val scheduledTask = scheduler.scheduleTask({
            try {
                schedulerRunTimed {
                    transactionManager.run { tx ->
                        executionService.runTask(tx, task.value)
                    }
                }
                // The entry is removed only when the run and its transaction finished without an
                // exception.
                removeScheduledTask(task.sequence)
            } catch (e: Exception) {
                // A concurrent modification is treated as final only when its id matches this
                // task. One naming another id falls through to a retry.
                if (e is ConcurrentModificationRuntimeErrorException && task.value.id == e.id) {
                    logger.debug { "Task '${task.value.id}' could not be run due to concurrent modification." }
                    removeScheduledTask(task.sequence)
                } else {
                    logger.error(e) { "Task failed to run: ${task.sequence} - ${task.value.id}" }
                    // The retry uses a zero delay, so the task runs again as soon as the thread is
                    // free.
                    rescheduleTask(task)
                }
            }
        }, duration)

        // Storing the handle marks the entry as scheduled, so getUnscheduledTasks skips it from
        // then on.
        taskScheduleMap[task.sequence] = Pair(task.value, scheduledTask)
        logger.debug { "Task ${task.sequence} - ${task.value.id} scheduled with Duration: ${duration.toMillis()}" }
    }

    private fun rescheduleTask(task: Sequenced<Task>) {
        removeScheduledTask(task.sequence)
        addUnscheduledTask(task)
        // No duration is passed, so the default of Duration.ZERO applies.
        scheduleTaskToRun(task)
    }

    private fun getTaskDurationToRuntime(
        task: Sequenced<Task>,
        serverTime: Instant = kernel.getTime(),
    ): Duration =
        when (task.value.instant.isAfter(serverTime)) {
            true -> Duration.between(serverTime, task.value.instant)
            false -> Duration.ZERO
        }

    // Returns a snapshot of entries without a handle, wrapped back into Sequenced with their map
    // key as the sequence.
    private fun getUnscheduledTasks(): List<Sequenced<Task>> =
        taskScheduleMap
            .filter { it.value.second == null }
            .map { Sequenced(it.key, it.value.first) }

    fun start() {
        // The listener and the initial scan are set up before the scheduler is started.
        initialize()
        scheduler.start()
    }
}
