/*
 * Turns a JSON protocol state with metadata into its client type by unmarshalling it to the API
 * model and then converting it. As a (String) -> function, it can be passed directly wherever a
 * parser is expected.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiProtocolStateWithMetadata
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientProtocolStateWithMetadata
import com.valrenia.platform.json.mapper.Marshal

public object CurrentProtocolStatesWithMetadataParser: (String) -> ClientProtocolStateWithMetadata {

    public override operator fun invoke(json: String): ClientProtocolStateWithMetadata {
        return ClientApiConverter.fromApiStateWithMetadata(Marshal.unmarshal<ApiProtocolStateWithMetadata>(json))
    }

}
