/*
 * Supplies the current Authorization on each call, or null when there is none.
 */
package com.valrenia.platform.client.auth

interface AuthorizationProvider : () -> Authorization?
