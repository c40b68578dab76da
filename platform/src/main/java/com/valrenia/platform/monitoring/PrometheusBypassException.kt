package com.valrenia.platform.monitoring

/**
 * Wrapper used for passing the inner exception through the capturing of the prometheus metrics by [TimedOperationMetric].
 */
internal class PrometheusBypassException(cause: Exception) : RuntimeException(cause)
