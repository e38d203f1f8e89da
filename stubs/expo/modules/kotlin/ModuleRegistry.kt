/*
 * Stand-in for Expo's module registry, the host's part: it creates each of the app's modules,
 * runs its definition(), registers its activity contracts, calls its functions the way the host
 * does (plain and Promise bodies on their queue, Coroutine bodies on the modules' scope), creates
 * its views with (Context, AppContext), applies their props, calls their functions on the main
 * thread, destroys them, delivers their declared events and runs the lifecycle hooks. Results and
 * event payloads are turned into JavaScript values (records into maps of their @Field properties).
 */
package expo.modules.kotlin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.AsyncFunctionComponent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.ViewDefinition
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.concurrent.CompletableFuture
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberProperties
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ModuleRegistry(private val appContext: AppContext, moduleClasses: List<Class<out Module>>) {
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val views: MutableMap<View, ViewDefinition<*>> = java.util.Collections.synchronizedMap(java.util.WeakHashMap())
  private val main = Handler(Looper.getMainLooper())

  init {
    for (moduleClass in moduleClasses) {
      val module = moduleClass.getDeclaredConstructor().newInstance()
      module.host = appContext
      val definition = module.definition()
      modules[definition.name] = module to definition
    }
    // Contracts are registered while the activity is being created, as the host does.
    runBlocking { modules.values.forEach { (_, definition) -> definition.activityContracts.forEach { it(appContext.activityResults) } } }
  }

  val names: List<String> get() = modules.keys.toList()

  /** Calls a module function; the future completes with its JavaScript value or a CodedException. */
  fun call(moduleName: String, function: String, args: List<Any?>): CompletableFuture<Any?> {
    val definition = modules[moduleName]?.second ?: return failed(CodedException("ERR_MODULE_NOT_FOUND", moduleName, null))
    definition.functions[function]?.let { sync ->
      return settle { sync.body(convert(args, sync.argTypes)) }
    }
    val async = definition.asyncFunctions[function] ?: return failed(CodedException("ERR_FUNCTION_NOT_FOUND", "$moduleName.$function", null))
    return run(async, args)
  }

  fun createView(moduleName: String, context: Context): View {
    val definition = entry(moduleName).second.view ?: throw CodedException("ERR_VIEW_NOT_FOUND", moduleName, null)
    val view = definition.viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)
    views[view] = definition
    return view
  }

  /**
   * Applies props on the main thread; a prop the view does not define is ignored, as in React Native.
   * A setter's error goes to the host's report and the next prop is applied, as Expo's host does.
   */
  fun setProps(view: View, props: Map<String, Any?>) {
    val definition = views[view] ?: throw IllegalArgumentException("Not a module view")
    for ((name, value) in props) {
      val (type, setter) = definition.props[name] ?: continue
      try {
        setter(view, convert(value, type))
      } catch (error: Throwable) {
        appContext.onPropError(view, name, error)
      }
    }
  }

  fun callView(view: View, function: String, args: List<Any?>): CompletableFuture<Any?> {
    val definition = views[view] ?: throw IllegalArgumentException("Not a module view")
    val async = definition.asyncFunctions[function] ?: return failed(CodedException("ERR_FUNCTION_NOT_FOUND", function, null))
    return run(async, listOf(view) + args)
  }

  fun destroyView(view: View) {
    views.remove(view)?.onDestroys?.forEach { it(view) }
  }

  /** Sends an event of a view, or of a view inside it, when the view's definition declares it. */
  fun dispatch(source: View, name: String, payload: Any?) {
    var view: View? = source
    while (view != null && views[view] == null) view = view.parent as? View
    val definition = view?.let { views[it] } ?: return
    if (name !in definition.events) {
      Log.w("ModuleRegistry", "Event $name is not declared by ${definition.viewClass.simpleName}")
      return
    }
    appContext.onEvent(view, name, toJs(payload))
  }

  fun onActivityEntersBackground() = modules.values.forEach { (_, definition) -> definition.onActivityEntersBackground.forEach { it() } }

  fun onDestroy() {
    modules.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }
    appContext.currentActivity = null
  }

  private fun entry(name: String) = modules[name] ?: throw CodedException("ERR_MODULE_NOT_FOUND", name, null)

  private fun run(function: AsyncFunctionComponent, rawArgs: List<Any?>): CompletableFuture<Any?> {
    val future = CompletableFuture<Any?>()
    val args = try {
      if (rawArgs.size != function.argTypes.size) throw CodedException("ERR_ARGUMENTS", "Expected ${function.argTypes.size} arguments, got ${rawArgs.size}", null)
      convert(rawArgs, function.argTypes)
    } catch (error: Throwable) {
      return failed(error)
    }
    val suspendBody = function.suspendBody
    if (suspendBody != null) {
      appContext.modulesQueue.launch { settle(future) { suspendBody(args) } }
      return future
    }
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        future.complete(toJs(value))
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        future.completeExceptionally(CodedException(code, message, cause))
      }
    }
    val task = Runnable {
      if (function.withPromise) {
        try {
          function.body(args, promise)
        } catch (error: Throwable) {
          future.completeExceptionally(coded(error))
        }
      } else {
        settle(future) { function.body(args, null) }
      }
    }
    if (function.queue == Queues.MAIN) main.post(task) else appContext.modulesQueue.launch { task.run() }
    return future
  }

  private inline fun settle(future: CompletableFuture<Any?> = CompletableFuture(), body: () -> Any?): CompletableFuture<Any?> {
    try {
      future.complete(toJs(body()))
    } catch (error: Throwable) {
      future.completeExceptionally(coded(error))
    }
    return future
  }

  private fun failed(error: Throwable) = CompletableFuture<Any?>().apply { completeExceptionally(coded(error)) }

  private fun coded(error: Throwable) = error as? CodedException ?: CodedException("ERR_UNEXPECTED", error.message ?: error.toString(), error)

  private fun convert(args: List<Any?>, types: List<KType>) = args.mapIndexed { index, value ->
    if (index < types.size) convert(value, types[index]) else value
  }

  /** Turns a JavaScript value (as org.json gives it) into the declared Kotlin type. */
  private fun convert(value: Any?, type: KType): Any? {
    if (value == null || value == org.json.JSONObject.NULL) {
      if (!type.isMarkedNullable) throw CodedException("ERR_ARGUMENT_CAST", "null is not a ${type.classifier}", null)
      return null
    }
    val number = value as? Number
    return when (type.classifier as? KClass<*>) {
      String::class -> value as? String
      Boolean::class -> value as? Boolean
      Int::class -> number?.toInt()
      Long::class -> number?.toLong()
      Float::class -> number?.toFloat()
      Double::class -> number?.toDouble()
      else -> value
    } ?: throw CodedException("ERR_ARGUMENT_CAST", "$value is not a ${type.classifier}", null)
  }

  private fun toJs(value: Any?): Any? = when (value) {
    null, Unit -> null
    is Record -> value::class.memberProperties.filter { it.findAnnotation<Field>() != null }
      .associate { it.name to toJs(it.getter.call(value)) }
    is Map<*, *> -> value.entries.associate { it.key.toString() to toJs(it.value) }
    is Iterable<*> -> value.map { toJs(it) }
    is Array<*> -> value.map { toJs(it) }
    is Enum<*> -> value.name
    else -> value
  }
}
