package com.valrenia.platform.nplapi

import com.valrenia.platform.nplapi.openapi.PathNameBuilder

/** Paths of this form correspond to protocol-specific paths. */
data class ProtocolPath(val packagePath: String, val protocolName: String) :
    NplApiPath() {
  /**
   * There is no id segment, so the concrete path equals the template.
   */
  override fun canonicalPath() = pathTemplate()

  override fun pathTemplate() = PathNameBuilder.buildPath(packagePath, protocolName) + "/"
}
