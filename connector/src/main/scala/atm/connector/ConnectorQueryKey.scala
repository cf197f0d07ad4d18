/*
 * Parses a raw query id into a query key with minimum product and connector versions, then allows
 * a run only when both minimums are met. An id without versions gets 0.0.0 minimums.
 */
package atm.connector

case class ConnectorQueryKey(queryId: String, queryKey: String, minVistaProductVersion: Version, minConnectorVersion: Version) {
  def canRun(currVistaProductVersion: Version, currConnectorVersion: Version): Boolean = canRun(currVistaProductVersion.version, currConnectorVersion.version)

  /**
   * Both minimums must be at or below the current versions.
   */
  def canRun(currVistaProductVersion: String, currConnectorVersion: String): Boolean = {
    (minVistaProductVersion <= currVistaProductVersion) && (minConnectorVersion <= currConnectorVersion)
  }
}

object ConnectorQueryKey {
  def apply(rawQueryId: String): ConnectorQueryKey = {
    val split = rawQueryId split ":"

    split.length match {
      case 1 => {
        // Split drops trailing empty parts, so "abc::" lands here and the key becomes "abc".
        ConnectorQueryKey(rawQueryId, rawQueryId.replaceAll(":", ""), Version("0.0.0"), Version("0.0.0"))
      }
      case 3 => {
        // Each part after the key must match one name=digits.digits form, e.g.
        // "minConnectorVersion=2.1"; anything else throws.
        val versionMap = (split drop 1).map { value =>
          val vista = value matches "minVistaProductVersion=[0-9]+(\\.[0-9]+)+"
          val connector = value matches "minConnectorVersion=[0-9]+(\\.[0-9]+)+"
          if (!vista && connector) {
            ("minConnectorVersion", Version((value split "=")(1)))
          } else if (vista && !connector) {
            ("minVistaProductVersion", Version((value split "=")(1)))
          } else {
            throw new RuntimeException(s"Invalid value $value in query id $rawQueryId")
          }
        }.toMap

        // The same version name given twice collapses the map to one entry.
        if (versionMap.size != 2) throw new RuntimeException(s"Unable to parse" +
          s"query id $rawQueryId")

        ConnectorQueryKey(rawQueryId, split(0), versionMap("minVistaProductVersion"), versionMap("minConnectorVersion"))
      }
      case _ => {
        throw new RuntimeException(s"Invalid query id $rawQueryId")
      }
    }
  }
}
