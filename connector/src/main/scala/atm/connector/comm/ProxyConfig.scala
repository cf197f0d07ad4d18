/*
 * Optional settings for an internal HTTP proxy. The tunnel is used only when both host and port
 * are set; credentials are optional.
 */
package atm.connector.comm

object ProxyConfig {
  def withoutProxy: ProxyConfig = ProxyConfig()
}

case class ProxyConfig(
  internalProxyHost: Option[String] = None,
  internalProxyPort: Option[Int] = None,
  internalProxyUsername: Option[String] = None,
  internalProxyPassword: Option[String] = None) {

  def isInternalProxyConfigured: Boolean = internalProxyHost.isDefined && internalProxyPort.isDefined
}
