package expo.modules.vokrocalls

import android.content.Context

/**
 * What Vokro knows of a call that the phone doesn't say: the number dialled through Vokro, and the
 * quick note written during a call, held until the app takes it.
 */
object CallContext {
  // A number dialled longer ago than this is not the one the next outgoing call is to.
  private const val DIALLED_FOR_MS = 60_000L

  private fun prefs(context: Context) =
    context.getSharedPreferences("vokro_call_context", Context.MODE_PRIVATE)

  private fun noteKey(number: String) = "note:" + LeadLookup.digitsOf(number)

  // Kept before the call goes out, as the outgoing call's state gives no number.
  fun remember(context: Context, number: String) {
    prefs(context).edit()
      .putString("dialled", number)
      .putLong("dialledAt", System.currentTimeMillis())
      .apply()
  }

  // The number dialled just now, or null.
  fun dialled(context: Context): String? {
    val prefs = prefs(context)
    if (System.currentTimeMillis() - prefs.getLong("dialledAt", 0) > DIALLED_FOR_MS) return null
    return prefs.getString("dialled", null)
  }

  fun holdNote(context: Context, number: String, note: String) {
    prefs(context).edit().putString(noteKey(number), note).apply()
  }

  fun peekNote(context: Context, number: String): String? =
    prefs(context).getString(noteKey(number), null)

  fun takeNote(context: Context, number: String): String? =
    peekNote(context, number)?.also { prefs(context).edit().remove(noteKey(number)).apply() }
}
