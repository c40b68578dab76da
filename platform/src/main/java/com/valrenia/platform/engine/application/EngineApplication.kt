/*
 * Builds the engine's Spring context around one MemoryKernel instance, which storage, execution,
 * streams, scheduling, multinode delivery, the code store and the /npl API all share. The beans
 * for the task scheduler, AMQP publishing and multinode delivery start background work while the
 * context is being built. The AutoCloseable ones give Spring a close method that stops that work
 * when the context shuts down. Settings come from the Environment under the engine.*, server.* and
 * spring.security.* keys. The security chain lets a request through only if it matches one of its
 * listed routes and denies all others. nplApiService needs local.server.port, so it is built on
 * first use.
 */
package com.valrenia.platform.engine.application

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module
import com.valrenia.npl.contrib.NplContribConfiguration
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.npl.migration.NPLMigrationService
import com.valrenia.platform.engine.services.ApiValueConsumer
import com.valrenia.platform.engine.services.ExecutionService
import com.valrenia.platform.engine.services.InfiniteFluxManager
import com.valrenia.platform.engine.services.StreamService
import com.valrenia.platform.engine.services.StreamServiceImpl
import com.valrenia.platform.engine.services.SynchronizedExecutionService
import com.valrenia.platform.engine.services.TaskScheduler
import com.valrenia.platform.engine.services.amqp.AmqpMessagePublisher
import com.valrenia.platform.engine.services.amqp.AmqpMessageScheduler
import com.valrenia.platform.engine.services.config.AmqpConfiguration
import com.valrenia.platform.engine.services.config.NPLMigrationConfiguration
import com.valrenia.platform.engine.services.config.StreamsConfiguration
import com.valrenia.platform.engine.services.management.CodeAnalyserService
import com.valrenia.platform.engine.services.management.CodeStoreService
import com.valrenia.platform.engine.services.management.TagService
import com.valrenia.platform.engine.services.multinode.DefaultMessageProvider
import com.valrenia.platform.engine.services.multinode.DefaultMultinodeMessageClient
import com.valrenia.platform.engine.services.multinode.MultinodeService
import com.valrenia.platform.json.mapper.Marshal
import com.valrenia.platform.nplapi.ApiConfiguration
import com.valrenia.platform.nplapi.NplApiService
import com.valrenia.platform.storage.Listener
import com.valrenia.platform.storage.NPLMigrationLogStorage
import com.valrenia.platform.storage.PartyAssignmentRulesStorage
import com.valrenia.platform.storage.TransactionManager
import com.valrenia.platform.storage.nonpersistent.MemoryKernel
import com.valrenia.platform.storage.nonpersistent.MemoryKernelManagement
import com.valrenia.platform.storage.nonpersistent.MemoryKernelNplMigrationLogs
import com.valrenia.platform.storage.nonpersistent.MemoryKernelPartyRules
import com.valrenia.platform.storage.nonpersistent.MemoryTransactionManager
import java.net.URI
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Lazy
import org.springframework.context.annotation.Primary
import org.springframework.core.env.Environment
import org.springframework.http.HttpMethod
import org.springframework.security.config.annotation.ObjectPostProcessor
import org.springframework.security.config.annotation.web.builders.HttpSecurity
import org.springframework.security.config.http.SessionCreationPolicy
import org.springframework.security.web.SecurityFilterChain
import org.springframework.security.web.header.HeaderWriterFilter

/**
 * The engine: the services over one in-memory kernel, served over HTTP (settings: application.yml).
 * The generic NPL REST surface (NplApiService, `/npl/...`) is served by NplApiController.
 */
@SpringBootApplication(proxyBeanMethods = false)
class EngineApplication {
    /** The JSON form the clients read (Marshal's), plus java.util.stream.Stream bodies. */
    @Bean @Primary
    fun objectMapper(): ObjectMapper = Marshal.mapper.copy().registerModule(Jdk8Module())

