/*
 * Shows a floating card over other apps for a just-called number, letting the user dismiss it or
 * open the app's save-lead link for it. show queues the work on the main looper, removes any card
 * already up, and adds a new one as an application overlay window at the bottom of the screen. It
 * then schedules autoHide to run after SHOW_MS. Both buttons and the timer end in hideNow, which
 * cancels the timer and removes the window. The shown field is the only shared state and is read
 * and written only on the main thread.
 */
package expo.modules.vokrocalls

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The "you just called a new number" chip.
 */
object SaveLeadOverlay {
  private const val INK        = 0xFF16161F.toInt()
  private const val VIOLET     = 0xFF6D3CF5.toInt()
  private const val VIOLET_TEXT = 0xFF5B2EE0.toInt()
  private const val MUTED      = 0xFF5E5E72.toInt()
  private const val CHIP       = 0xFFEEEEF4.toInt()
  /**
   * How long a card stays up before autoHide removes it.
   */
  private const val SHOW_MS    = 20_000L

  private val main = Handler(Looper.getMainLooper())
  /**
   * The card currently attached, or null. show calls hideNow before adding, so at most one card is
   * up at a time.
   */
  private var shown: View? = null

  /**
   * Reads shown when it runs, so it does nothing if the card was already dismissed. It is kept as
   * one instance so removeCallbacks can cancel it.
   */
  private val autoHide = Runnable { shown?.context?.let { hideNow(it) } }

  /**
   * Converts dp to whole pixels, dropping any fraction. For example, 12 dp at density 2.75 is
   * 33.0, giving 33.
   */
  private fun Context.dp(value: Int): Int =
      TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          value.toFloat(),
          resources.displayMetrics
      ).toInt()

  private fun rounded(color: Int, radius: Float): GradientDrawable =
      GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius
      }

  private fun text(
      context: Context,
      value: String,
      sizeSp: Float,
      color: Int,
      bold: Boolean = false
  ): TextView =
      TextView(context).apply {
        text = value
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
      }

  /**
   * A bold 15 sp label at least 44 dp tall that runs onTap when clicked.
   */
  private fun button(
      context: Context,
      label: String,
      bg: Int,
      fg: Int,
      onTap: () -> Unit
  ): TextView =
      text(context, label, 15f, fg, bold = true).apply {
        gravity = Gravity.CENTER
        minHeight = context.dp(44)
        background = rounded(bg, context.dp(12).toFloat())
        setPadding(context.dp(16), context.dp(10), context.dp(16), context.dp(10))
        isClickable = true
        contentDescription = label
        setOnClickListener { onTap() }
      }

  /**
   * Posts the chip for [display] ([e164]) to the main thread.
   * Returns whether the work was queued on the main looper.
   */
  fun show(context: Context, e164: String, display: String, title: String): Boolean {
    // The result only says the block was queued, not that a card appeared. A missing overlay
    // permission or a failed addView later goes unreported.
    return main.post {
      if (!Settings.canDrawOverlays(context)) return@post
      // Replaces any earlier card and cancels its pending timer, so repeated calls never stack
      // cards.
      hideNow(context)
      val wm = context.getSystemService(WindowManager::class.java) ?: return@post

      val gap = context.dp(12)
      // Leaves a 12 dp margin on each side. For example, a 1080 px screen at density 3 gives 1080
      // - 72 = 1008 px.
      val width = context.resources.displayMetrics.widthPixels - (gap * 2)
      val params =
          WindowManager.LayoutParams(
              width,
              WindowManager.LayoutParams.WRAP_CONTENT,
              WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
              // NOT_FOCUSABLE: the card never takes input focus from the window below.
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
              PixelFormat.TRANSLUCENT
          )
      params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
      // With BOTTOM gravity, y lifts the card this far above the bottom edge.
      params.y = context.dp(24)

      // The card is built on the application context.
      val appContext = context.applicationContext
      val card = build(appContext, e164, display, title)
      try {
        wm.addView(card, params)
        shown = card
        // The timer is only scheduled once the window has been added.
        main.postDelayed(autoHide, SHOW_MS)
      } catch (_: Exception) {
        // Adding the window failed; nothing is shown.
        shown = null
      }
    }
  }

  private fun build(
      context: Context,
      e164: String,
      display: String,
      title: String
  ): View {
    val pad = context.dp(16)
    val card =
        LinearLayout(context).apply {
          orientation = LinearLayout.VERTICAL
          background = rounded(Color.WHITE, context.dp(22).toFloat())
          elevation = context.dp(12).toFloat()
          setPadding(pad, pad, pad, pad)
        }

    card.addView(text(context, "VOKRO · NEW NUMBER", 12f, VIOLET_TEXT, bold = true))
    card.addView(
        text(context, display, 22f, INK, bold = true).apply { setPadding(0, context.dp(8), 0, 0) }
    )
    card.addView(
        text(context, title, 14f, MUTED).apply { setPadding(0, context.dp(2), 0, context.dp(12)) }
    )

    val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    // Builds fresh params for each button. Width 0 with weight 1 makes the two buttons split the
    // row equally.
    val buttonParams = { LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f) }

    row.addView(
        button(context, "Not now", CHIP, INK) { hideNow(context) }
            .apply { layoutParams = buttonParams().apply { marginEnd = context.dp(8) } }
    )
    row.addView(
        button(context, "Save as lead", VIOLET, Color.WHITE) {
          // Dismisses the card before launching, so it is gone whatever the launch does.
          hideNow(context)
          // Open the app's save-lead deep link for this number.
          val intent =
              Intent(
                      Intent.ACTION_VIEW,
                      Uri.parse("vokro://save-lead?phone=${Uri.encode(e164)}")
                  )
                  .setPackage(context.packageName)
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          // A failed launch, such as nothing handling the link, is ignored because the card is
          // already hidden.
          runCatching { context.startActivity(intent) }
        }.apply { layoutParams = buttonParams() }
    )
    card.addView(row)
    return card
  }

  /**
   * Can be called when nothing is shown; the timer is still cancelled.
   */
  private fun hideNow(context: Context) {
    main.removeCallbacks(autoHide)
    val view = shown ?: return
    // Cleared before removeView, so the state is reset even if removal throws.
    shown = null
    try {
      context.getSystemService(WindowManager::class.java)?.removeView(view)
    } catch (_: Exception) {
      // Already detached; nothing to clean up.
    }
  }
}
