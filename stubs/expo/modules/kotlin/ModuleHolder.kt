// Stand-in for the host: the part of Expo that loads a module, runs its definition and lets JS call it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.io.File
import kotlin.reflect.KClass
import org.json.JSONObject

class ModuleHolder(val module: Module, appContext: AppContext) {
  private val definition = module.apply { this.appContext = appContext }.definition()

  init {
    definition.onCreate.forEach { it() }
  }

  val name get() = definition.name

  fun constant(name: String) = definition.constants.getValue(name)()

  /** Calls a function as JS would: numbers as Double; an async one answers through the Promise returned. */
  fun call(name: String, vararg args: Any?): Any? {
    val function = definition.functions[name] ?: throw IllegalArgumentException("No function $name")
    val promise = Promise()
    val values = function.types.mapIndexed { i, type -> if (type == Promise::class) promise else fromJs(args[i], type) }
    if (!function.async) return function.body(values).takeIf { it != Unit }
    try {
      // The body runs here on the calling thread, so the Promise returned is already settled; Expo
      // runs an AsyncFunction on its module queue instead.
      val result = function.body(values)
      if (Promise::class !in function.types) promise.resolve(result.takeIf { it != Unit })
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Exception) {
      promise.reject(CodedException("ERR_UNEXPECTED", e.message, e))
    }
    return promise
  }

  private fun fromJs(value: Any?, type: KClass<*>): Any? = when (type) {
    Int::class -> (value as Number).toInt()
    Long::class -> (value as Number).toLong()
    Double::class -> (value as Number).toDouble()
    else -> value
  }

  fun addListener(event: String, listener: (Map<String, Any?>) -> Unit) {
    val list = module.listeners.getOrPut(event, ::mutableListOf)
    list += listener
    if (list.size == 1) definition.startObserving[event]?.forEach { it() }
  }

  fun removeListener(event: String, listener: (Map<String, Any?>) -> Unit) {
    val list = module.listeners[event] ?: return
    if (list.remove(listener) && list.isEmpty()) definition.stopObserving[event]?.forEach { it() }
  }

  fun activityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    definition.activityResults.forEach { it(activity, payload) }
  }

  companion object {
    /** Autolinking: creates each module class that an expo-module.config.json names for Android. */
    fun autolink(config: File, appContext: AppContext): List<ModuleHolder> {
      // Reads the config at runtime and builds each class by reflection; Expo's autolinking
      // generates the module list at build time instead.
      val modules = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
      return (0 until modules.length()).map {
        ModuleHolder(Class.forName(modules.getString(it)).getDeclaredConstructor().newInstance() as Module, appContext)
      }
    }
  }
}