    /**
     * Spring beans are singletons by default, so every bean below that takes a MemoryKernel gets
     * this same instance and sees the same in-memory state.
     */
    @Bean fun kernel() = MemoryKernel()

    /**
     * The kernel's own listener is exposed as a bean, so the stream, scheduler and multinode beans
     * observe changes from the same kernel.
     */
    @Bean fun listener(kernel: MemoryKernel): Listener = kernel.listener

    /**
     * A single transaction manager is shared by the controllers, streams, scheduler, AMQP
     * publisher and multinode delivery.
     */
    @Bean fun transactionManager(): TransactionManager = MemoryTransactionManager()

    @Bean fun partyRules(): PartyAssignmentRulesStorage = MemoryKernelPartyRules()

    @Bean fun migrationLogs(): NPLMigrationLogStorage = MemoryKernelNplMigrationLogs()

    @Bean fun sessionConfiguration() = SessionConfiguration()

    /**
     * Combines the kernel with the session configuration and party rules. The controllers and the
     * task scheduler both run their actions through this service.
     */
    @Bean
    fun executionService(kernel: MemoryKernel, session: SessionConfiguration, partyRules: PartyAssignmentRulesStorage): ExecutionService =
        SynchronizedExecutionService(kernel, session, partyRules)

    @Bean fun apiValueConsumer(kernel: MemoryKernel) = ApiValueConsumer(kernel)

    /**
     * Both stream settings are read with getRequiredProperty, so a missing
     * engine.streams.buffer-max-size or buffer-max-timeout stops the context from starting.
     */
    @Bean
    fun streamService(kernel: MemoryKernel, listener: Listener, tm: TransactionManager, env: Environment): StreamService =
        StreamServiceImpl(
            kernel,
            listener,
            InfiniteFluxManager(
                StreamsConfiguration(env.getRequiredProperty("engine.streams.buffer-max-size", Int::class.java), env.getRequiredProperty("engine.streams.buffer-max-timeout", Duration::class.java)),
                tm,
            ),
        )

    /** Runs due tasks (obligation deadlines). */
    @Bean
    fun taskScheduler(kernel: MemoryKernel, listener: Listener, tm: TransactionManager, session: SessionConfiguration, partyRules: PartyAssignmentRulesStorage, execution: ExecutionService): Any =
        TaskScheduler(kernel, listener, tm, session, partyRules, execution).apply { start() }

    /** Publishes the notification outbox to the broker, when `engine.amqp.broker-uri` is set. */
    @Bean
    fun amqpScheduler(kernel: MemoryKernel, tm: TransactionManager, env: Environment): AutoCloseable {
        // Each AMQP setting falls back to an empty string when it is unset.
        fun p(name: String) = env.getProperty("engine.amqp.$name", "")
        // The eight engine.amqp.* values are turned into a configuration. use-ssl counts as true
        // only for the text "true" in any letter case, following String.toBoolean.
        val config = AmqpConfiguration(p("broker-uri"), p("queue-name"), p("username"), p("password"), p("use-ssl").toBoolean(), p("polling-period-seconds").toLong(), p("connection-timeout-seconds").toLong(), p("batch-size").toInt())
        // When AMQP is disabled, the bean still exists but is a closeable that does nothing, and
        // no polling starts.
        if (!config.isEnabled) return AutoCloseable {}
        // Because the scope uses a SupervisorJob, a failing child coroutine does not cancel the
        // scope's other children.
        val scope = CoroutineScope(SupervisorJob())
        // The scheduler gets its polling period and batch size from the same configuration, and it
        // is started in this scope on the IO dispatcher.
        AmqpMessageScheduler(AmqpMessagePublisher(config), tm, kernel, config.pollingPeriodSeconds, config.batchSize).start(scope, Dispatchers.IO)
        // Closing the bean cancels the scope, and that also cancels the polling started above.
        return AutoCloseable { scope.cancel() }
    }

