/*
 * Holds one UUID; as a data class, two handles are equal exactly when their UUIDs are.
 */
package com.valrenia.platform.engine.values

import java.util.UUID

public data class ClientDebugHandle(val uuid: UUID)
