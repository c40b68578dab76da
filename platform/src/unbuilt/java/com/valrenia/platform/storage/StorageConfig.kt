/*
 * Wires storage beans for every profile except "test". When platform.persistent.kernel is true, it
 * builds Flyway, a MyBatis SqlSessionFactory, Kafka utilities with an admin client, a database
 * status checker, and persistent kernel and SSE storages, and it runs migration and validation
 * before returning each storage. The engine processor builds its own session factory and
 * migrations against a separate schema. It also gets a factory lambda that creates Kafka
 * transaction readers on demand. When no KernelStorage or SSEStorage bean exists, in-memory
 * fallbacks are created, and the SSE fallback wraps whichever KernelStorage bean is present.
 */
package com.valrenia.platform.storage

import com.valrenia.platform.storage.nonpersistent.raw.RawKernelStorage
import com.valrenia.platform.storage.nonpersistent.raw.RawSSEStorage
import com.valrenia.platform.storage.persistent.DBStatusChecker
import com.valrenia.platform.storage.persistent.PersistentKernelStorage
import com.valrenia.platform.storage.persistent.PersistentSSEStorage
import com.valrenia.platform.storage.persistent.kafka.KafkaUtils
import com.valrenia.platform.storage.persistent.kafka.PersistentEventReader
import com.valrenia.platform.storage.persistent.postgresql.SqlConfigurationBuilder
import com.valrenia.platform.storage.persistent.postgresql.SqlMigrationBuilder
import com.valrenia.platform.storage.persistent.processor.PersistentEventProcessor
import org.apache.ibatis.session.SqlSessionFactory
import org.apache.ibatis.session.SqlSessionFactoryBuilder
import org.apache.kafka.clients.admin.AdminClient
import org.flywaydb.core.Flyway
import org.flywaydb.core.api.FlywayException
import org.springframework.beans.factory.annotation.Value
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import org.springframework.context.annotation.Profile

@Suppress("UnusedDeclaration")
@Configuration
@Profile("!test")
class StorageConfig {
    /**
     * Built from the shared DatabaseConfig. Like every bean here except the two in-memory
     * fallbacks, it exists only when platform.persistent.kernel is set to "true".
     */
    @Bean
    @ConditionalOnProperty(havingValue = "true", value = ["platform.persistent.kernel"])
    fun migrationBuilder(databaseConfig: DatabaseConfig): Flyway =
        SqlMigrationBuilder.build(databaseConfig)

    /**
     * This factory targets the shared config's schema, while engineProcessor builds a separate
     * factory for its own schema.
     */
    @Bean
    @ConditionalOnProperty(havingValue = "true", value = ["platform.persistent.kernel"])
    fun sqlSessionFactory(databaseConfig: DatabaseConfig): SqlSessionFactory =
        SqlSessionFactoryBuilder().build(SqlConfigurationBuilder.build(databaseConfig))

    @Bean
    @ConditionalOnProperty(havingValue = "true", value = ["platform.persistent.kernel"])
    fun kafkaUtils(kafkaConfig: KafkaConfig): KafkaUtils = KafkaUtils(kafkaConfig)

    /**
     * The AdminClient comes from the KafkaUtils bean rather than being constructed here.
     */
    @Bean
    @ConditionalOnProperty(havingValue = "true", value = ["platform.persistent.kernel"])
    fun adminClient(kafkaUtils: KafkaUtils): AdminClient = kafkaUtils.adminClient()

    @Bean
    @ConditionalOnProperty(havingValue = "true", value = ["platform.persistent.kernel"])
    fun statusChecker(sessionFactory: SqlSessionFactory): DBStatusChecker =
        DBStatusChecker(sessionFactory)