    /**
     * The message provider reads from the shared kernel and listener, and the multinode service
     * converts incoming values through the shared ApiValueConsumer.
     */
    @Bean
    fun multinodeService(kernel: MemoryKernel, listener: Listener, execution: ExecutionService, consumer: ApiValueConsumer) =
        MultinodeService(kernel, execution, DefaultMultinodeMessageClient(), consumer, DefaultMessageProvider(kernel, listener))

    /** Delivers @multinode notifications to the nodes their tokens are bound to. */
    @Bean
    fun multinodeDelivery(multinode: MultinodeService, tm: TransactionManager): AutoCloseable {
        // subscribe() starts delivery at once, while the context is still being built. The
        // returned Disposable is the only handle that can stop it.
        val delivery = multinode.messages(tm).subscribe()
        // Disposing the subscription when the context closes stops delivery.
        return AutoCloseable { delivery.dispose() }
    }

    @Bean fun tagService(kernel: MemoryKernel) = TagService(kernel)

    /**
     * The migration directory and the run-only setting default to empty strings when unset, and
     * the engine version defaults to "1.0.0" when engine.version is absent.
     */
    @Bean
    fun codeStoreService(kernel: MemoryKernel, tags: TagService, migrationLogs: NPLMigrationLogStorage, env: Environment) =
        CodeStoreService(
            kernel,
            MemoryKernelManagement(kernel.stores),
            tags,
            NPLMigrationService(kernel, migrationLogs),
            NPLMigrationConfiguration(env.getProperty("engine.migration.directory-path", ""), env.getProperty("engine.migration.run-only", "")),
            env.getProperty("engine.version", "1.0.0"),
        )

    /**
     * Analyses code through the tag service and the same code store that deployments write to.
     */
    @Bean fun codeAnalyserService(tags: TagService, codeStore: CodeStoreService) = CodeAnalyserService(tags, codeStore, NplContribConfiguration())

    /** The `/npl/...` routes; lazy, as its links start at this engine's address, whose port is known once the server runs. */
    @Bean @Lazy
    fun nplApiService(kernel: MemoryKernel, tags: TagService, codeStore: CodeStoreService, execution: ExecutionService, partyRules: PartyAssignmentRulesStorage, env: Environment) =
        NplApiService(
            ApiConfiguration(URI("http://${env.getProperty("server.address", "localhost")}:${env.getRequiredProperty("local.server.port")}"), env.getProperty("spring.security.oauth2.resourceserver.jwt.issuer-uri")?.let(::URI)),
            kernel, tags, codeStore, execution, partyRules,
        )

    /** The /api, /management and /npl routes need a bearer token of the configured issuer; /admin, POST /messages and /actuator are open. */
    @Bean
    fun security(http: HttpSecurity): SecurityFilterChain =
        http.csrf().disable()
            // A stream's first event commits its response from another thread, while the request's own thread may still be in these filters: its headers go first.
            .headers().withObjectPostProcessor(object : ObjectPostProcessor<HeaderWriterFilter> {
                // With eager header writing, the headers go onto the response before the chain
                // goes on. A response that a stream thread commits early therefore still carries
                // them.
                override fun <O : HeaderWriterFilter> postProcess(filter: O) = filter.apply { setShouldWriteHeadersEagerly(true) }
            }).and()
            .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
            .authorizeRequests()
            .antMatchers("/api/**", "/management/**", "/npl/**").authenticated()
            .antMatchers(HttpMethod.POST, "/messages").permitAll()
            .antMatchers("/admin/**", "/actuator/**").permitAll()
            .anyRequest().denyAll().and()
            .oauth2ResourceServer().jwt().and().and()
            .build()
}

/**
 * Starts Spring Boot with the command-line arguments, which can override settings from
 * application.yml.
 */
fun main(args: Array<String>) {
    runApplication<EngineApplication>(*args)
}
