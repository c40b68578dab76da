/*
 * Unmarshals JSON into the API protocol state using the supplied Marshal receiver, without
 * converting it to a client type.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.json.mapper.Marshal

public class ProtocolStateByIdUnmarshaller(public val receiver: Marshal) : (String) -> ApiProtocolState {

  public override operator fun invoke(json: String): ApiProtocolState {
    return receiver.unmarshal<ApiProtocolState>(json)
  }

}
