/*
 * Stand-in for Expo's Coroutine function bodies: `AsyncFunction(name) Coroutine { ... }` runs a
 * suspend body on the modules' coroutine scope.
 */
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.AsyncFunctionComponent
import kotlin.reflect.typeOf

infix fun <R> AsyncFunctionBuilder.Coroutine(body: suspend () -> R): AsyncFunctionComponent =
  suspendBody(emptyList()) { body() }

inline infix fun <R, reified P0> AsyncFunctionBuilder.Coroutine(noinline body: suspend (P0) -> R): AsyncFunctionComponent =
  suspendBody(listOf(typeOf<P0>())) { body(it[0] as P0) }

inline infix fun <R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(noinline body: suspend (P0, P1) -> R): AsyncFunctionComponent =
  suspendBody(listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }
