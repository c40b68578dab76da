/*
 * Raised when a protocol holds a reference whose advertised type differs from the referenced
 * protocol's actual type. The message names both protocols and all three type ids.
 */
package com.valrenia.platform.migration.dsl

class InconsistentProtocolMigrationException(
    protocolTypeId: String,
    protocolId: String,
    referencedProtocolId: String,
    referencedTypeId: String,
    actualTypeId: String,
) : RuntimeException(
    "Protocol of type '$protocolTypeId' with id '$protocolId' contains reference to protocol with id " +
        "'$referencedProtocolId' advertised as type '$referencedTypeId' that is actually of type '$actualTypeId'. " +
        "This is most likely caused by a missing or incomplete migration of '$protocolTypeId'."
)
