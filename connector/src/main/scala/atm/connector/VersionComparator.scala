/*
 * Provides a singleton Comparator over version strings; sorting with it puts versions in
 * descending order.
 */
package atm.connector

import java.util.Comparator

// Compares dot-separated numeric versions; the parameters are swapped, so higher versions come first.
object VersionComparator extends Comparator[String] {
  override def compare(b: String, a: String): Int = {
    import java.util.Scanner
    val scanner1 = new Scanner(a)
    val scanner2 = new Scanner(b)
    scanner1.useDelimiter("\\.")
    scanner2.useDelimiter("\\.")
    // Segments are compared in pairs until one side has no next integer, so any text after a
    // non-numeric segment is ignored.
    while (scanner1.hasNextInt && scanner2.hasNextInt) {
      val version1 = scanner1.nextInt
      val version2 = scanner2.nextInt
      if (version1 > version2) {
        return 1
      }
      if (version1 < version2) {
        return -1
      }
    }
    // Equal prefixes: the longer version sorts first, e.g. 1.2.1 before 1.2.
    if (scanner1.hasNextInt) 1 else if (scanner2.hasNextInt) -1 else 0
  }
}
