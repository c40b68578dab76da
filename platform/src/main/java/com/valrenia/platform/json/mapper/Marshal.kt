/*
 * Converts values to and from JSON bytes or strings through one shared Jackson mapper that handles
 * Kotlin classes and java.time types. The reified inline overloads wrap T in an anonymous
 * TypeReference and delegate to the explicit overloads, so generic arguments such as list element
 * types survive erasure.
 */
package com.valrenia.platform.json.mapper

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

object Marshal {
    /**
     * Reading rejects JSON fields the target type lacks. Dates are written as ISO text with their
     * zone ID, not as timestamps, and parsed offsets are kept rather than shifted to the context
     * zone.
     */
    val mapper = ObjectMapper()
        .registerModule(JavaTimeModule())
        .registerKotlinModule()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .enable(SerializationFeature.WRITE_DATES_WITH_ZONE_ID)
        .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)

    /**
     * writerFor makes Jackson serialize by the given declared type, not by the runtime class of
     * value.
     */
    fun asBytes(value: Any, ref: TypeReference<*>): ByteArray {
        return mapper.writerFor(ref).writeValueAsBytes(value)
    }

    fun asString(value: Any, ref: TypeReference<*>): String {
        return mapper.writerFor(ref).writeValueAsString(value)
    }

    fun <T> unmarshal(bytes: ByteArray, ref: TypeReference<T>): T {
        return mapper.readValue(bytes, ref)
    }

    fun <T> unmarshal(string: String, ref: TypeReference<T>): T {
        return mapper.readValue(string, ref)
    }

    inline fun <reified T : Any> asBytes(value: T): ByteArray {
        return asBytes(value, object : TypeReference<T>() {})
    }

    inline fun <reified T : Any> asString(value: T): String {
        return asString(value, object : TypeReference<T>() {})
    }

    inline fun <reified T : Any> unmarshal(bytes: ByteArray): T {
        return unmarshal(bytes, object : TypeReference<T>() {})
    }

    inline fun <reified T : Any> unmarshal(string: String): T {
        return unmarshal(string, object : TypeReference<T>() {})
    }
}
