package com.valrenia.platform.engine.client

import com.valrenia.platform.monitoring.TimedOperation
import com.valrenia.util.Source
import com.valrenia.util.UrlUtil
import org.springframework.core.io.ByteArrayResource
import java.net.URL
import java.nio.file.Path

internal val timedOperation =
    TimedOperation(
        "engine_client_api_seconds",
        "Measures the Engine Client Api calls in seconds",
        "call",
        "id",
    )

internal fun List<Source>.toResource(rootDirectory: URL): List<ByteArrayResource> =
    map { source ->
        val file = Path.of(source.location.toURI()).toFile()
        require(!file.isDirectory) {
            "'${source.location}' is a directory"
        }
        // Bytes come from the in-memory text, encoded as UTF-8, not from the file on disk.
        val bytes = source.text.toByteArray()
        object : ByteArrayResource(bytes) {
            override fun getURL(): URL = source.location

            // Filename is the location relative to rootDirectory, so subdirectories are kept.
            override fun getFilename(): String = UrlUtil.relativize(rootDirectory, source.location)
        }
    }
