package expo.modules.vokrocalls

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

/**
 * Runs the headless JS sync task, passing the start reason along.
 */
class SyncTaskService : HeadlessJsTaskService() {
  override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig {
    val data = Arguments.createMap().apply {
      // A null intent or a missing extra gives the reason "unknown".
      putString("reason", intent?.getStringExtra(EXTRA_REASON) ?: "unknown")
    }
    // 60 s timeout; the task may also run while the app is in the foreground.
    return HeadlessJsTaskConfig(TASK, data, 60_000L, true)
  }

  companion object {
    // Must match the JS AppRegistry.registerHeadlessTask name.
    const val TASK = "VokroSync"
    /**
     * Used both as the intent extra key and as the JS data key.
     */
    const val EXTRA_REASON = "reason"
  }
}
