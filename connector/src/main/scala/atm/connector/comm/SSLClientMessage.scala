/*
 * Marker messages for SSLClient; SSLClientConnect makes it open a connection.
 */
package atm.connector.comm

abstract class SSLClientMessage
case object SSLClientConnect extends SSLClientMessage
