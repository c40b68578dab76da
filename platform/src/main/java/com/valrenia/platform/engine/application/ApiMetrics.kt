/*
 * Serves the process's Prometheus metrics as text, and times each request that a controller method
 * handles. ApiMetrics registers itself as a Spring MVC interceptor. preHandle stores a start
 * instant on the request, and afterCompletion reads that instant back and reports the elapsed time
 * with labels taken from the handler and its matched route. That request attribute is the only
 * state passed between the two calls.
 */
package com.valrenia.platform.engine.application

import com.valrenia.platform.monitoring.apiRequestTimed
import io.prometheus.client.CollectorRegistry
import io.prometheus.client.exporter.common.TextFormat
import java.io.StringWriter
import java.time.Instant
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.springframework.boot.actuate.endpoint.annotation.Endpoint
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation
import org.springframework.stereotype.Component
import org.springframework.web.method.HandlerMethod
import org.springframework.web.servlet.HandlerInterceptor
import org.springframework.web.servlet.HandlerMapping
import org.springframework.web.servlet.config.annotation.InterceptorRegistry
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer

/** `/actuator/prometheus`: Prometheus's default registry, where the metrics are, in its text format. */
@Component
@Endpoint(id = "prometheus")
class PrometheusEndpoint {
    /**
     * The declared content type is the 0.0.4 text format, the same one that write004 produces for
     * every sample family in the default registry.
     */
    @ReadOperation(produces = [TextFormat.CONTENT_TYPE_004])
    fun scrape(): String = StringWriter().also { TextFormat.write004(it, CollectorRegistry.defaultRegistry.metricFamilySamples()) }.toString()
}

/** Times each API route in `api_request_duration_seconds`: interface (its controller), operation (its method), url (its route). */
@Component
class ApiMetrics : WebMvcConfigurer, HandlerInterceptor {
    override fun addInterceptors(registry: InterceptorRegistry) {
        registry.addInterceptor(this)
    }

    /**
     * Returning true lets every request continue. The start instant is stored even for handlers
     * that are not controller methods, and afterCompletion then skips those.
     */
    override fun preHandle(request: HttpServletRequest, response: HttpServletResponse, handler: Any): Boolean {
        request.setAttribute(START, Instant.now())
        return true
    }

    override fun afterCompletion(request: HttpServletRequest, response: HttpServletResponse, handler: Any, ex: Exception?) {
        // Handlers that are not a HandlerMethod get no timing.
        val method = handler as? HandlerMethod ?: return
        val route = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE)?.toString() ?: request.requestURI
        // For example, createProtocol on EngineController is labelled Engine, createProtocol and
        // its route pattern.
        apiRequestTimed.observeTime(arrayOf(method.beanType.simpleName.removeSuffix("Controller"), method.method.name, route), request.getAttribute(START) as Instant, Instant.now())
    }

    private companion object {
        /**
         * The class-name prefix keeps this attribute key apart from attribute keys that other code
         * sets.
         */
        val START = "${ApiMetrics::class.java.name}.start"
    }
}
