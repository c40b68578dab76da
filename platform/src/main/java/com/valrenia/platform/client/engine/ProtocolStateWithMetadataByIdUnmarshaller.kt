/*
 * Unmarshals JSON as an API protocol state with metadata through the supplied Marshal, without any
 * client conversion.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.api.models.ApiProtocolStateWithMetadata
import com.valrenia.platform.json.mapper.Marshal

public class ProtocolStateWithMetadataByIdUnmarshaller(public val receiver: Marshal) : (String) ->
    ApiProtocolState {

  public override operator fun invoke(json: String): ApiProtocolState {
    // The result is typed as its supertype ApiProtocolState.
    return receiver.unmarshal<ApiProtocolStateWithMetadata>(json)
  }

}
