// Stand-in for the host: React Native's Arguments and the map it makes for JS.
package com.facebook.react.bridge

class WritableMap {
  val values = mutableMapOf<String, Any?>()

  fun putString(key: String, value: String?) { values[key] = value }
}

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()
}
