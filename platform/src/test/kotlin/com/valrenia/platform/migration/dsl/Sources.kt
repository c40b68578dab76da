package com.valrenia.platform.migration.dsl

import com.valrenia.npl.lang.Source
import java.nio.file.Path

/** The test protocol's source; the arguments replace its extra fields, its initial state and its other states. */
fun iouSource(
    fields: String = "",
    initial: String = "unpaid",
    states: String = "final state settled;",
) = """
    package demo;

    enum Color { Red, Green };

    struct Item { name: Text, price: Number };

    protocol[issuer, payee] Iou(var amount: Number) {
        var paid: Number = 0;
        $fields
        initial state $initial;
        $states

        @api
        permission[issuer] pay(x: Number) | $initial {
            paid = paid + x;
        }
    };
""".trimIndent()

fun bundle(code: String, tag: String) = SourceBundle(listOf(Source.create(code, Path.of("demo/iou.npl"))), tag)
