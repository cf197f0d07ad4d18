/*
 * Settings for one SSLClient connection; receiveTimeoutSeconds, 300 by default, bounds server
 * silence before reconnecting.
 */
package atm.connector.comm

case class SSLConnectionContext(
  serverHost: String,
  serverPort: Int,
  proxyConfig: ProxyConfig,
  credentials: Credentials,
  keyStoreFileName: String,
  keyStorePass: String,
  privateKeyPass: String,
  connectorVersion: String,
  receiveTimeoutSeconds: Int = 300)
