/*
 * Builds the URL path for one protocol instance from package path, protocol name and id, with the
 * id itself in the canonical form and an "{id}" placeholder in the template.
 */
package com.valrenia.platform.nplapi

import com.valrenia.npl.lang.ProtocolId
import com.valrenia.platform.nplapi.openapi.PathNameBuilder

/** Paths of this form correspond to the protocol instance API. */
data class ProtocolInstancePath(
    val packagePath: String,
    val protocolName: String,
    val protocolId: ProtocolId,
) : NplApiPath() {

  override fun canonicalPath() =
      PathNameBuilder.buildPath(packagePath, protocolName, protocolId.toString()) + "/"

  /**
   * Adds the same trailing slash as canonicalPath, so both forms match apart from the id segment.
   */
  override fun pathTemplate() =
      PathNameBuilder.buildPath(packagePath, protocolName, "{id}") + "/"
}
