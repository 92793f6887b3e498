// Stand-in for the host: Expo's Module and its definition builder, with the members this project calls.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext
  internal val listeners = mutableMapOf<String, MutableList<(Map<String, Any?>) -> Unit>>()

  abstract fun definition(): ModuleDefinitionBuilder

  /**
   * Calls the Kotlin listeners added through ModuleHolder.addListener directly; Expo's sendEvent
   * emits the event to JavaScript listeners instead.
   */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    listeners[name]?.toList()?.forEach { it(body) }
  }
}

/**
 * Returns the builder itself and is not an extension on Module; Expo's ModuleDefinition is one,
 * and it returns the finished definition data built from the builder.
 */
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

/** A function JS can call: its parameter types, and whether it answers through a promise. */
class JsFunction(val async: Boolean, val types: List<KClass<*>>, val body: (List<Any?>) -> Any?)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name = ""
    private set
  val constants = mutableMapOf<String, () -> Any?>()
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, JsFunction>()
  val onCreate = mutableListOf<() -> Unit>()
  val activityResults = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  val startObserving = mutableMapOf<String, MutableList<() -> Unit>>()
  val stopObserving = mutableMapOf<String, MutableList<() -> Unit>>()

  fun Name(name: String) { this.name = name }
  fun Constant(name: String, body: () -> Any?) { constants[name] = body }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate += body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { activityResults += body }
  fun OnStartObserving(event: String, body: () -> Unit) { startObserving.getOrPut(event, ::mutableListOf) += body }
  fun OnStopObserving(event: String, body: () -> Unit) { stopObserving.getOrPut(event, ::mutableListOf) += body }

  fun define(name: String, async: Boolean, types: List<KClass<*>>, body: (List<Any?>) -> Any?) {
    functions[name] = JsFunction(async, types, body)
  }

  // A lambda without parameters takes these members; the member extensions below, which take
  // parameters, come second in Kotlin's overload resolution.
  inline fun <R> Function(name: String, crossinline body: () -> R) =
    define(name, false, listOf()) { body() }
  inline fun <R> AsyncFunction(name: String, crossinline body: () -> R) =
    define(name, true, listOf()) { body() }

  inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) =
    define(name, false, listOf(P0::class)) { body(it[0] as P0) }
  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.Function(
    name: String,
    crossinline body: (P0, P1, P2) -> R
  ) = define(name, false, listOf(P0::class, P1::class, P2::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) =
    define(name, true, listOf(P0::class)) { body(it[0] as P0) }
  inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R
  ) = define(name, true, listOf(P0::class, P1::class)) { body(it[0] as P0, it[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R
  ) = define(name, true, listOf(P0::class, P1::class, P2::class)) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R
  ) = define(name, true, listOf(P0::class, P1::class, P2::class, P3::class)) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
}
