/*
 * Checks the module's functions one area at a time against Robolectric's system services:
 * notification channels and reminders, the SIM list and outgoing calls, call-log paging and change
 * events, finding recorder folders and recordings, an HTTP upload to a local server, device and
 * network facts, settings screens and the overlay card. Each test loads a fresh module, arranges
 * permissions, SIMs or provider rows with the shared helpers, and calls functions by name.
 */
package expo.modules.vokrocalls

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_MEDIA_AUDIO
import android.Manifest.permission.READ_PHONE_STATE
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.CallLog
import android.provider.MediaStore
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class VokroCallsModuleTest {
  private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
  /**
   * nextStartedActivity takes the next started activity off Robolectric's queue, so each read of
   * nextScreen gives the next screen and reading it twice skips one.
   */
  private val nextScreen get() = shadowOf(app).nextStartedActivity

  @Test
  fun `creating the module makes both notification channels`() {
    loadModule()
    // Both channels exist right after loading, before any function is called: follow_ups at high
    // importance, campaigns at default.
    assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("follow_ups").importance)
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("campaigns").importance)
  }

  @Test
  fun `a reminder is posted only with the notification permission and opens its link in the app`() {
    val module = loadModule()
    module.call("showReminder", "Call Anna", "Follow-up is due", "vokro://lead/42")
    // Without POST_NOTIFICATIONS the reminder is dropped, not queued: after the grant, only the
    // second call's notification is there.
    assertTrue(shadowOf(notifications).allNotifications.isEmpty())

    grant(POST_NOTIFICATIONS)
    module.call("showReminder", "Call Anna", "Follow-up is due", "vokro://lead/42")
    val note = shadowOf(notifications).allNotifications.single()
    assertEquals("follow_ups", note.channelId)
    assertEquals("Call Anna", note.extras.getString(Notification.EXTRA_TITLE))
    // The tap opens an ACTION_VIEW intent restricted to this app's package, so the link is handled
    // inside the app.
    val open = shadowOf(note.contentIntent).savedIntent
    assertEquals(Intent.ACTION_VIEW, open.action)
    assertEquals(app.packageName, open.`package`)
  }

  @Test
  fun `moduleVersion is the build's version code`() {
    assertEquals(BuildConfig.VERSION_CODE, loadModule().constant("moduleVersion"))
  }

  @Test
  fun `getSims lists the SIM with its label, carrier, slot and number`() {
    installSim()
    grant(READ_PHONE_STATE)
    // slot is the SIM slot index plus one, so installSim's slot 0 appears as 1.
    assertEquals(
      listOf(mapOf("handleId" to "work", "label" to "Work", "carrier" to "Acme", "slot" to 1, "number" to "+4915100000007")),
      loadModule().await("getSims")
    )
  }

  @Test
  fun `placeCall goes out through the chosen SIM and rejects without permission or SIM`() {
    val handle = installSim()
    val module = loadModule()
    // Permission is checked before the SIM lookup: with no grants even the known "work" SIM
    // rejects with ERR_MISSING_PERMISSION.
    assertEquals("ERR_MISSING_PERMISSION", module.rejection("placeCall", "+4930123456", "work"))
    grant(CALL_PHONE, READ_PHONE_STATE)
    assertEquals("ERR_SIM_NOT_FOUND", module.rejection("placeCall", "+4930123456", "gone"))

    module.await("placeCall", "+4930123456", "work")
    val call = shadowOf(app.getSystemService(TelecomManager::class.java)).onlyOutgoingCall
    // The number travels as the scheme-specific part of the call's address, and the chosen handle
    // rides in the extras.
    assertEquals("+4930123456", call.address.schemeSpecificPart)
    @Suppress("DEPRECATION")
    assertEquals(handle, call.extras.getParcelable<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
  }

  @Test
  fun `getCallsAfter keeps the SIM's calls under any of its ids, at most 500, with the last id read`() {
    installSim()
    grant(READ_PHONE_STATE, READ_CALL_LOG)
    // Columns: id, number, type, date, duration, phone account id, name. The SIM is matched by its
    // handle id "work", subscription id "7" or ICC id "8949007", so rows 11, 13 and 14 are kept
    // and 12 ("other") is dropped.
    val log = provide(
      CallLog.AUTHORITY,
      arrayOf(11L, "+4930111", CallLog.Calls.INCOMING_TYPE, 1_000L, 60L, "work", "Anna"),
      arrayOf(12L, "+4930222", CallLog.Calls.OUTGOING_TYPE, 2_000L, 5L, "other", null),
      arrayOf(13L, "+4930333", CallLog.Calls.MISSED_TYPE, 3_000L, 0L, "7", null),
      arrayOf(14L, "+4930444", CallLog.Calls.REJECTED_TYPE, 4_000L, 0L, "8949007", null)
    )
    val module = loadModule()
    val result = module.await("getCallsAfter", 10.0, 500.0, "work") as Map<*, *>
    // The after id and the limit reach the query as selection args, in that order.
    assertEquals(listOf("10", "500"), log.selectionArgs)
    // lastId is the id of the last row read, as a Double.
    assertEquals(14.0, result["lastId"])
    val calls = result["calls"] as List<*>
    assertEquals(listOf("incoming", "missed", "rejected"), calls.map { (it as Map<*, *>)["type"] })
    val first = calls[0] as Map<*, *>
    // startedAt comes back as a Double and durationS as an Int.
    assertEquals(listOf("+4930111", 1_000.0, 60, "Anna"), listOf(first["number"], first["startedAt"], first["durationS"], first["name"]))

    log.rows = List(600) { arrayOf<Any?>(it + 1L, "+4930", CallLog.Calls.OUTGOING_TYPE, 1L, 1L, "work", null) }
    val page = module.await("getCallsAfter", 0.0, 0.0, "work") as Map<*, *>
    // With 600 rows and a limit of 0 the page still stops at 500, and lastId is the 500th row's
    // id, so the next page can resume after it.
    assertEquals(500, (page["calls"] as List<*>).size)
    assertEquals(500.0, page["lastId"])
  }

  @Test
  fun `a burst of call log writes gives one callLogChanged event`() {
    val module = loadModule()
    // Without READ_CALL_LOG, watchCallLog answers false.
    assertEquals(false, module.call("watchCallLog"))
    grant(READ_CALL_LOG)
    val events = mutableListOf<Map<String, Any?>>()
    module.addListener("callLogChanged") { events += it }
    repeat(3) { app.contentResolver.notifyChange(CallLog.Calls.CONTENT_URI, null) }
    // Three change notifications inside the 1.5 seconds of main-looper time collapse into a single
    // event.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
    assertEquals(1, events.size)
    assertEquals(true, module.call("watchCallLog"))
  }

  @Test
  fun `detectRecorderFolder picks the folder with the most call recordings, or null`() {
    grant(READ_MEDIA_AUDIO)
    // Rows are media id and relative path; Recordings/Call/ has two files and wins over the other
    // recorder path with one, while Music/ is not counted.
    val media = provide(
      MediaStore.AUTHORITY,
      arrayOf(1L, "Recordings/Call/"),
      arrayOf(2L, "Music/"),
      arrayOf(3L, "Recordings/Call/"),
      arrayOf(4L, "MIUI/sound_recorder/call_rec/")
    )
    val module = loadModule()
    assertEquals(mapOf("path" to "Recordings/Call/", "files" to 2), module.await("detectRecorderFolder"))
    // With only Music/ left no folder qualifies, so the result is null.
    media.rows = listOf(arrayOf(5L, "Music/"))
    assertNull(module.await("detectRecorderFolder"))
  }

  @Test
  fun `findRecording ranks the number in the name above a close length`() {
    grant(READ_MEDIA_AUDIO)
    val media = provide(
      MediaStore.AUTHORITY,
      arrayOf(5L, "voice.m4a", 100L, "audio/mp4", 61_000L, "Music/"),
      arrayOf(6L, "rec_015123456789.m4a", 200L, "audio/mp4", 90_000L, "Music/")
    )
    val found = loadModule().await("findRecording", 1_700_000_000_000.0, 61.0, "+49 151 2345 6789") as Map<*, *>
    // The call started at 1700000000 s and lasted 61 s; the search window runs from five seconds
    // before the start (1699999995) to 661 s after it, the duration plus 600 (1700000661).
    assertEquals(listOf("1699999995", "1700000661"), media.selectionArgs)
    // voice.m4a matches the call's 61 s, but rec_015123456789.m4a contains the number's last ten
    // digits 5123456789 and ranks higher; its 90000 ms reads as 90.0 and its URI comes from media
    // id 6.
    assertEquals("rec_015123456789.m4a", found["name"])
    assertEquals("content://media/external/audio/media/6", found["uri"])
    assertEquals(90.0, found["durationS"])
  }

  @Test
  fun `uploadFile PUTs the file with its headers and returns the status`() {
    val file = File.createTempFile("call", ".m4a").apply { writeText("recorded audio") }
    // A provider at files.test serves files by path, so the content URI built from file.path opens
    // the temp file.
    provide("files.test")
    val received = mutableListOf<Any?>()
    // Port 0 lets the system pick a free port, read back from server.address for the upload URL.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/upload") { exchange ->
      received.addAll(listOf(exchange.requestMethod, exchange.requestHeaders.getFirst("Content-Type")))
      received.addAll(listOf(exchange.requestHeaders.getFirst("X-Token"), String(exchange.requestBody.readBytes())))
      // A length of -1 sends 201 with no body; the module is expected to return that status.
      exchange.sendResponseHeaders(201, -1)
      exchange.close()
    }
    server.start()
    try {
      val status = loadModule().await(
        "uploadFile",
        "content://files.test${file.path}",
        "http://127.0.0.1:${server.address.port}/upload",
        mapOf("X-Token" to "t-1"),
        "audio/mp4"
      )
      assertEquals(201, status)
      assertEquals(listOf("PUT", "audio/mp4", "t-1", "recorded audio"), received)
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun `device and phone facts`() {
    val module = loadModule()
    ShadowBuild.setManufacturer("Xiaomi")
    // The maker's name comes back lower-cased.
    assertEquals("xiaomi", (module.call("getDeviceInfo") as Map<*, *>)["manufacturer"])

    val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    // With Wi-Fi transport and NOT_METERED on the active network, getPhoneDetails reports wifi and
    // isUnmeteredNetwork is true.
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    assertEquals("wifi", (module.call("getPhoneDetails") as Map<*, *>)["network"])
    assertEquals(true, module.call("isUnmeteredNetwork"))

    assertEquals(false, module.call("isIgnoringBatteryOptimizations"))
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, module.call("isIgnoringBatteryOptimizations"))
  }

  @Test
  fun `notification state and the settings screens for the app or one channel`() {
    val module = loadModule()
    // With nothing turned off, the app and both channels read as allowed.
    assertEquals(mapOf("allowed" to true, "followUps" to true, "campaigns" to true), module.call("getNotificationState"))

    module.call("openNotificationSettings", "campaigns")
    val channel = nextScreen
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.action)
    assertEquals("campaigns", channel.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    assertEquals(app.packageName, channel.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    // An empty channel id opens the app-level notification screen instead of a channel's.
    module.call("openNotificationSettings", "")
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextScreen.action)
  }

  @Test
  fun `autostart opens the maker's screen where one resolves, else the app's details`() {
    val module = loadModule()
    module.call("openBatterySettings")
    // openBatterySettings lands on the app's details screen.
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextScreen.action)

    ShadowBuild.setManufacturer("Xiaomi")
    module.call("openAutostartSettings")
    // With the maker set but its autostart activity not installed, the fallback is the app's
    // details screen, named by a package: URI.
    assertEquals(Uri.parse("package:${app.packageName}"), nextScreen.data)
    val miui = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
    // Once the maker's activity is registered, the next call opens it directly.
    shadowOf(app.packageManager).addActivityIfNotPresent(miui)
    module.call("openAutostartSettings")
    assertEquals(miui, nextScreen.component)
  }

  @Test
  fun `the save-lead card shows over other apps and opens the save-lead link`() {
    val module = loadModule()
    // Without overlay permission canDrawOverlays is false, and openOverlaySettings opens the
    // system permission screen.
    assertEquals(false, module.call("canDrawOverlays"))
    module.call("openOverlaySettings")
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextScreen.action)

    ShadowSettings.setCanDrawOverlays(true)
    module.call("showSaveLeadCard", "+4915123456789", "Anna Berg", "Asked about the flat")
    shadowOf(Looper.getMainLooper()).idle()
    val card = windowViews().single()
    assertTrue(card.findText("Anna Berg") != null)
    card.findText("Save as lead")!!.performClick()
    assertEquals(Uri.parse("vokro://save-lead?phone=%2B4915123456789"), nextScreen.data)
    assertTrue(windowViews().isEmpty())
  }
}
