package expo.modules.vokrocalls

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The phone's current call state, as the on-duty service sees it, and who wants to hear of each
 * change.
 */
object CallStateHub {
  /** [state] is "idle", "ringing" or "offhook"; [number] is the other party's, where known. */
  class Snapshot(val state: String, val since: Long, val number: String?)

  @Volatile
  var current = Snapshot("idle", System.currentTimeMillis(), null)
    private set

  private val listeners = CopyOnWriteArrayList<(Snapshot) -> Unit>()

  fun addListener(listener: (Snapshot) -> Unit) {
    listeners += listener
  }

  fun removeListener(listener: (Snapshot) -> Unit) {
    listeners -= listener
  }

  fun update(state: String, number: String?) {
    val snapshot = Snapshot(state, System.currentTimeMillis(), number)
    current = snapshot
    listeners.forEach { it(snapshot) }
  }
}
