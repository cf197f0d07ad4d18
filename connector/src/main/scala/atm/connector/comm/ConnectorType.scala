/*
 * Names two connector kinds as plain string constants, for use where a connector type is passed as
 * text.
 */
package atm.connector.comm

object ConnectorType {
  val VistaHeadoffice = "VISTA_HEADOFFICE"
  val VistaLoyalty = "VISTA_LOYALTY"
}
