// Stand-in for the host: React Native's service that hands a headless JS task to the JS runtime.
package com.facebook.react

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

abstract class HeadlessJsTaskService : Service() {
  protected open fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    getTaskConfig(intent)?.let { HeadlessJsTaskContext.startTask(it) }
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null
}
