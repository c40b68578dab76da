package com.valrenia.platform.nplapi

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.nplapi.openapi.PathNameBuilder

/** Paths of this form address a named action on a protocol instance. */
data class ProtocolActionPath(
    val packagePath: String,
    val protocolName: String,
    val protocolId: ProtocolId,
    val actionName: String,
) : NplApiPath() {
  /**
   * Concrete path for one instance, with no trailing slash, unlike instance paths.
   */
  override fun canonicalPath() =
      PathNameBuilder.buildPath(packagePath, protocolName, protocolId.toString(), actionName)

  /**
   * Same segments as canonicalPath, with the literal {id} in place of the id.
   */
  override fun pathTemplate() =
      PathNameBuilder.buildPath(packagePath, protocolName, "{id}", actionName)
}
