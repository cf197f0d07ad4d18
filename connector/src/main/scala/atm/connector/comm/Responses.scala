/*
 * Defines the connector's replies under the sealed Response trait, which exposes an Int result
 * code and the optional id of the request being answered. OtherResponse carries the ping, SQL,
 * log-directory-size, unsupported-request and error replies, and each factory object fills only
 * its own Option fields. HttpResponse carries the result of an HTTP call. The two
 * service-configuration errors build an HttpResponse whose error text comes from a template, and
 * their companions derive a regex from that same template so a received message can be recognised
 * as that error.
 */
package atm.connector.comm

import java.io.{PrintWriter, StringWriter}

import scala.util.matching.Regex

/**
 * Sealed, so matches on a Response are checked against the two case classes below, which implement
 * both methods with constructor vals.
 */
sealed trait Response {
  def forRequestId(): Option[String]
  def responseCode(): Int
}

/**
 * Payload fields stay None unless a factory sets them, and otherResponse always defaults to the
 * fixed string "otherResponse".
 */
case class OtherResponse(override val responseCode: Int,
                         override val forRequestId: Option[String],
                         stacktrace: Option[String] = None,
                         executionTimeMillis: Option[Long] = None,
                         columnLabels: Option[Array[String]] = None,
                         rows: Option[Array[Array[Any]]] = None,
                         logDirectorySize: Option[Long] = None,
                         otherResponse: Option[String] = Some("otherResponse")) extends Response

case class HttpResponse(override val responseCode: Int,
                        override val forRequestId: Option[String],
                        httpStatusCode: Option[Int] = None,
                        statusLine: Option[String] = None,
                        elapsedMillis: Option[Long] = None,
                        headers: Map[String, String] = Map.empty,
                        body: Option[String] = None,
                        error: Option[String] = None,
                        httpResponse: String = "httpResponse") extends Response

object PingResponse {
  /**
   * A ping reply has no payload; only the Ok code and the request id are set.
   */
  def apply(forRequestId: String): OtherResponse = OtherResponse(
    responseCode = ResponseCode.Ok,
    forRequestId = Some(forRequestId)
  )
}

object SqlResponse {
  def apply(forRequestId: String,
            executionTimeMillis: Long,
            columnLabels: Array[String],
            rows: Array[Array[Any]]): OtherResponse = OtherResponse(
    responseCode = ResponseCode.Ok,
    forRequestId = Some(forRequestId),
    executionTimeMillis = Some(executionTimeMillis),
    columnLabels = Some(columnLabels),
    rows = Some(rows)
  )
}

object LogDirectorySizeResponse {
  def apply(forRequestId: String, logDirectorySize: Long): OtherResponse = OtherResponse(
    responseCode = ResponseCode.Ok,
    forRequestId = Some(forRequestId),
    logDirectorySize = Some(logDirectorySize)
  )
}

object RequestNotSupportedByConnector {
  def apply(forRequestId: String): OtherResponse = OtherResponse(
    responseCode = ResponseCode.RequestNotSupportedByConnector,
    forRequestId = Some(forRequestId)
  )
}

/**
 * error and response are computed once from the constructor arguments, so the response text always
 * equals getMessage(service, property).
 */
case class ServiceNotEnabledInConnector(id: String, service: String, property: String) {
  val error: String = ServiceNotEnabledInConnector.getMessage(service, property)
  val response = HttpResponse(ResponseCode.ServerError, forRequestId = Some(id), error = Some(error))
}

object ServiceNotEnabledInConnector {
  def getMessage(service: String, property: String) = s"service $service is not enabled in configuration. property: [$property]"
  /**
   * Passing the same argument for both placeholders lets the helper mark every interpolated
   * position with one marker.
   */
  val messageRegex: Regex = ResponseMessageHelper.getRegexForSimpleInterpolation(s => getMessage(s, s))
  /**
   * matches requires the whole message to fit the pattern, so extra text before or after the
   * template makes it fail.
   */
  def matchesMessage(msg: String): Boolean = messageRegex.pattern.matcher(msg).matches
}

case class ServiceUrlNotConfiguredInConnector(id: String, service: String, property: String) {
  val error: String = ServiceUrlNotConfiguredInConnector.getMessage(service, property)
  val response = HttpResponse(ResponseCode.ServerError, forRequestId = Some(id), error = Some(error))
}

object ServiceUrlNotConfiguredInConnector {
  def getMessage(service: String, property: String) = s"url not configured for service $service. property: [$property]"
  val messageRegex: Regex = ResponseMessageHelper.getRegexForSimpleInterpolation(s => getMessage(s, s))
  def matchesMessage(msg: String): Boolean = messageRegex.pattern.matcher(msg).matches
}

object ResponseMessageHelper {

  // Builds a regex from a message template: the interpolated parts become wildcards, the fixed text is quoted
  def getRegexForSimpleInterpolation(interpolation: String => String): Regex = {
    import java.util.UUID
    // A random UUID serves as the marker, so it is unlikely to appear in the template's fixed
    // text.
    val marker = UUID.randomUUID().toString
    val rawGenericMessage: String = interpolation(marker)
    // Limit -1 keeps empty trailing parts, so a template ending in a placeholder still gets a
    // final wildcard. Example: marker m gives "url not configured for service m. property: [m]",
    // which splits into "url not configured for service ", ". property: [" and "]". Quoting each
    // part stops "." and "[" from acting as regex syntax.
    val rawPartsQuoted: Array[String] = rawGenericMessage.split(java.util.regex.Pattern.quote(marker), -1).map(java.util.regex.Pattern.quote)
    // Joining with .* turns each marker position into a wildcard, so the three parts above become
    // quoted1.*quoted2.*quoted3.
    rawPartsQuoted.mkString(".*").r
  }

}

object ErrorResponse {
  def apply(responseCode: Int, exception: Throwable): OtherResponse = OtherResponse(
    responseCode = responseCode,
    stacktrace = Some(stackTrace(exception)),
    forRequestId = None
  )

  def apply(responseCode: Int, forRequestId: String, exception: Throwable): OtherResponse = OtherResponse(
    responseCode = responseCode,
    stacktrace = Some(stackTrace(exception)),
    forRequestId = Some(forRequestId)
  )

  /**
   * Without an explicit code, this overload defaults to ServerError (500).
   */
  def apply(forRequestId: String, exception: Throwable): OtherResponse = OtherResponse(
    responseCode = ResponseCode.ServerError,
    stacktrace = Some(stackTrace(exception)),
    forRequestId = Some(forRequestId)
  )

  /**
   * Renders the full printStackTrace output, causes included, into a String through an in-memory
   * writer.
   */
  def stackTrace (e: Throwable): String = {
    val stringWriter = new StringWriter
    val writer = new PrintWriter (stringWriter)
    e.printStackTrace (writer)
    stringWriter.toString
  }
}

/**
 * The members are plain Int constants rather than Enumeration Values, so they compare directly
 * with responseCode.
 */
object ResponseCode extends Enumeration {
  val Ok = 200
  val ClientError = 400
  val ConnectorNotAvailable = 401
  val RequestNotSupportedByConnector = 402
  val ServerError = 500
  val QueueSizeExceeded = 503
  val SqlRequestTimeout = 504
  val DeserializationFailure = 505
}
