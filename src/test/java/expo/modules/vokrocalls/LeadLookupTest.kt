/*
 * Checks the lead index built through the module's startLeadIndex, addToLeadIndex and
 * finishLeadIndex, reading it back through LeadLookup.contains.
 */
package expo.modules.vokrocalls

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeadLookupTest {
  private fun known(vararg numbers: String) = numbers.map { LeadLookup.contains(app, it) }

  @Test
  fun `an index built in three steps knows its numbers in either form, and a new build replaces it`() {
    val module = loadModule()
    module.await("startLeadIndex")
    module.await("addToLeadIndex", listOf(listOf("+49 170 1112 2233", "Anna"), listOf("+49 40 12345678")))
    // Before finishLeadIndex the added numbers are not yet in the index contains reads.
    assertEquals(listOf(false), known("017011122233"))
    assertEquals(2, module.await("finishLeadIndex"))
    // Matching uses the last ten digits: "+49 170 1112 2233" and "017011122233" both end in
    // 7011122233.
    assertEquals(listOf(true, true, false), known("017011122233", "040 12345678", "+49 170 9999 0000"))

    module.await("startLeadIndex")
    module.await("addToLeadIndex", listOf(listOf("+49 171 5556 6677")))
    assertEquals(1, module.await("finishLeadIndex"))
    // The second build replaces the first, so the earlier number is no longer found.
    assertEquals(listOf(false, true), known("017011122233", "0171 55566677"))
  }
}
