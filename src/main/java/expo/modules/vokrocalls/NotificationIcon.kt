package expo.modules.vokrocalls

import android.content.Context

/** The small icon of Vokro's notifications. */
object NotificationIcon {
  /** The app's own icon, or a system one when the app has none. */
  fun of(context: Context): Int =
    context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
}
