/*
 * Declares the shared metric instances as top-level values, so all of them are created, and
 * therefore registered, together when any one is first accessed, since a file's top-level
 * properties are initialised at once.
 */
package com.valrenia.platform.monitoring

val cacheEvictionsMetric = CounterMetric(
    "cache_evictions_total",
    "Number of cache evictions",
    *arrayOf("cache"),
)

val apiRequestTimed = TimedOperationMetric(
    "api_request_duration_seconds",
    "Time taken for the API request calls",
    "interface", "operation", "url",
)

/**
 * Resolves to the single-label constructor.
 */
val streamsConcurrentConsumersGauge = GaugeMetric(
    name = "streams_concurrent_consumers_count",
    help = "Number of concurrent stream consumers",
    "stream",
)

val dbQueryDurationTimed = TimedOperationMetric(
    "db_query_duration_seconds",
    "Time taken to execute an SQL query",
    "operation", "table", "query"
)

val dbStreamDurationTimed = TimedOperationMetric(
    "db_stream_duration_seconds",
    "Time taken to stream data from an SQL query",
    "operation", "table", "query"
)