    /**
     * destroyMethod "shutdown" makes Spring call shutdown on the processor when the context
     * closes.
     */
    @Suppress("LongParameterList")
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnProperty(havingValue = "true", value = ["platform.persistent.kernel"])
    fun engineProcessor(
        databaseConfig: DatabaseConfig,
        kafkaUtils: KafkaUtils,
        @Value("\${platform.kafka.engineMessagesGroupName}") transactionGroupName: String,
        @Value("\${platform.engine.processor.db.schema}") schema: String,
        @Value("\${platform.persistent.migrate}") migrate: Boolean,
    ): PersistentEventProcessor {
        // The copy keeps url, credentials, ssl and migration settings and swaps only the schema.
        // For example, platform.engine.processor.db.schema=engine makes these sessions and
        // migrations target "engine", while other beans keep platform.db.schema.
        val processorDBConfig = databaseConfig.copy(schema = schema)
        val sqlSessionBuilder =
            SqlSessionFactoryBuilder().build(SqlConfigurationBuilder.build(processorDBConfig))
        // Migration and validation run before the storage is constructed. A validation failure
        // throws and aborts creation of this bean.
        migrateDB(migrate, SqlMigrationBuilder.build(processorDBConfig))
        val storage = PersistentKernelStorage(sqlSessionBuilder, kafkaUtils)
        // Consumer creation is deferred: each invocation builds a new Kafka consumer on the event
        // store topic in the transaction group. It passes the storage's txOffsetStore get as a
        // lookup function.
        val createTransactionReader: () -> PersistentEventReader = {
            val txReader = kafkaUtils.kafkaEventConsumer(
                kafkaUtils.topicsConfig.eventStoreName,
                transactionGroupName,
                storage.txOffsetStore::get,
            )
            PersistentEventReader(txReader)
        }
        return PersistentEventProcessor(
            storage = storage,
            createTransactionEventReader = createTransactionReader,
        )
    }

    /**
     * This bean and persistentSSEStorage each call migrateDB on the same Flyway bean, so
     * validation runs once per storage.
     */
    @Bean
    @ConditionalOnProperty(havingValue = "true", value = ["platform.persistent.kernel"])
    fun persistentKernelStorage(
        sessionFactory: SqlSessionFactory,
        migrationBuilder: Flyway,
        kafkaUtils: KafkaUtils,
        @Value("\${platform.persistent.migrate}") migrate: Boolean,
    ): PersistentKernelStorage {
        logger.info { "Creating persistent kernel storage..." }
        migrateDB(migrate, migrationBuilder)
        return PersistentKernelStorage(sessionFactory, kafkaUtils)
    }

    @Bean
    @ConditionalOnProperty(havingValue = "true", value = ["platform.persistent.kernel"])
    fun persistentSSEStorage(
        sessionFactory: SqlSessionFactory,
        migrationBuilder: Flyway,
        kafkaUtils: KafkaUtils,
        @Value("\${platform.persistent.migrate}") migrate: Boolean,
    ): PersistentSSEStorage {
        logger.info { "Creating persistent kernel storage..." }
        migrateDB(migrate, migrationBuilder)
        return PersistentSSEStorage(sessionFactory, kafkaUtils)
    }

    /**
     * With migrate false, nothing is applied and validate alone decides: any FlywayException is
     * logged and rethrown, so the calling bean and startup fail. With migrate true, pending
     * scripts are applied first and validate then checks the result.
     */
    private fun migrateDB(migrate: Boolean, migrationBuilder: Flyway) {
        if (migrate) {
            migrationBuilder.migrate()
        }
        try {
            migrationBuilder.validate()
        } catch (e: FlywayException) {
            logger.error {
                "FlyWay validation failed. Verify that there are no pending FlyWay migrations, or that 'platform.persistent.migrate' is set to true."
            }
            throw e
        }
    }

    /**
     * Registered only when no KernelStorage bean is present, and it keeps its data in memory.
     */
    @Bean
    @ConditionalOnMissingBean(KernelStorage::class)
    fun inMemoryKernelStorage(): RawKernelStorage {
        logger.info { "Creating in-memory kernel storage..." }
        return RawKernelStorage()
    }

    /**
     * Registered only when no SSEStorage bean exists. It wraps whichever KernelStorage bean the
     * context supplies, which may be the in-memory one above.
     */
    @Bean
    @ConditionalOnMissingBean(SSEStorage::class)
    fun inMemorySSEStorage(kernelStorage: KernelStorage): RawSSEStorage {
        logger.info { "Creating in-memory kernel storage..." }
        return RawSSEStorage(kernelStorage)
    }
}
