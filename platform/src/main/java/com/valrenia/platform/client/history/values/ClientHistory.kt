/*
 * Sealed base type shared by history command records and protocol state records.
 */
package com.valrenia.platform.client.history.values

sealed class ClientHistory
