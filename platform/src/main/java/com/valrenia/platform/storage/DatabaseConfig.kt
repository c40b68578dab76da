/*
 * Holds a database's connection, schema, migration-location and SSL settings as one immutable
 * value.
 */
package com.valrenia.platform.storage

data class DatabaseConfig(
    val url: String,
    val user: String,
    val password: String,
    val schema: String,
    val migrationsDirectory: String,
    val migrationsPackage: String,
    val ssl: Boolean,
)
