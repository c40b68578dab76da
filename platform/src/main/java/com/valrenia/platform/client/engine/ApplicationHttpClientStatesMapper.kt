/*
 * Turns a JSON string into a ClientStreamProtocolState: it is first unmarshalled as
 * ApiProtocolStatePackageData, then converted by ClientApiConverter.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiProtocolStatePackageData
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientStreamProtocolState
import com.valrenia.platform.json.mapper.Marshal

/**
 * Nothing here catches errors, so any exception from unmarshalling or conversion reaches the
 * caller.
 */
internal object ApplicationHttpClientStatesMapper :
    (String) -> ClientStreamProtocolState by { json ->
        ClientApiConverter.fromApiProtocolStatePackage(
            Marshal.unmarshal<ApiProtocolStatePackageData>(json)
        )
    }
