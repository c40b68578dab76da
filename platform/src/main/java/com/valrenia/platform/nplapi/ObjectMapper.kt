/*
 * Configures the single Jackson mapper used by the API so that decimal values keep their exact
 * precision and JSON with duplicate keys is rejected.
 */
package com.valrenia.platform.nplapi

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature

/**
 * Floats are read as BigDecimal and written without exponents, and trailing zeroes are kept, so
 * 1.50 is written back as 1.50.
 */
val nplApiObjectMapper: ObjectMapper =
    ObjectMapper()
        .configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true)
        .configure(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN, true)
        .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false)
        .configure(DeserializationFeature.FAIL_ON_READING_DUP_TREE_KEY, true)
