package com.valrenia.platform.monitoring

/**
 * Pad the list of provided labels with the supplied missingValue in case the length of the values is smaller than
 * len. This is useful when caller provide less labels than the specified names when creating a corresponding metric.
 * Returns the labels if length of labelValues is == len
 */
internal inline fun <reified T : Any> padLabels(labelValues: Array<out T>, len: Int, missingValue: T): Array<T> {
    // More values than len gives a negative array size and throws. Example: len 3 and ["a"] give
    // ["a", missingValue, missingValue].
    return arrayOf(
        *labelValues,
        *(Array(len - labelValues.count()) { missingValue }),
    )
}
