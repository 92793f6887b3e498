package expo.modules.vokrocalls

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.StatFs
import android.provider.CallLog
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.abs

/** Notification channel id for campaigns. */
internal const val CAMPAIGN_CHANNEL = "campaigns"

/** Notification channel id for follow-ups. */
private const val FOLLOW_UP_CHANNEL = "follow_ups"

/** Request code for picking the recording folder. */
private const val PICK_RECORDING_FOLDER = 4711

class VokroCallsModule : Module() {

  private val context: Context
    get() = appContext.reactContext
      ?: throw CodedException("ERR_NO_CONTEXT", "React context is gone", null)

  private fun require(permission: String) {
    if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
      throw MissingPermission(permission)
    }
  }

  private val telecom: TelecomManager?
    get() = context.getSystemService(TelecomManager::class.java)

  private var observer: ContentObserver? = null
  private val handler = Handler(Looper.getMainLooper())

  // Sent a moment after the call log changes, so a burst of writes gives a
  // single event.
  private val emitChange = Runnable {
    sendEvent("callLogChanged", mapOf("" to System.currentTimeMillis().toDouble()))
  }

  private val callStateListener: (CallStateHub.Snapshot) -> Unit = {
    sendEvent("callStateChanged", snapshotMap(it))
  }

  private fun startWatching() {
    if (observer != null) return
    if (context.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
      != PackageManager.PERMISSION_GRANTED
    ) return

    val o = object : ContentObserver(handler) {
      override fun onChange(selfChange: Boolean) {
        handler.removeCallbacks(emitChange)
        handler.postDelayed(emitChange, 1_500)
      }
    }
    context.contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI, true, o)
    observer = o
  }

  private fun stopWatching() {
    observer?.let { context.contentResolver.unregisterContentObserver(it) }
    observer = null
    handler.removeCallbacks(emitChange)
  }

  // The active SIM subscriptions.
  private fun subscriptions(): List<SubscriptionInfo> {
    require(Manifest.permission.READ_PHONE_STATE)
    val manager = context.getSystemService(SubscriptionManager::class.java) ?: return emptyList()
    return manager.activeSubscriptionInfoList ?: emptyList()
  }

  // Finds the subscription id a phone account handle belongs to.
  private fun subIdOf(handle: PhoneAccountHandle, subs: List<SubscriptionInfo>): Int? {
    // Android 11 can answer directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val id = context.getSystemService(TelephonyManager::class.java)
        ?.getSubscriptionId(handle) ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID
      if (id != SubscriptionManager.INVALID_SUBSCRIPTION_ID) return id
    }
    // Otherwise match the handle id against the subscription id or the ICCID.
    return subs.firstOrNull { it.subscriptionId.toString() == handle.id || it.iccIdOf() == handle.id }
      ?.subscriptionId
  }

  @Suppress("MissingPermission")
  private fun SubscriptionInfo.iccIdOf(): String? = try {
    @Suppress("DEPRECATION") iccId
  } catch (_: SecurityException) {
    null
  }

  // The SIM's own phone number, if it reports one.
  @Suppress("MissingPermission")
  private fun SubscriptionInfo.numberOf(): String? = try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.getSystemService(SubscriptionManager::class.java)
        ?.getPhoneNumber(subscriptionId)
    } else {
      @Suppress("DEPRECATION") number
    }
  } catch (_: SecurityException) {
    null
  }?.takeIf { !it.isNullOrBlank() }

  // The SIMs this device can call from.
  private fun handles(): List<PhoneAccountHandle> {
    require(Manifest.permission.READ_PHONE_STATE)
    return telecom?.callCapablePhoneAccounts ?: emptyList()
  }

  // Every id the call log may file this SIM under: the handle id, the
  // subscription id and the ICCID.
  private fun idsForSim(handleId: String): Set<String> {
    val subs = subscriptions()
    val handle = handles().firstOrNull { it.id == handleId }
      ?: return setOf(handleId)
    val subId = subIdOf(handle, subs) ?: return setOf(handleId)
    val iccId = subs.firstOrNull { it.subscriptionId == subId }?.iccIdOf()
    return setOfNotNull(handleId, subId.toString(), iccId)
  }

  // ── Reminders ────────────────────────────────────────────────────────────

  internal fun ensureChannels() {
    val nm = context.getSystemService(NotificationManager::class.java) ?: return
    NotificationChannel(FOLLOW_UP_CHANNEL, "Follow-ups", NotificationManager.IMPORTANCE_HIGH)
      .apply { description = "Reminders to call leads when a follow-up is due" }
      .also { nm.createNotificationChannel(it) }
    NotificationChannel(CAMPAIGN_CHANNEL, "Campaigns", NotificationManager.IMPORTANCE_DEFAULT)
      .apply { description = "When a dialer campaign starts, calling opens or a campaign finishes" }
      .also { nm.createNotificationChannel(it) }
  }

  override fun definition() = ModuleDefinition {
    Name("")

    OnCreate(OnCreateAction(this, this@VokroCallsModule))

    Function("showReminder") { title: String, body: String, linkTo: String ->
      ensureChannels()

      // A tap opens the link inside this app.
      val cut = linkTo.trimStart(*charArrayOf())
      val open = Intent(Intent.ACTION_VIEW, Uri.parse("" + cut))
        .setPackage(context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      val tap = PendingIntent.getActivity(
        context,
        linkTo.hashCode(),
        open,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      val icon = NotificationIcon.of(context)

      val note = Notification.Builder(context, FOLLOW_UP_CHANNEL)
        .setSmallIcon(icon)
        .setContentTitle(title)
        .setContentText(body)
        .setAutoCancel(true)
        .setContentIntent(tap)
        .build()

      // Android 13 needs the notification permission before posting.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED
      ) return@Function

      context.getSystemService(NotificationManager::class.java)
        ?.notify(linkTo.hashCode(), note)
    }

    Constant("moduleVersion") { BuildConfig.VERSION_CODE }

    Events("callLogChanged", "callStateChanged")

    // ── The folder call recordings are saved into ──────────────────────────

    AsyncFunction("pickRecordingFolder") { hint: String, promise: Promise ->
      val activity = appContext.currentActivity
        ?: throw CodedException("ERR_NO_ACTIVITY", "Open Vokro to choose the folder", null)

      // A picker already open is answered first, rather than left hanging.
      pendingFolderPick?.resolve(null)
      pendingFolderPick = promise

      val picker = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
        addFlags(
          Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        )
        if (hint.isNotEmpty()) {
          putExtra(
            DocumentsContract.EXTRA_INITIAL_URI,
            RecordingFolder.initialUri(hint)
          )
        }
      }
      @Suppress("DEPRECATION")
      activity.startActivityForResult(picker, PICK_RECORDING_FOLDER)
    }

    // The picker's result comes back here.
    OnActivityResult { _, payload ->
      if (payload.requestCode != PICK_RECORDING_FOLDER) return@OnActivityResult
      val promise = pendingFolderPick ?: return@OnActivityResult
      pendingFolderPick = null

      val uri = payload.data?.data
      if (payload.resultCode != Activity.RESULT_OK || uri == null) {
        // Cancelled: resolved with null, not rejected.
        promise.resolve(null)
        return@OnActivityResult
      }
      try {
        RecordingFolder.save(context, uri)
        promise.resolve(folderInfo())
      } catch (e: SecurityException) {
        promise.reject(
          CodedException(
            "ERR_FOLDER_ACCESS",
            "Vokro couldn't keep access to that folder",
            e
          )
        )
      }
    }

    // The saved folder, or null if none has been picked.
    Function("getRecordingFolder") { folderInfo() }

    Function("clearRecordingFolder") {
      RecordingFolder.clear(context)
    }

    // The audio files in the picked folder.
    AsyncFunction("listFolderRecordings") { after: Double, limit: Double ->
      val uri = RecordingFolder.saved(context)
        ?: throw CodedException("ERR_FOLDER_ACCESS", "Choose the call recordings folder again", null)
      if (!RecordingFolder.hasAccess(context, uri)) {
        throw CodedException("ERR_FOLDER_ACCESS", "Choose the call recordings folder again", null)
      }
      RecordingFolder.list(context, uri, after.toLong(), limit.toLong())
    }

    // Length of an audio file, in seconds.
    AsyncFunction("audioDurationS") { uri: String ->
      RecordingFolder.durationS(context, Uri.parse(uri))
    }

    OnStartObserving("callStateChanged") {
      CallStateHub.addListener(callStateListener)
    }
    OnStopObserving("callStateChanged") {
      CallStateHub.removeListener(callStateListener)
    }

    // The current call state, read from the same hub as the event.
    Function("getCallState") { snapshotMap(CallStateHub.current) }

    OnStartObserving("callLogChanged") { startWatching() }
    OnStopObserving("callLogChanged") { stopWatching() }

    // Starts watching if the permission is there; tells whether the call log
    // is being watched.
    Function("watchCallLog") {
      startWatching()
      observer != null
    }

    // The SIMs the user can place a call on, in a form the app can show.
    AsyncFunction("getSims") {
      val subs = subscriptions()
      handles().mapNotNull { handle ->
        val subId = subIdOf(handle, subs) ?: return@mapNotNull null
        val sim = subs.firstOrNull { it.subscriptionId == subId } ?: return@mapNotNull null
        mapOf(
          "handleId" to handle.id,
          "label" to (sim.displayName?.toString() ?: "SIM ${sim.simSlotIndex + 1}"),
          "carrier" to (sim.carrierName?.toString() ?: ""),
          "slot" to sim.simSlotIndex + 1,
          // Null when the SIM doesn't report its number.
          "number" to sim.numberOf()
        )
      }
    }

    // Places a call through a specific SIM.
    AsyncFunction("placeCall") { number: String, handleId: String ->
      require(Manifest.permission.CALL_PHONE)
      val handle = handles().firstOrNull { it.id == handleId }
        ?: throw SimNotFound()

      val extras = Bundle()
      extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle)

      // Remembered before the call goes out.
      CallContext.remember(context, number)

      telecom?.placeCall(Uri.fromParts("", number, null), extras)
    }

    // The quick note held for a number, left in place.
    Function("peekQuickNote") { number: String -> CallContext.peekNote(context, number) }

    // The quick note held for a number, taken away.
    Function("takeQuickNote") { number: String -> CallContext.takeNote(context, number) }

    // Calls on one SIM with an id above afterId and a date after cutoff, at
    // most 500 at a time. lastId is the highest id read, for the next call.
    AsyncFunction("getCallsAfter") { afterId: Double, cutoff: Double, handleId: String ->
      require(Manifest.permission.READ_CALL_LOG)
      val wanted = idsForSim(handleId)

      val calls = mutableListOf<Map<String, Any?>>()
      var lastId = afterId.toLong()

      val projection = arrayOf(
        "",
        CallLog.Calls.NUMBER,
        CallLog.Calls.TYPE,
        CallLog.Calls.DATE,
        CallLog.Calls.DURATION,
        CallLog.Calls.PHONE_ACCOUNT_ID,
        CallLog.Calls.CACHED_NAME
      )
      val selection = "${CallLog.Calls._ID} > ? AND ${CallLog.Calls.DATE} > ?"
      val args = arrayOf(lastId.toString(), cutoff.toLong().toString())

      context.contentResolver.query(
        CallLog.Calls.CONTENT_URI,
        projection,
        selection,
        args,
        ""
      )?.use { cursor ->

        while (cursor.moveToNext()) {
          if (calls.size >= 500) break

          lastId = maxOf(lastId, cursor.getLong(0))
          if (cursor.getString(5) !in wanted) continue

          val kind = when (cursor.getInt(2)) {
            CallLog.Calls.INCOMING_TYPE -> "incoming"
            CallLog.Calls.OUTGOING_TYPE -> "outgoing"
            CallLog.Calls.MISSED_TYPE -> "missed"
            CallLog.Calls.REJECTED_TYPE -> "rejected"
            CallLog.Calls.BLOCKED_TYPE -> "blocked"
            else -> "other"
          }

          calls.add(
            mapOf(
              "" to cursor.getLong(0).toString(),
              "number" to (cursor.getString(1) ?: ""),
              "type" to kind,
              "startedAt" to cursor.getLong(3).toDouble(),
              "durationS" to cursor.getLong(4).toInt(),
              "name" to (cursor.getString(6) ?: "")
            )
          )
        }
      }

      mapOf("calls" to calls, "lastId" to lastId.toDouble())
    }

    // Guesses the recorder's folder: of the newest 2000 audio files, the
    // folder holding the most whose path ends in a known recorder folder or
    // mentions "call".
    AsyncFunction("detectRecorderFolder") {
      val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_MEDIA_AUDIO
      else Manifest.permission.READ_EXTERNAL_STORAGE
      require(permission)

      val patterns = listOf(
        "Recordings/Call",
        "MIUI/sound_recorder/call_rec",
        "Music/Recordings/Call Recordings",
        "Record/Call",
        "Recordings/Call Recordings",
        "Call"
      )
      val counts = mutableMapOf<String, Int>()

      val column = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        MediaStore.Audio.Media.RELATIVE_PATH
      else MediaStore.Audio.Media.DATA

      context.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        arrayOf("", column),
        null, null,
        "${MediaStore.Audio.Media.DATE_ADDED} DESC"
      )?.use { cursor ->
        var n = 0
        while (cursor.moveToNext() && n < 2000) {
          n += 1
          val raw = cursor.getString(1) ?: continue
          // Before Android 10 only the full file path is there, so it is cut
          // down to the folder under the storage root.
          val relative = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) raw
          else raw.substringBeforeLast('/').substringAfter("/emulated/0/")).trimEnd(*charArrayOf())
          val known = patterns.any { relative.endsWith(it, ignoreCase = true) }
          val hinted = relative.contains("call", ignoreCase = true)
          if (!known && !hinted) continue
          counts[relative] = (counts[relative] ?: 0) + 1
        }
      }

      val best = counts.maxByOrNull { it.value } ?: return@AsyncFunction null
      mapOf("path" to best.key, "files" to best.value)
    }

    // ── On duty ─────────────────────────────────────────────────────────────

    AsyncFunction("startOnDuty") { handleId: String ->
      require(Manifest.permission.READ_PHONE_STATE)

      val handle = handles().firstOrNull { it.id == handleId }
        ?: throw SimNotFound()
      val subId = subIdOf(handle, subscriptions()) ?: throw SimNotFound()

      OnDutyService.start(context, subId)
    }

    Function("stopOnDuty") {
      OnDutyService.stop(context)
    }

    Function("") {
      OnDutyService.isRunning
    }

    Function("wantsDuty") {
      OnDutyService.wantsDuty(context)
    }

    // Finds a call's recording among the audio files added from just before
    // the call until ten minutes after it ends, and picks the best scored.
    AsyncFunction("findRecording") { dateMs: Double, durationS: Int, number: String ->
      val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        Manifest.permission.READ_MEDIA_AUDIO
      else Manifest.permission.READ_EXTERNAL_STORAGE
      require(permission)

      val startSecs = dateMs.toLong() / 1000
      val windowFrom = startSecs - 5
      val windowTo = startSecs + durationS + 600

      val digits = number.filter(Char::isDigit).takeLast(10)

      val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        MediaStore.Audio.Media.RELATIVE_PATH
      } else @Suppress("DEPRECATION") MediaStore.Audio.Media.DATA

      val projection = arrayOf(
        "",
        MediaStore.Audio.Media.DISPLAY_NAME,
        MediaStore.Audio.Media.SIZE,
        MediaStore.Audio.Media.MIME_TYPE,
        MediaStore.Audio.Media.DURATION,
        path
      )
      val selection = "${MediaStore.Audio.Media.DATE_ADDED} BETWEEN ? AND ? AND ${MediaStore.Audio.Media.SIZE} > 0"

      context.contentResolver.query(
        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
        projection,
        selection,
        arrayOf(windowFrom.toString(), windowTo.toString()),
        null
      )?.use { cursor ->
        var best: Map<String, Any?>? = null
        var bestScore = Double.NEGATIVE_INFINITY

        while (cursor.moveToNext()) {
          val name = cursor.getString(1) ?: ""
          val folder = cursor.getString(5) ?: ""
          // DURATION is in milliseconds.
          val heard = cursor.getLong(4) / 1000.0

          // Closest length wins; the number in the file name counts most,
          // "call" in the folder or the name a little.
          var score = -abs(heard - durationS)
          if (digits.length >= 8 && name.filter(Char::isDigit).contains(digits)) score += 1000
          if (folder.contains("call", ignoreCase = true) || name.contains("call", ignoreCase = true)) score += 100

          if (score > bestScore) {
            bestScore = score
            best = mapOf(
              "uri" to Uri.withAppendedPath(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                cursor.getLong(0).toString()
              ).toString(),
              "name" to name,
              "size" to cursor.getLong(2).toDouble(),
              "mime" to (cursor.getString(3) ?: ""),
              "durationS" to heard
            )
          }
        }
        best
      }
    }

    // Sends a recording with a PUT and returns the HTTP status code, which
    // the caller judges.
    AsyncFunction("uploadFile") { uri: String, url: String, headers: Map<String, String>, contentType: String ->
      val file = Uri.parse(uri)
      val size = context.contentResolver.openFileDescriptor(file, "")
        ?.use { it.statSize } ?: -1L

      val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "PUT"
        doOutput = true
        connectTimeout = 20_000
        readTimeout = 60_000
        if (size > 0) {
          setFixedLengthStreamingMode(size)
        } else {
          // Size unknown: streamed in chunks, not buffered whole.
          setChunkedStreamingMode(64 * 1024)
        }
        setRequestProperty("Content-Type", contentType)
        for ((key, value) in headers) setRequestProperty(key, value)
      }

      try {
        val input = context.contentResolver.openInputStream(file)
          ?: throw CodedException("ERR_FILE", "Recording file can't be opened", null)
        input.use { stream ->
          connection.outputStream.use { output -> stream.copyTo(output, 64 * 1024) }
        }
        connection.responseCode
      } finally {
        connection.disconnect()
      }
    }

    // The local lead index is built in three steps: start, add, finish.
    AsyncFunction("startLeadIndex") {
      LeadLookup.startBuild(context)
    }

    AsyncFunction("addToLeadIndex") { rows: List<List<String>> ->
      LeadLookup.addContacts(rows)
    }

    AsyncFunction("finishLeadIndex") {
      LeadLookup.finishBuild(context)
    }

    Function("getDeviceInfo") {
      mapOf(
        "manufacturer" to Build.MANUFACTURER.lowercase(),
        "brand" to Build.BRAND.lowercase(),
        "model" to Build.MODEL,
        "sdk" to Build.VERSION.SDK_INT,
        "dialer" to (telecom?.defaultDialerPackage ?: "")
      )
    }

    Function("isIgnoringBatteryOptimizations") {
      val pm = context.getSystemService(PowerManager::class.java)
      pm?.isIgnoringBatteryOptimizations(context.packageName) ?: true
    }

    // Android version, storage, and the kind of network in use.
    Function("getPhoneDetails") {
      val stat = StatFs(Environment.getDataDirectory().path)

      val cm = context.getSystemService(ConnectivityManager::class.java)
      val active = cm?.getNetworkCapabilities(cm.activeNetwork)
      val network = when {
        active == null -> "none"
        active.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
        active.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
        else -> "other"
      }

      // Reading the data network type may be refused without permission.
      val generation = if (network != "mobile") "" else try {
        val type = context.getSystemService(TelephonyManager::class.java)
          ?.dataNetworkType
        when (type) {
          TelephonyManager.NETWORK_TYPE_NR -> ""
          TelephonyManager.NETWORK_TYPE_LTE,
          TelephonyManager.NETWORK_TYPE_IWLAN -> ""
          TelephonyManager.NETWORK_TYPE_UMTS,
          TelephonyManager.NETWORK_TYPE_HSPA,
          TelephonyManager.NETWORK_TYPE_HSPAP,
          TelephonyManager.NETWORK_TYPE_HSDPA,
          TelephonyManager.NETWORK_TYPE_HSUPA -> ""
          TelephonyManager.NETWORK_TYPE_EDGE,
          TelephonyManager.NETWORK_TYPE_GPRS -> ""
          else -> ""
        }
      } catch (_: SecurityException) {
        ""
      }

      mapOf(
        "android" to Build.VERSION.RELEASE,
        "freeBytes" to stat.availableBytes.toDouble(),
        "totalBytes" to stat.totalBytes.toDouble(),
        "network" to network,
        "generation" to generation
      )
    }

    Function("isUnmeteredNetwork") {
      val cm = context.getSystemService(ConnectivityManager::class.java) ?: return@Function false
      val active = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@Function false
      active.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    // Whether notifications are allowed, and whether each channel is on.
    Function("getNotificationState") {
      ensureChannels()
      val nm = context.getSystemService(NotificationManager::class.java)
      fun channelOn(id: String) =
        (nm?.getNotificationChannel(id)?.importance
          ?: NotificationManager.IMPORTANCE_DEFAULT) != NotificationManager.IMPORTANCE_NONE
      mapOf(
        "allowed" to (nm?.areNotificationsEnabled() ?: true),
        "followUps" to channelOn(FOLLOW_UP_CHANNEL),
        "campaigns" to channelOn(CAMPAIGN_CHANNEL)
      )
    }

    // Opens the app's notification settings, or one channel's when an id is
    // given.
    Function("openNotificationSettings") { channelId: String ->
      val intent = if (channelId.isEmpty()) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      } else {
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
      }
      context.startActivity(
        intent
          .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      )
    }

    Function("openBatterySettings") {
      val intent = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}")
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }

    Function("openAutostartSettings") {
      // The manufacturer's autostart screen, where one is known.
      val screen = when (Build.MANUFACTURER.lowercase()) {
        "xiaomi", "redmi", "poco" -> Intent().setComponent(
          ComponentName(
            "com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity"
          )
        )
        "huawei", "honor" -> Intent().setComponent(
          ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
          )
        )
        "oppo", "realme", "oneplus" -> Intent().setComponent(
          ComponentName(
            "com.coloros.safecenter",
            "com.coloros.safecenter.permission.startup.StartupAppListActivity"
          )
        )
        "vivo" -> Intent().setComponent(
          ComponentName(
            "com.iqoo.secure",
            "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"
          )
        )
        "samsung" -> Intent().setComponent(
          ComponentName(
            "com.samsung.android.lool",
            "com.samsung.android.sm.battery.ui.BatteryActivity"
          )
        )
        else -> null
      }

      // The app's own details screen, used when no manufacturer screen can
      // be opened.
      val details = Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:${context.packageName}")
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

      val first = if (screen != null &&
        context.packageManager.resolveActivity(screen, 0) != null
      ) screen else details
      context.startActivity(first.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // ── Save-lead card over other apps ──────────────────────────────────────

    Function("showSaveLeadCard") { number: String, name: String, notes: String ->
      SaveLeadOverlay.show(context.applicationContext, number, name, notes)
    }

    Function("canDrawOverlays") { Settings.canDrawOverlays(context) }

    Function("openOverlaySettings") {
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}")
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }
  }

  private fun snapshotMap(snapshot: CallStateHub.Snapshot) = mapOf(
    "state" to snapshot.state,
    "since" to snapshot.since.toDouble(),
    "number" to snapshot.number
  )

  // The folder the user picked, as sent to JS.
  private fun folderInfo(): Map<String, Any>? {
    val uri = RecordingFolder.saved(context) ?: return null
    return mapOf(
      "uri" to uri.toString(),
      "label" to RecordingFolder.label(uri),
      "access" to RecordingFolder.hasAccess(context, uri)
    )
  }

  // The pending pickRecordingFolder, held while the system picker is on
  // screen and answered from OnActivityResult.
  private var pendingFolderPick: Promise? = null
}
