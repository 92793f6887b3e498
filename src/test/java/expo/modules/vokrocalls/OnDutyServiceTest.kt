/*
 * Drives OnDutyService through Robolectric: the module asks for the service, the test starts it
 * from the intent the module started, then sets call states on the work SIM's TelephonyManager,
 * which the service's listener hears. Results are read through the module's functions and events,
 * the posted notification, and the service and window that appear when a call ends.
 */
package expo.modules.vokrocalls

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import com.facebook.react.jstasks.HeadlessJsTaskContext
import expo.modules.kotlin.ModuleHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class OnDutyServiceTest {
  /**
   * A getter, so each use fetches the shadow of the application's manager, which installSim made
   * the manager for subscription 7.
   */
  private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))

  // Goes on duty on the work SIM, and runs the service the module asked for, as Android would.
  private fun goOnDuty(vararg permissions: String): Pair<ModuleHolder, ServiceController<OnDutyService>> {
    installSim()
    grant(READ_PHONE_STATE, *permissions)
    val module = loadModule()
    module.await("startOnDuty", "work")
    // Built from the intent the module actually started, so its extras, the subscription id among
    // them, reach onStartCommand.
    return module to Robolectric.buildService(OnDutyService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
  }

  @Test
  fun `startOnDuty runs the service for a known SIM and stopOnDuty ends it`() {
    val (module, service) = goOnDuty()
    // An unknown handle id rejects, and the duty already running stays on.
    assertEquals("ERR_SIM_NOT_FOUND", module.rejection("startOnDuty", "gone"))
    assertEquals(listOf(true, true), listOf(module.call(""), module.call("wantsDuty")))

    module.call("stopOnDuty")
    // stopOnDuty only asks Android to stop the service; the test destroys it itself, and onDestroy
    // is where isRunning turns false.
    assertEquals(OnDutyService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    service.destroy()
    assertEquals(listOf(false, false), listOf(module.call(""), module.call("wantsDuty")))
  }

  @Test
  fun `an incoming call reaches callStateChanged and getCallState, and its quick note is held once`() {
    val (module, service) = goOnDuty()
    val events = mutableListOf<Pair<Any?, Any?>>()
    module.addListener("callStateChanged") { events += it["state"] to it["number"] }
    telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "+4930123456789")
    // Set with no number, yet the event keeps the ringing number: coming from ringing, changed
    // keeps the callNumber it had.
    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    assertEquals(listOf("ringing" to "+4930123456789", "offhook" to "+4930123456789"), events)
    assertEquals("offhook", (module.call("getCallState") as Map<*, *>)["state"])

    val notifications = app.getSystemService(NotificationManager::class.java)!!
    // While a call is under way the ongoing notification carries exactly one action, Quick note,
    // whose PendingIntent targets the service with ACTION_NOTE.
    val action = shadowOf(notifications).allNotifications.single().actions.single()
    val reply = Intent(shadowOf(action.actionIntent).savedIntent)
    val input = action.remoteInputs.single()
    RemoteInput.addResultsToIntent(arrayOf(input), reply, Bundle().apply { putCharSequence(input.resultKey, "Viewing on Friday") })
    // The reply reaches onStartCommand as Android would deliver it, and the note is held under the
    // current call's number.
    service.get().onStartCommand(reply, 0, 2)
    assertEquals("Viewing on Friday", module.call("peekQuickNote", "+4930123456789"))
    // Found under another form of the number, since note keys use the last ten digits (0123456789
    // for both), and taking it removes it, so the next peek is null.
    assertEquals("Viewing on Friday", module.call("takeQuickNote", "030 123456789"))
    assertNull(module.call("peekQuickNote", "+4930123456789"))

    telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
    // Idle is reported without a number, although the service still holds the last call's number.
    assertEquals("idle" to null, events.last())
  }

  @Test
  fun `an outgoing call is named by the number dialled, and its end starts the sync and shows the card`() {
    val (module, _) = goOnDuty(CALL_PHONE)
    ShadowSettings.setCanDrawOverlays(true)
    module.await("placeCall", "+4915123456789", "work")
    // Off hook straight from idle with no number takes the number placeCall remembered, as long as
    // it was dialled within the last minute.
    telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
    assertEquals("+4915123456789", (module.call("getCallState") as Map<*, *>)["number"])
    telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)

    // The call's end started SyncTaskService with reason call_ended; the test runs it from that
    // intent and reads the last task recorded as started.
    Robolectric.buildService(SyncTaskService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    val task = HeadlessJsTaskContext.started.last()
    assertEquals("VokroSync" to mapOf("reason" to "call_ended"), task.taskKey to task.data.values)
    // The main looper is idled before looking for the card's window; the number is not in the
    // empty lead index, so a card showing it is expected.
    shadowOf(Looper.getMainLooper()).idle()
    assertNotNull(windowViews().single().findText("+4915123456789"))
  }

  @Test
  fun `the sync task started without a reason runs with reason unknown`() {
    // Started with a bare intent carrying no reason extra, the task gets reason "unknown".
    Robolectric.buildService(SyncTaskService::class.java).create().startCommand(0, 1)
    assertEquals(mapOf("reason" to "unknown"), HeadlessJsTaskContext.started.last().data.values)
  }
}
