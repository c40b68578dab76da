/*
 * Parses a JSON prototype package for the client stream. It unmarshals the text into the API
 * package model, then ClientApiConverter turns it into a ClientStreamPrototype; it can be used
 * directly as a String parser function.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiPrototypePackageData
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientStreamPrototype
import com.valrenia.platform.json.mapper.Marshal

public object PrototypesParser : (String) -> ClientStreamPrototype {

    public override operator fun invoke(json: String): ClientStreamPrototype {
        val apiPrototypePackage = Marshal.unmarshal<ApiPrototypePackageData>(json)
        return ClientApiConverter.fromApiPrototypePackage(apiPrototypePackage)
    }

}
