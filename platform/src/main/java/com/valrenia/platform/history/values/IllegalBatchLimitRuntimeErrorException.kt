/*
 * Error code 1, whose message for a batch limit of 0 reads "R1: Given batchLimit must be positive,
 * was 0".
 */
package com.valrenia.platform.history.values

class IllegalBatchLimitRuntimeErrorException(batchLimit: Int) : HistoryRuntimeErrorException(
    1,
    "Given batchLimit must be positive, was $batchLimit",
)
