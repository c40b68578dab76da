package com.valrenia.platform.storage.nonpersistent.stores

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.ProtocolState

/**
 * True if any party or observer entry matches the claims. False when both are empty.
 */
fun ProtocolState.isAccessibleWithClaims(claims: Claims) = value.parties().values.any { parties -> parties.matches(claims) } ||
    value.observers().values.any { observers -> observers.matches(claims) }
