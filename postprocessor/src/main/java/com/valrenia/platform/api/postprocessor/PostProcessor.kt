/*
 * Rewrites OpenAPI-generated Java interfaces in place: sources under the module's
 * generated-sources tree are parsed, SSE and debug-stream methods returning
 * Mono<ResponseEntity<Flux<T>>> become Flux<ServerSentEvent<T>> and lose their exchange parameter,
 * getCurrentProtocolStates is retyped on two interfaces, and everything is saved. The
 * protocol-states step runs last because it unwraps the ServerSentEvent that the reactive step
 * adds.
 */
package com.valrenia.platform.api.postprocessor

import org.jboss.forge.roaster.model.source.JavaInterfaceSource

/**
 * Used with matchEntire, so the group is the element type: Mono<ResponseEntity<Flux<Event>>>
 * captures Event.
 */
private val MONO_FLUX_REGEX = ".*Mono<ResponseEntity<Flux<(.+)>>>".toRegex()

private fun fixReactiveMethods(api: JavaInterfaceSource) {
    api.addImport("org.springframework.http.codec.ServerSentEvent")

    api.methods.forEach { method ->
        method.destructuredReturnType(MONO_FLUX_REGEX)?.let { (type) ->
            method.setReturnType("Flux<ServerSentEvent<$type>>")
        }
        method.removeParameter("ServerWebExchange", "exchange")
    }
}

private fun fixCurrentProtocolStates(
    engineApi: JavaInterfaceSource,
    sseApi: JavaInterfaceSource,
) {
    engineApi.addImport("java.util.stream.Stream")

    engineApi.getSingleMethod("getCurrentProtocolStates")
        .let {
            it.setReturnType(it.returnType.qualifiedNameWithGenerics.replace("""\bList\b""".toRegex(), "Stream"))
        }

    sseApi.getSingleMethod("getCurrentProtocolStates")
        .let {
            // The greedy capture backtracks to the final >, turning Flux<ServerSentEvent<State>>
            // into Flux<State>.
            it.setReturnType(it.returnType.qualifiedNameWithGenerics.replace("ServerSentEvent<([^)]+)>".toRegex()) { m -> m.groupValues[1] })
        }
}

fun main() {
    RoasterSources("${mavenModuleTarget(object {}.javaClass)}/generated-sources/openapi/src/main/java").run {
        val sseApi = getType<JavaInterfaceSource>("com.valrenia.platform.api.SseApi")
        val debugApi = getType<JavaInterfaceSource>("com.valrenia.platform.api.PlatformDebugStreamsApi")
        val engineApi = getType<JavaInterfaceSource>("com.valrenia.platform.api.EngineApi")

        fixReactiveMethods(sseApi)
        fixReactiveMethods(debugApi)

        fixCurrentProtocolStates(engineApi, sseApi)

        save()
    }
}
