/*
 * Binds the platform.db settings through the constructor and exposes them as a DatabaseConfig bean
 * for the storage configuration.
 */
package com.valrenia.platform.storage

import org.springframework.boot.context.properties.ConfigurationProperties
import org.springframework.boot.context.properties.ConstructorBinding
import org.springframework.context.annotation.Bean

@ConfigurationProperties("platform.db")
@ConstructorBinding
class PostgreSqlProperties(
    private val url: String,
    private val user: String,
    private val password: String,
    private val schema: String,
    private val migrationsDirectory: String,
    private val migrationsPackage: String,
    private val ssl: Boolean,
) {
    /**
     * Arguments are passed by position, so their order must match the DatabaseConfig constructor;
     * StorageConfig later copies this config with a different schema.
     */
    @Bean
    fun databaseConfig(): DatabaseConfig {
        // Only url and schema are logged; user and password stay out of the log.
        logger.info { "Using state store database $url with schema $schema" }
        return DatabaseConfig(
            url,
            user,
            password,
            schema,
            migrationsDirectory,
            migrationsPackage,
            ssl,
        )
    }
}
