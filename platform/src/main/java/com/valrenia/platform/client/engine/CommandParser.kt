/*
 * Turns a JSON command string into a client command. It unmarshals the text to the API command
 * model, then converts it with ClientApiConverter.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiCommand
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientCommand
import com.valrenia.platform.json.mapper.Marshal

public object CommandParser: (String) -> ClientCommand {

    public override operator fun invoke(json: String): ClientCommand {
        return ClientApiConverter.fromApiCommand(Marshal.unmarshal<ApiCommand>(json))
    }

}
