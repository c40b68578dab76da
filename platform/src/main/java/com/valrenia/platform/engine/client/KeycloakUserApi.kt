/*
 * Points scribejava's Keycloak endpoints at the realm under the given base URL, and sends client
 * credentials in the token request body instead of an HTTP Basic header.
 */
package com.valrenia.platform.engine.client

import com.github.scribejava.apis.KeycloakApi
import com.github.scribejava.core.oauth2.clientauthentication.ClientAuthentication
import com.github.scribejava.core.oauth2.clientauthentication.RequestBodyAuthenticationScheme

class KeycloakUserApi(baseUrl: String, realm: String) : KeycloakApi(composeBaseUrlWithRealm(baseUrl, realm)) {
    override fun getClientAuthentication(): ClientAuthentication = RequestBodyAuthenticationScheme.instance()
}
