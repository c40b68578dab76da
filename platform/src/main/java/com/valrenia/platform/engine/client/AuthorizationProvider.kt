/*
 * Supplies the current authorization on demand, or null when none exists.
 */
package com.valrenia.platform.engine.client

public fun interface AuthorizationProvider : () -> Authorization?
