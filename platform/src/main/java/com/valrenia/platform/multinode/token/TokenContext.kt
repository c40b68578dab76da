/*
 * Pairs a token with the protocol action it was issued for, the issue instant, the protocol
 * version at issue and the party, by name and value.
 */
package com.valrenia.platform.multinode.token

import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.TypeId
import java.time.Instant

data class TokenContext(
    val token: Token,
    val protocolId: ProtocolId,
    val actionName: String,
    val issued: Instant,
    val issuingProtocolVersion: Long,
    val partyName: String,
    val party: PartyValue,
) {
    init {
        require(TypeId.isSimpleName(actionName)) {
            "The action name must be the simple name, got the qualified name '$actionName'."
        }
    }
}
