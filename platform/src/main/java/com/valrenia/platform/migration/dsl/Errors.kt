/*
 * Deprecated aliases keep the older exception names compiling and point callers, via ReplaceWith,
 * at the protocol-specific exceptions. Each alias is the same type, so catching either name
 * catches both.
 */
package com.valrenia.platform.migration.dsl

@Deprecated(
    message = "Use InconsistentProtocolMigrationException (deprecated as of 2023.2.65)",
    replaceWith = ReplaceWith("InconsistentProtocolMigrationException"),
)
typealias InconsistentMigrationException = InconsistentProtocolMigrationException

@Deprecated(
    message = "Use ProtocolInstantiationException (deprecated as of 2023.2.65)",
    replaceWith = ReplaceWith("ProtocolInstantiationException"),
)
typealias InstantiationException = ProtocolInstantiationException
