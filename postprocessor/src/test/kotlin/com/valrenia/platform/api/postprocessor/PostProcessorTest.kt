/*
 * Reflection checks that the API interfaces have the expected signatures. Every SseApi method
 * returns a Flux of a generic ServerSentEvent and takes no ServerWebExchange.
 * getCurrentProtocolStates is Flux<ApiProtocolState> in SseApi but
 * ResponseEntity<Stream<ApiProtocolState>> in EngineApi. Only declared methods are inspected, and
 * a cast to ParameterizedType fails a test when a return type has no type arguments.
 */
package com.valrenia.platform.api.postprocessor

import com.valrenia.platform.api.EngineApi
import com.valrenia.platform.api.SseApi
import com.valrenia.platform.api.models.ApiProtocolState
import java.lang.reflect.ParameterizedType
import java.util.stream.Stream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.springframework.http.ResponseEntity
import org.springframework.http.codec.ServerSentEvent
import org.springframework.web.server.ServerWebExchange
import reactor.core.publisher.Flux

/** The interfaces compiled into this module carry the post-processed signatures. */
class PostProcessorTest {
    @Test
    fun `SseApi streams Flux of ServerSentEvent without exchange parameter`() {
        // getCurrentProtocolStates streams ApiProtocolState rather than ServerSentEvent, so it is
        // left to the second test.
        val methods = SseApi::class.java.declaredMethods.filter { it.name != "getCurrentProtocolStates" }
        // Keeps the return-type loop from passing with nothing to check.
        assertTrue(methods.isNotEmpty())
        for (m in SseApi::class.java.declaredMethods) {
            assertTrue(ServerWebExchange::class.java !in m.parameterTypes, "${m.name} takes an exchange")
        }
        for (m in methods) {
            val type = m.genericReturnType as ParameterizedType
            assertEquals(Flux::class.java, type.rawType, m.name)
            // single() fails unless Flux has exactly one type argument, and the cast requires that
            // argument to be generic itself, such as ServerSentEvent<String>.
            val event = type.actualTypeArguments.single() as ParameterizedType
            assertEquals(ServerSentEvent::class.java, event.rawType, m.name)
        }
    }

    @Test
    fun `getCurrentProtocolStates is a Flux in SseApi and a Stream in EngineApi`() {
        // single() also fails the test when the method is missing or overloaded.
        val sse = SseApi::class.java.declaredMethods.single { it.name == "getCurrentProtocolStates" }
        val flux = sse.genericReturnType as ParameterizedType
        assertEquals(Flux::class.java, flux.rawType)
        assertEquals(ApiProtocolState::class.java, flux.actualTypeArguments.single())

        val engine = EngineApi::class.java.declaredMethods.single { it.name == "getCurrentProtocolStates" }
        val entity = engine.genericReturnType as ParameterizedType
        assertEquals(ResponseEntity::class.java, entity.rawType)
        val stream = entity.actualTypeArguments.single() as ParameterizedType
        assertEquals(Stream::class.java, stream.rawType)
        assertEquals(ApiProtocolState::class.java, stream.actualTypeArguments.single())
    }
}
