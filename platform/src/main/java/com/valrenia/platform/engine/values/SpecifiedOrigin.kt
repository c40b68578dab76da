/*
 * Origin known only by its numeric code, built for runtime errors that are not assertion failures.
 */
package com.valrenia.platform.engine.values

data class SpecifiedOrigin(override val code: Int) : Origin()
