package com.valrenia.platform.client.engine

/**
 * The admin routes sit under /admin, apart from the /api routes in ApplicationHttpClient.
 */
private const val ENGINE = "/admin/engine"

private const val COMMANDS = "$ENGINE/commands"

private const val PROTOCOLS = "$ENGINE/protocols"

private const val ANONYMIZE = "$ENGINE/anonymize"

private const val CACHES = "$ENGINE/caches"

/**
 * The stream routes build on STREAM, not on ENGINE.
 */
private const val STREAM = "/admin/streams"

private const val STREAM_NOTIFICATIONS = "$STREAM/notifications"

private const val STREAM_STATES = "$STREAM/states"

private const val STREAM_COMMANDS = "$STREAM/commands"

private const val STREAM_CURRENT_STATES = "$STREAM/current-states"
