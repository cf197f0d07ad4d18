/*
 * Defines the messages sent to a connector: a sealed Request with a string id, a general
 * OtherRequest tagged by a type string with optional SQL fields, and an HttpRequest naming a
 * service and method. Factory objects build an OtherRequest for each RequestType value. Every id
 * defaults to a fresh random UUID unless one is passed.
 */
package atm.connector.comm

import java.util.UUID

/**
 * Sealed, so OtherRequest and HttpRequest are its only subtypes.
 */
sealed trait Request {
  def id(): String
}

/**
 * queryKey, queryParams and queryTimeoutSeconds are set only by the SqlRequest factories.
 */
case class OtherRequest(requestType: String,
                        queryKey: Option[String] = None,
                        queryParams: Option[Map[String, String]] = None,
                        queryTimeoutSeconds: Option[Int] = None,
                        override val id: String = UUID.randomUUID().toString) extends Request

object PingRequest {
  def apply(): OtherRequest = OtherRequest(RequestType.Ping)
  def apply(id: String): OtherRequest = OtherRequest(RequestType.Ping, id = id)
}

object SqlRequest {
  def apply(queryKey: String): OtherRequest = OtherRequest(RequestType.Sql, Some(queryKey))
  /**
   * This overload passes the Option through, so None leaves the params absent; the next overload
   * always wraps them in Some.
   */
  def apply(queryKey: String, queryParams: Option[Map[String, String]]): OtherRequest = OtherRequest(RequestType.Sql, Some(queryKey), queryParams)
  def apply(queryKey: String, queryParams: Map[String, String], queryTimeout: Option[Int]): OtherRequest = OtherRequest(RequestType.Sql, Some(queryKey), Some(queryParams), queryTimeout)

  /**
   * Overloads taking an id reuse a given id instead of a new UUID.
   */
  def apply(queryKey: String, id: String): OtherRequest = OtherRequest(RequestType.Sql, Some(queryKey), id = id)
  def apply(queryKey: String, queryParams: Map[String, String], id: String): OtherRequest = OtherRequest(RequestType.Sql, Some(queryKey), Some(queryParams), id = id)
}

object ShutdownConnectorRequest {
  def apply(): OtherRequest = OtherRequest(RequestType.ShutdownConnector)
}

object LogDirectorySizeRequest {
  def apply(): OtherRequest = OtherRequest(RequestType.LogDirectorySize)
}

case class HttpRequest(serviceName: String,
                       httpMethod: String,
                       headers: Map[String, String] = Map.empty,
                       body: Option[String] = None,
                       override val id: String = UUID.randomUUID().toString) extends Request

/**
 * These are plain strings, so requestType accepts any value, not just these.
 */
object RequestType {
  val Ping = "ping"
  val Sql = "sql"
  val ShutdownConnector = "shutdown"
  val LogDirectorySize = "logDirectorySize"
  val Http = "http"
}
