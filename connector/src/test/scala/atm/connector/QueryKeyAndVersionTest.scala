/*
 * Covers the parsing of raw query ids into ConnectorQueryKey (raw id, query name, minimum Vista
 * product version, minimum connector version) and the comparisons Version offers. Version ordering
 * goes part by part, numerically; equality is by text; ^ tests whether one version is a part-wise
 * prefix of another.
 */
package atm.connector

import org.junit.Assert._
import org.junit.Test

class QueryKeyAndVersionTest {

  def refused(rawQueryId: String): String =
    // AssertionError is not a RuntimeException, so an id that is accepted escapes the catch and
    // fails the test.
    try { ConnectorQueryKey(rawQueryId); throw new AssertionError(s"accepted $rawQueryId") } catch { case e: RuntimeException => e.getMessage }

  @Test def parsesPlainIdsAndIdsWithBothSettingsInEitherOrder(): Unit = {
    // A plain id keeps its text as both the raw id and the name, and both minimums default to
    // 0.0.0.
    assertEquals(ConnectorQueryKey("movie-count", "movie-count", Version("0.0.0"), Version("0.0.0")), ConnectorQueryKey("movie-count"))
    // Only the raw id is left open, so the two setting orders must give keys that differ only in
    // their raw text.
    val expected = ConnectorQueryKey(_: String, "formats-by-id", Version("4.5.1.8"), Version("3.6.0"))
    val raw = "formats-by-id:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0"
    val reversed = "formats-by-id:minConnectorVersion=3.6.0:minVistaProductVersion=4.5.1.8"
    assertEquals(expected(raw), ConnectorQueryKey(raw))
    assertEquals(expected(reversed), ConnectorQueryKey(reversed))
  }

  @Test def refusesRepeatedMalformedAndPartialSettings(): Unit = {
    assertTrue(refused("q:minConnectorVersion=3.6:minConnectorVersion=3.7").startsWith("Unable to parse"))
    // A one-part version such as 3 is refused; the message names the offending setting and quotes
    // the whole id.
    assertEquals("Invalid value minConnectorVersion=3 in query id q:minVistaProductVersion=4.5:minConnectorVersion=3",
      refused("q:minVistaProductVersion=4.5:minConnectorVersion=3"))
    assertTrue(refused("q:maxVistaProductVersion=4.5:minConnectorVersion=3.6").startsWith("Invalid value maxVistaProductVersion"))
    // Giving only one of the two settings is refused as an invalid id.
    assertEquals("Invalid query id q:minConnectorVersion=3.6.0", refused("q:minConnectorVersion=3.6.0"))
  }

  @Test def canRunOnlyAtOrAboveBothMinimums(): Unit = {
    val key = ConnectorQueryKey("q:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0")
    assertTrue(key.canRun("4.5.1.8", "3.6.0"))
    // 3.10.0 is at or above 3.6.0 because 10 > 6 numerically, not by text.
    assertTrue(key.canRun(Version("5.0"), Version("3.10.0")))
    assertFalse(key.canRun("4.5.1.7", "3.6.0"))
    assertFalse(key.canRun("4.5.1.8", "3.5.9"))
  }

  @Test def comparesVersionsPartByPart(): Unit = {
    assertTrue(Version("3.10") > "3.9")
    assertFalse(Version("3.9") > "3.9")
    assertTrue(Version("3.9") >= "3.9")
    // With equal leading parts, the version with more parts is greater: 1.2.0 > 1.2.
    assertTrue(Version("1.2.0") > "1.2")
    assertTrue(Version("1.2") < "1.2.0")
    assertTrue(Version("3.8.0") <= "3.8.1")
    assertFalse(Version("3.8.1") <= "3.8.0")
    // comparison stops at the first part that is not a number
    assertTrue(Version("1.x") < "1.1")
    // Comparison stops at "beta", so 1.2.beta orders equal to 1.2.
    assertTrue(Version("1.2.beta") >= "1.2" && !(Version("1.2.beta") > "1.2"))
  }

  @Test def equalityIsTextualAndCompatibilityIsAPrefix(): Unit = {
    assertTrue(Version("3.2") == "3.2")
    // Equality is textual: 3.2 and 3.2.0 differ even though neither numeric part differs.
    assertFalse(Version("3.2") == "3.2.0")
    assertTrue(Version("3.2.1") ^ "3.2")
    assertTrue(Version("3.2") ^ "3.2")
    // The prefix works on whole parts, so 3.20 is not compatible with 3.2.
    assertFalse(Version("3.20") ^ "3.2")
  }
}
