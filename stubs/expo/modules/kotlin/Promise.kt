// Stand-in for the host: Expo's promise, the one answer to an async call, kept for the JS caller.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

class Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var error: CodedException? = null
    private set

  fun resolve(value: Any?) {
    if (settled) return
    settled = true
    this.value = value
  }

  fun reject(exception: CodedException) {
    if (settled) return
    settled = true
    error = exception
  }
}
