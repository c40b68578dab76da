/*
 * Builds a MyBatis Configuration for a PostgreSQL database from a DatabaseConfig. build creates a
 * logging pooled data source and pairs it with a JDBC transaction factory in a named environment.
 * It then binds binary type handlers for three domain types to their serdes and registers the five
 * mapper interfaces. Each call to build creates a new connection pool.
 */
package com.valrenia.platform.storage.persistent.postgresql

import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.Task
import com.valrenia.platform.storage.DatabaseConfig
import com.valrenia.platform.storage.persistent.serialization.ProtocolStateSerde
import com.valrenia.platform.storage.persistent.serialization.PrototypeSerde
import com.valrenia.platform.storage.persistent.serialization.TaskSerde

import java.util.Properties

import org.apache.ibatis.mapping.Environment
import org.apache.ibatis.session.Configuration
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory
import org.apache.ibatis.type.JdbcType

object SqlConfigurationBuilder {
    /**
     * Properties hold only strings, so the ssl flag is passed as its toString text. The schema is
     * passed through the currentSchema property.
     */
    private fun driverProperties(dbConfig: DatabaseConfig) =
        Properties().apply {
            this.setProperty("user", dbConfig.user)
            this.setProperty("password", dbConfig.password)
            this.setProperty("currentSchema", dbConfig.schema)
            this.setProperty("ssl", dbConfig.ssl.toString())
        }

    /**
     * env is only the id given to the Environment and defaults to "default".
     */
    fun build(
        dbConfig: DatabaseConfig,
        env: String = "default",
    ): Configuration {
        val dataSource = LoggingPooledDataSource("org.postgresql.Driver", dbConfig.url, driverProperties(dbConfig))
        val transactionFactory = JdbcTransactionFactory()
        val environment = Environment(env, transactionFactory, dataSource)
        val configuration = Configuration(environment)

        // All three handlers are registered for JdbcType.BINARY and delegate encoding and decoding
        // to the matching serde object.
        configuration.typeHandlerRegistry.let { registry ->
            registry.register(
                ProtocolState::class.java,
                JdbcType.BINARY,
                BinaryTypeHandler(ProtocolStateSerde::serialize, ProtocolStateSerde::deserialize),
            )
            registry.register(
                Task::class.java,
                JdbcType.BINARY,
                BinaryTypeHandler(TaskSerde::serialize, TaskSerde::deserialize),
            )
            // Proto is registered by its raw class, so one handler serves every Proto<out Type>
            // value.
            registry.register(
                Proto::class.java,
                JdbcType.BINARY,
                BinaryTypeHandler(PrototypeSerde::serialize, PrototypeSerde::deserialize),
            )
        }

        with(configuration) {
            addMapper(ProtocolStateMapper::class.java)
            addMapper(TaskMapper::class.java)
            addMapper(ProtoTypeMapper::class.java)
            addMapper(CheckStatusMapper::class.java)
            addMapper(TransactionOffsetMapper::class.java)
        }

        return configuration
    }
}
