/*
 * Shared helpers for the Robolectric tests: they load the module as the app's JS meets it, read
 * the promises its async functions return, and arrange the device state the module reads, namely
 * permissions, a work SIM, content providers and overlay windows. A test loads a fresh holder,
 * arranges state with grant, installSim or provide, calls functions by name, then checks results
 * or the system state left behind.
 */
package expo.modules.vokrocalls

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The application Robolectric gives each test; every helper goes through it, so grants, providers
 * and services all land on one context.
 */
val app: Application get() = RuntimeEnvironment.getApplication()

// The module as the app's JS meets it: named by expo-module.config.json, loaded by the stand-in host.
fun loadModule(activity: Activity? = null): ModuleHolder =
  ModuleHolder.autolink(File("expo-module.config.json"), AppContext(app, activity)).single()

// The value an async call resolves with; its rejection is thrown.
fun ModuleHolder.await(name: String, vararg args: Any?): Any? {
  // The cast assumes an async function; calling a plain one through await fails here with
  // ClassCastException.
  val promise = call(name, *args) as Promise
  // A rejection is thrown before the settled check, so a rejected call reports its own error
  // rather than "still pending".
  promise.error?.let { throw it }
  check(promise.settled) { "$name is still pending" }
  return promise.value
}

/**
 * The code of the rejection, or null when the promise resolved; unlike await, a still pending
 * promise also gives null.
 */
fun ModuleHolder.rejection(name: String, vararg args: Any?): String? = (call(name, *args) as Promise).error?.code

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

// The work SIM: subscription 7 in the first slot, placed through the phone account "work".
fun installSim(): PhoneAccountHandle {
  val handle = PhoneAccountHandle(ComponentName(app, "Telephony"), "work")
  val telecom = app.getSystemService(TelecomManager::class.java)!!
  telecom.registerPhoneAccount(PhoneAccount.builder(handle, "Work").build())
  shadowOf(telecom).enablePhoneAccount(handle, true)
  val telephony = app.getSystemService(TelephonyManager::class.java)
  // Ties the handle to subscription 7, and the next line makes createForSubscriptionId(7) return
  // this same manager, so call states set on it reach OnDutyService's listener.
  shadowOf(telephony).setPhoneAccountHandleSubscriptionId(handle, 7)
  shadowOf(telephony).setTelephonyManagerForSubscriptionId(7, telephony)
  val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
  // Slot index 0 here is reported as slot 1 by getSims.
  subscriptions.setActiveSubscriptionInfos(
    SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setDisplayName("Work")
      .setCarrierName("Acme").setIccId("8949007").buildSubscriptionInfo()
  )
  subscriptions.setPhoneNumber(7, "+4915100000007")
  return handle
}

// Stands in for a provider Robolectric lacks: every query gets the rows given, files open by path.
class RowsProvider : ContentProvider() {
  /**
   * Tests may swap the rows after setup; each later query reads the new list.
   */
  var rows = listOf<Array<Any?>>()
  /**
   * The last query's selection args, kept so a test can check the bounds the module passed.
   */
  var selectionArgs: List<String>? = null

  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
    selectionArgs = args?.toList()
    // Columns are named c0, c1 and so on from the projection's size, so rows must follow the
    // caller's projection order and only column positions carry meaning.
    return MatrixCursor(Array(projection!!.size) { "c$it" }).apply { rows.forEach(::addRow) }
  }

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun getType(uri: Uri): String? = null
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

fun provide(authority: String, vararg rows: Array<Any?>): RowsProvider =
  Robolectric.setupContentProvider(RowsProvider::class.java, authority).apply { this.rows = rows.toList() }

// The views shown in windows of their own, as the save-lead card is.
fun windowViews(): List<View> =
  Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

/**
 * Depth-first search returning the first TextView, in child order, whose text equals the given
 * string.
 */
fun View.findText(text: String): View? = when {
  this is TextView && this.text == text -> this
  this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
  else -> null
}
