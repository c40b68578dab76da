/*
 * Unmarshals a JSON object into a map from string keys to UUIDs using the injected Marshal.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.json.mapper.Marshal
import java.util.UUID

public class SourcesParser(private val marshal: Marshal) : (String) -> Map<String, UUID> {

  public override operator fun invoke(json: String): Map<String, UUID> {
    return marshal.unmarshal<Map<String, UUID>>(json)
  }
}
