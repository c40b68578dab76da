/*
 * Calls a protocol action over HTTP. It builds the action URI under the owner's base address,
 * POSTs the arguments as a JSON array with authorization headers through the owner's client, and
 * converts the JSON reply into a ClientValueResponse.
 */
package com.valrenia.platform.client.engine

import com.valrenia.platform.api.models.ApiValue
import com.valrenia.platform.api.models.ApiValueResponse
import com.valrenia.platform.client.addHeaders
import com.valrenia.platform.client.auth.AuthorizationProvider
import com.valrenia.platform.client.handle
import com.valrenia.platform.engine.values.ClientApiConverter
import com.valrenia.platform.engine.values.ClientValue
import com.valrenia.platform.engine.values.ClientValueResponse
import com.valrenia.platform.json.mapper.Marshal
import java.util.UUID
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.utils.URIBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.StringEntity

public class SelectActionCall(
    public val owner: ApplicationHttpClient,
    public val protocolId: UUID,
    public val action: String,
    public val version: Long?,
    public val caller: String?,
    public val arguments: List<ClientValue>,
    public val authorizationProvider: AuthorizationProvider
) : () -> ClientValueResponse {

    public override operator fun invoke(): ClientValueResponse {
        val builder = URIBuilder(
            owner.base.resolve(
                doSelectActionURI(
                    protocolId, action
                )
            )
        )
        // Each query parameter is added only when its value is non-null; for example, version 3
        // with a null caller yields just version=3 in the query.
        if (version != null) {
            builder.addParameter("version", version.toString())
        }
        if (caller != null) {
            builder.addParameter("caller", caller)
        }

        val post = HttpPost(
            builder.build()
        )

        // Arguments are converted to the API model first because the body is serialized as
        // List<ApiValue>.
        val apiArguments = arguments.map { ClientApiConverter.fromClient(it) }

        post.addHeaders(authorizationProvider)
        post.entity = StringEntity(Marshal.asString<List<ApiValue>>(apiArguments), ContentType.APPLICATION_JSON)

        // The reply body is unmarshalled to ApiValueResponse inside the handle callback, then
        // converted to the client response type.
        return owner.client.handle(post) {
            val apiResponse = Marshal.unmarshal<ApiValueResponse>(it)
            ClientApiConverter.fromApiResponse(apiResponse)
        }
    }
}
