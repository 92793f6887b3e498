@file:Suppress("DEPRECATION") // PhoneStateListener: the one way to hear the number on every Android version.

package expo.modules.vokrocalls

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager

/**
 * Keeps Vokro on duty for one SIM while the app's JS may not run: it hands that SIM's call state to
 * CallStateHub, offers a quick note during a call, and when a call ends starts the sync task and
 * offers to save a number that isn't a lead yet.
 */
class OnDutyService : Service() {
  private var telephony: TelephonyManager? = null

  // The number of the call under way, or of the last one.
  private var callNumber: String? = null

  private val listener = object : PhoneStateListener() {
    override fun onCallStateChanged(state: Int, phoneNumber: String?) = changed(state, phoneNumber)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == ACTION_NOTE) {
      val note = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_NOTE)
      val number = callNumber
      if (note != null && number != null) CallContext.holdNote(this, number, note.toString())
      // Posted again, so the reply is shown as sent.
      getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification())
      return START_STICKY
    }
    // A restart after the system stopped the service comes without an intent.
    val subId = intent?.getIntExtra(EXTRA_SUB_ID, SubscriptionManager.INVALID_SUBSCRIPTION_ID)
      ?: prefs(this).getInt(KEY_SUB_ID, SubscriptionManager.INVALID_SUBSCRIPTION_ID)
    startForeground(NOTIFICATION_ID, notification())
    telephony?.listen(listener, PhoneStateListener.LISTEN_NONE)
    telephony = getSystemService(TelephonyManager::class.java)?.createForSubscriptionId(subId)
    telephony?.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    isRunning = true
    return START_STICKY
  }

  override fun onDestroy() {
    telephony?.listen(listener, PhoneStateListener.LISTEN_NONE)
    isRunning = false
    super.onDestroy()
  }

  private fun changed(state: Int, given: String?) {
    val previous = CallStateHub.current.state
    val name = when (state) {
      TelephonyManager.CALL_STATE_RINGING -> "ringing"
      TelephonyManager.CALL_STATE_OFFHOOK -> "offhook"
      else -> "idle"
    }
    if (name == previous) return
    val number = given?.takeIf { it.isNotEmpty() }
    when (name) {
      "ringing" -> callNumber = number
      // Off hook straight from idle is an outgoing call: its number is the one dialled.
      "offhook" -> callNumber = number ?: if (previous == "idle") CallContext.dialled(this) else callNumber
    }
    CallStateHub.update(name, if (name == "idle") null else callNumber)
    getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification())
    if (name == "idle") callEnded(callNumber)
  }

  private fun callEnded(number: String?) {
    startService(
      Intent(this, SyncTaskService::class.java).putExtra(SyncTaskService.EXTRA_REASON, "call_ended")
    )
    if (number != null && !LeadLookup.contains(this, number)) {
      SaveLeadOverlay.show(applicationContext, number, number, "Not in your leads yet")
    }
  }

  private fun notification(): Notification {
    val inCall = CallStateHub.current.state != "idle"
    val builder = Notification.Builder(this, CAMPAIGN_CHANNEL)
      .setSmallIcon(NotificationIcon.of(this))
      .setContentTitle("Vokro is on duty")
      .setContentText(if (inCall) "Add a quick note to this call" else "Following your work SIM's calls")
      .setOngoing(true)
    if (inCall) {
      val reply = PendingIntent.getService(
        this,
        NOTIFICATION_ID,
        Intent(this, OnDutyService::class.java).setAction(ACTION_NOTE),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
      )
      val input = RemoteInput.Builder(KEY_NOTE).setLabel("Quick note").build()
      builder.addAction(
        Notification.Action.Builder(Icon.createWithResource(this, NotificationIcon.of(this)), "Quick note", reply)
          .addRemoteInput(input)
          .build()
      )
    }
    return builder.build()
  }

  companion object {
    private const val NOTIFICATION_ID = 4712
    private const val EXTRA_SUB_ID = "subId"
    private const val KEY_SUB_ID = "dutySubId"
    const val ACTION_NOTE = "expo.modules.vokrocalls.QUICK_NOTE"
    const val KEY_NOTE = "quickNote"

    @Volatile
    var isRunning = false
      private set

    private fun prefs(context: Context) =
      context.getSharedPreferences("vokro_on_duty", Context.MODE_PRIVATE)

    fun start(context: Context, subId: Int) {
      prefs(context).edit().putInt(KEY_SUB_ID, subId).apply()
      context.startForegroundService(
        Intent(context, OnDutyService::class.java).putExtra(EXTRA_SUB_ID, subId)
      )
    }

    fun stop(context: Context) {
      prefs(context).edit().remove(KEY_SUB_ID).apply()
      context.stopService(Intent(context, OnDutyService::class.java))
    }

    fun wantsDuty(context: Context) = prefs(context).contains(KEY_SUB_ID)
  }
}
