/*
 * Parses a JSON protocol state into its client form in two steps: it unmarshals the text into the
 * API state model, then converts it through ClientApiConverter.fromApiState.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiProtocolState
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientProtocolState
import com.valrenia.platform.json.mapper.Marshal

public object CurrentProtocolStateParser: (String) -> ClientProtocolState {

    public override operator fun invoke(json: String): ClientProtocolState {
        return ClientApiConverter.fromApiState(Marshal.unmarshal<ApiProtocolState>(json))
    }

}
