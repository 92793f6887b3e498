// The example: the app's side of the module, run under Robolectric (the Android host here). It loads
// the module class that expo-module.config.json names through the stand-in host in stubs/, calls a
// few of its functions by name as the app's JavaScript would, and prints what each returned.
package expo.modules.vokrocalls.example

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Example {
  private fun answer(result: Any?) =
    if (result is Promise) result.error?.let { "rejected ${it.code}" } ?: "resolved ${result.value}" else "$result"

  @Test
  fun run() {
    val appContext = AppContext(RuntimeEnvironment.getApplication())
    val module = ModuleHolder.autolink(File("expo-module.config.json"), appContext).single()
    println("moduleVersion = ${module.constant("moduleVersion")}")
    for (name in listOf("getDeviceInfo", "getNotificationState", "getCallState", "getRecordingFolder", "getSims")) {
      println("$name() -> ${answer(module.call(name))}")
    }
    module.call("startLeadIndex")
    module.call("addToLeadIndex", listOf(listOf("+49 170 1112 2233", "Anna"), listOf("+49 40 12345678")))
    println("finishLeadIndex() -> ${answer(module.call("finishLeadIndex"))}")
  }
}
