/*
 * Packs a directory into a temporary zip file and attaches a zip stream to an HTTP request as a
 * multipart part named "archive". The two extensions do not call each other, so the zip output has
 * to be opened as a stream before it can be passed to addMultipartFormBody.
 */
package com.valrenia.platform.client

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase
import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal object Deployment {
    fun HttpEntityEnclosingRequestBase.addMultipartFormBody(
        archive: InputStream,
        name: String = "archive.zip",
    ): HttpEntityEnclosingRequestBase {
        val builder =
            MultipartEntityBuilder
                .create()

        builder.addBinaryBody(
            "archive",
            archive,
            ContentType.create("application/zip"),
            name,
        )

        // Replaces any entity already on the request and returns the same request, so calls can be
        // chained.
        this.entity = builder.build()
        return this
    }

    fun File.zip(): File {
        if (!this.exists()) {
            throw FileNotFoundException("The specified directory: \"${this.name}\" does not exist")
        }
        // The random UUID keeps temp names unique, and deleteOnExit removes the file only when the
        // JVM exits.
        val outputZipFile = File.createTempFile("deployment-${UUID.randomUUID()}", ".zip")
        outputZipFile.deleteOnExit()

        ZipOutputStream(BufferedOutputStream(FileOutputStream(outputZipFile))).use { zos ->
            this.walkTopDown().forEach { file ->
                // Entry names are relative to this directory; directories get a trailing slash
                val zipFileName =
                    file.absolutePath
                        .removePrefix(this.absolutePath)
                        .removePrefix("/")
                val entry = ZipEntry("$zipFileName${(if (file.isDirectory) "/" else "")}")
                zos.putNextEntry(entry)
                // Directories get only an entry, and each file's bytes follow its own entry.
                if (file.isFile) {
                    FileInputStream(file).use { it.copyTo(zos) }
                }
            }
        }

        // The stream is already closed by use here, so the zip is complete.
        return outputZipFile
    }
}
