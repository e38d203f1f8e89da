/*
 * Stand-in for Expo's Module and its definition DSL: a module describes its name, functions,
 * views and lifecycle hooks; the ModuleRegistry runs them as the Expo host would.
 */
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

abstract class Module {
  internal var host: AppContext? = null

  val appContext: AppContext get() = host ?: throw IllegalStateException("The module is not registered")

  abstract fun definition(): ModuleDefinitionData
}

/** A synchronous function body: the converted arguments in, a value out. */
class FunctionComponent(
  val argTypes: List<KType>,
  val body: (List<Any?>) -> Any?
)

/** An async body: a plain or Promise body on its queue, or a suspend body on the modules' scope. */
class AsyncFunctionComponent(
  val argTypes: List<KType>,
  val withPromise: Boolean = false,
  val body: (List<Any?>, Promise?) -> Any? = { _, _ -> null },
  val suspendBody: (suspend (List<Any?>) -> Any?)? = null
) {
  var queue = Queues.DEFAULT
    private set

  fun runOnQueue(queue: Queues): AsyncFunctionComponent = apply { this.queue = queue }
}

class AsyncFunctionBuilder(private val definition: ModuleDefinitionBuilder, private val name: String) {
  fun suspendBody(argTypes: List<KType>, body: suspend (List<Any?>) -> Any?): AsyncFunctionComponent =
    AsyncFunctionComponent(argTypes, suspendBody = body).also { definition.asyncFunctions[name] = it }
}

class ViewDefinition<T : View>(val viewClass: KClass<T>) {
  val events = mutableSetOf<String>()
  val props = mutableMapOf<String, Pair<KType, (View, Any?) -> Unit>>()
  val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
  val onDestroys = mutableListOf<(View) -> Unit>()
  var cssProps = false
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionComponent>,
  val asyncFunctions: Map<String, AsyncFunctionComponent>,
  val view: ViewDefinition<*>?,
  val activityContracts: List<suspend AppContextActivityResultCaller.() -> Unit>,
  val onActivityEntersBackground: List<() -> Unit>,
  val onDestroy: List<() -> Unit>
)

/**
 * Only some forms of Function and AsyncFunction exist here, taking no arguments or four; Expo's
 * builder has overloads for other argument counts as well.
 */
@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  var name: String? = null
  val functions = mutableMapOf<String, FunctionComponent>()
  val asyncFunctions = mutableMapOf<String, AsyncFunctionComponent>()
  var view: ViewDefinition<*>? = null
  val activityContracts = mutableListOf<suspend AppContextActivityResultCaller.() -> Unit>()
  val onActivityEntersBackground = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = FunctionComponent(emptyList()) { body() }
  }

  fun <R> AsyncFunction(name: String, body: () -> R): AsyncFunctionComponent =
    AsyncFunctionComponent(emptyList(), body = { _, _ -> body() }).also { asyncFunctions[name] = it }

  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3) -> R
  ): AsyncFunctionComponent =
    AsyncFunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), body = { a, _ ->
      body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
    }).also { asyncFunctions[name] = it }

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, P3, Promise) -> Unit
  ): AsyncFunctionComponent =
    AsyncFunctionComponent(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), true, { a, promise ->
      body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, promise!!)
    }).also { asyncFunctions[name] = it }

  /** For `AsyncFunction(name) Coroutine { ... }`. */
  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun RegisterActivityContracts(body: suspend AppContextActivityResultCaller.() -> Unit) {
    activityContracts += body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onActivityEntersBackground += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(ViewDefinition(viewClass)).apply(body).definition
  }

  /**
   * A definition without Name throws here, whereas Expo names such a module after its class.
   */
  fun build() = ModuleDefinitionData(
    name ?: throw IllegalStateException("A module needs a Name"),
    functions, asyncFunctions, view, activityContracts, onActivityEntersBackground, onDestroy
  )
}

@Suppress("FunctionName")
class ViewDefinitionBuilder<T : View>(val definition: ViewDefinition<T>) {
  fun Events(vararg names: String) {
    definition.events += names
  }

  inline fun <reified ViewType : View, reified PropType> Prop(name: String, noinline body: (ViewType, PropType) -> Unit) {
    definition.props[name] = typeOf<PropType>() to { view, value -> body(view as ViewType, value as PropType) }
  }

  /** A view function: its body runs on the main thread with the view. */
  inline fun <R, reified ViewType : View, reified P0> AsyncFunction(name: String, noinline body: (ViewType, P0) -> R) {
    definition.asyncFunctions[name] = AsyncFunctionComponent(listOf(typeOf<ViewType>(), typeOf<P0>()), body = { a, _ ->
      body(a[0] as ViewType, a[1] as P0)
    }).runOnQueue(Queues.MAIN)
  }

  inline fun <reified ViewType : View> OnViewDestroys(noinline body: (ViewType) -> Unit) {
    definition.onDestroys += { body(it as ViewType) }
  }
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
