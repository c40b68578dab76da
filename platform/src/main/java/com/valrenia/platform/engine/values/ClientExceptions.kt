/*
 * Keeps the old name ClientGuardOrigin usable as an alias of ClientRequireOrigin, and ReplaceWith
 * lets the IDE rewrite existing uses.
 */
package com.valrenia.platform.engine.values

@Deprecated(
    message = "Use ClientRequireOrigin instead (deprecated as of as of 2024.1.1)",
    replaceWith = ReplaceWith("ClientRequireOrigin"),
)
typealias ClientGuardOrigin = ClientRequireOrigin
