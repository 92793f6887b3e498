// Stand-in for the host: React Native's headless task config, and a JS runtime that keeps each task started.
package com.facebook.react.jstasks

import com.facebook.react.bridge.WritableMap

class HeadlessJsTaskConfig(
  val taskKey: String,
  val data: WritableMap,
  val timeout: Long,
  val isAllowedInForeground: Boolean
)

object HeadlessJsTaskContext {
  val started = mutableListOf<HeadlessJsTaskConfig>()

  fun startTask(config: HeadlessJsTaskConfig): Int {
    started += config
    return started.size
  }
}
