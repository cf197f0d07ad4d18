/*
 * Carries login details, a connector type and optional client and version text.
 */
package atm.connector.comm

class Credentials(val username: String, val password: String, val connectorType: String,
                  val clientInformation: Option[String] = None, val version: Option[String] = None) {

  /**
   * Leaves the password out of the text; the optional fields print as Some(...) or None.
   */
  override def toString() = {
    "Credentials [type=%s, username=%s, version=%s, clientInformation=%s]".format(connectorType, username, version, clientInformation)
  }
}
