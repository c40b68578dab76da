package com.valrenia.platform.client.engine

import com.valrenia.platform.json.mapper.Marshal
import java.util.UUID

public class SourcesParser(private val receiver: Marshal) : (String) -> Map<String, UUID> {

  /**
   * Keys stay as decoded strings, and each value must parse as a UUID.
   */
  public override operator fun invoke(p0: String): Map<String, UUID> {
    return receiver.unmarshal<Map<String, UUID>>(p0)
  }
}
