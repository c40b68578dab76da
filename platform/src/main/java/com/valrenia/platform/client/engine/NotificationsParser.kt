/*
 * Parses a JSON notification package for the client stream. The text is first unmarshalled into
 * the API package model, and that model is then converted to a ClientStreamNotification.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiNotificationPackageData
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientStreamNotification
import com.valrenia.platform.json.mapper.Marshal

public object NotificationsParser : (String) -> ClientStreamNotification {

    public override operator fun invoke(json: String): ClientStreamNotification {
        val apiNotificationPackage = Marshal.unmarshal<ApiNotificationPackageData>(json)
        return ClientApiConverter.fromApiNotificationPackage(apiNotificationPackage)
    }
}
