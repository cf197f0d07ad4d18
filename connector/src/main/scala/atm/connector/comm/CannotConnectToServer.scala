/*
 * Declares a field-less case class; all its instances compare equal.
 */
package atm.connector.comm

case class CannotConnectToServer()
