/*
 * Runs HTTP calls for other actors. A factory trait starts a HttpClient actor on its own
 * dispatcher. For each request, the actor reads the service's enabled flag and url from connector
 * properties by service name. A disabled service or one without a url gets an error reply at once;
 * otherwise the call runs on a pooled Apache client inside a Future, and the outcome goes back to
 * the original sender as an HttpResponse. The pool lives as long as the actor and is shut down in
 * postStop.
 */
package atm.connector.comm

import scala.concurrent.Future
import scala.util.{Try, Failure, Success}
import akka.actor.{Props, ActorRef, Actor}
import org.apache.http.client.methods._
import org.apache.http.{HttpResponse ⇒ ApacheHttpResponse}
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager
import org.apache.http.util.EntityUtils
import org.apache.http.entity.StringEntity
import org.slf4j.LoggerFactory
import org.apache.http.client.config.RequestConfig
import atm.connector.Properties

/**
 * Creates the HTTP client actor that executes HTTP requests.
 */
trait HttpClientFactory {
  // The self-type lets createHttpClient use the Actor's context, so the trait only mixes into
  // actors.
  this: Actor ⇒

  /**
   * Creates the HTTP client. The client runs on a separate dispatcher.
   *
   * @param properties    properties needed to initialise the client
   * @return              the client as an `ActorRef`
   */
  def createHttpClient(properties: Properties): ActorRef = {
    // The child has a fixed name, so one parent can create only one such child while it is alive;
    // Akka rejects a second actor with the same name.
    context.actorOf(
      Props(new HttpClient(properties)).withDispatcher("thread-pool-dispatcher"),
      "HttpClient")
  }
}

/**
 * Receives request details, executes the HTTP request, and sends the result back.
 */
class HttpClient(properties: Properties) extends Actor {

  import HttpClient._

  val connManager = new PoolingHttpClientConnectionManager()
  val connPoolSize = properties.getHttpClientMaxConnectionPoolSize.getOrElse(DefaultMaxConnectionPoolSize)
  connManager.setMaxTotal(connPoolSize)
  // Total and per-route limits are equal, so a single service url can take the whole pool (5
  // connections by default).
  connManager.setDefaultMaxPerRoute(connPoolSize)

  /**
   * The socket timeout is in milliseconds, so the default 60 seconds becomes 60000; the connect
   * timeout is fixed at 20000.
   */
  val reqConf =
    RequestConfig.custom()
      .setConnectTimeout(ConnectionTimeoutMillis)
      .setSocketTimeout(properties.getHttpRequestExecutionTimeoutSeconds.getOrElse(DefaultTimeoutSeconds) * 1000).build()

  val client: org.apache.http.client.HttpClient =
    HttpClientBuilder.create()
      .setConnectionManager(connManager)
      .setDefaultRequestConfig(reqConf)
      .build()

  val log = LoggerFactory.getLogger(getClass)

  /**
   * Releases the pooled connections when the actor stops.
   */
  override def postStop(): Unit = connManager.shutdown()

  def receive = {
    // Cases are tried in order. Each guard reads the properties again, so a property change
    // applies to the next request.
    case request: HttpRequest if !serviceDetails(request.serviceName).enabled ⇒
      val notEnabled: ServiceNotEnabledInConnector =
        ServiceNotEnabledInConnector(request.id, request.serviceName, enabledProperty(request.serviceName))
      log.warn(notEnabled.error)
      sender ! notEnabled.response

    // Reaching this case means the service is enabled but has no url.
    case request: HttpRequest if serviceDetails(request.serviceName).enabled && serviceDetails(request.serviceName).url.isEmpty ⇒
      val noUrl: ServiceUrlNotConfiguredInConnector =
        ServiceUrlNotConfiguredInConnector(request.id, request.serviceName, urlProperty(request.serviceName))
      log.warn(noUrl.error)
      sender ! noUrl.response

    // The guards above leave only enabled services with a url, so the get on the next line has a
    // value.
    case request@HttpRequest(to, _, _, _, _) ⇒
      val url = serviceDetails(to).url.get
      log.debug(s"making a request to=$to with url=$url")
      // bind the current sender now, before the actor moves on to the next message
      val bind = (bs: ActorRef, url: String, req: HttpRequest) ⇒ () ⇒ executeAndRelay(bs, url, req)
      val runnable = bind(sender, url, request)
      // use an explicit execution context in order to create requests in a separate thread pool
      import context.dispatcher
      // The Future's result is dropped; the reply is sent from executeAndRelay, which turns errors
      // into ServerError responses.
      Future {
        runnable()
      }
  }

  private def executeAndRelay(requestor: ActorRef, url: String, req: HttpRequest) {
    val HttpRequest(to, httpMethod, headers, body, requestId) = req
    val start = System.currentTimeMillis()
    // A Failure covers an unknown method, a bad url, a timeout or a connection error; the caller
    // gets ServerError with the stack trace.
    execute(url, httpMethod, body, headers) match {
      case Failure(exception) ⇒
        log.error(s"((EXAMPLECORP)): Request to [$to] failed, check the httpservice_VistaWS_url property in your connector.properties file is configured correctly.", exception)
        requestor ! HttpResponse(ResponseCode.ServerError, Some(requestId), error = Some(ErrorResponse.stackTrace(exception)))
      case Success(response) ⇒
        val elapsedMillis = System.currentTimeMillis() - start
        log.debug(s"request to [$to] finished")
        // Elapsed time is measured before the body is read, so it covers connect plus header
        // receipt. Reading the status or reason can fail on its own and gives None; a failure
        // while reading the body falls to the recover.
        requestor ! Try(HttpResponse(ResponseCode.Ok, Some(requestId),
          httpStatusCode = Try[Int](response.getStatusLine.getStatusCode).toOption,
          statusLine = Try[String](response.getStatusLine.getReasonPhrase).toOption,
          elapsedMillis = Some(elapsedMillis),
          headers = response.getAllHeaders.map { h ⇒ (h.getName, h.getValue)}.toMap,
          body = Option(response.getEntity).map { e ⇒ EntityUtils.toString(e)})).recover {
          case exception ⇒ HttpResponse(ResponseCode.ServerError, Some(requestId), error = Some(ErrorResponse.stackTrace(exception)))
        }.get
    }
  }

  private def execute(url: String, httpMethod: String, body: Option[String], header: Map[String, String]): Try[ApacheHttpResponse] = {

    type Url = String

    type RequestBody = String

    type RequestConstructor = Url ⇒ HttpRequestBase

    // Only entity-enclosing requests such as POST, PUT or PATCH get the body; for GET, DELETE and
    // the rest it is silently dropped.
    def createWithBody(constr: RequestConstructor, requestUrl: Url, requestBody: Option[RequestBody]): HttpUriRequest = {
      val request: HttpRequestBase = constr(requestUrl)
      request match {
        case r: HttpEntityEnclosingRequestBase ⇒
          requestBody.map(b ⇒ r.setEntity(new StringEntity(b, HttpClient.Encoding)))
          r
        case r ⇒ r
      }
    }

    // The method is upper-cased first, so "post" maps to POST; a method missing from
    // requestConstructors, like a malformed url, fails the Try.
    Try {
      val request: HttpUriRequest = createWithBody(requestConstructors(httpMethod.toUpperCase), url, body)
      // setHeader replaces any header of the same name that is already set.
      header.keys.foreach { name ⇒ request.setHeader(name, header(name))}
      client.execute(request)
    }
  }

  /**
   * Keys are upper-case to match the upper-cased method in execute.
   */
  val requestConstructors = Map[String, String ⇒ HttpRequestBase](
    "GET" → (new HttpGet(_)),
    "POST" → (new HttpPost(_)),
    "PUT" → (new HttpPut(_)),
    "DELETE" → (new HttpDelete(_)),
    "HEAD" → (new HttpHead(_)),
    "PATCH" → (new HttpPatch(_)),
    "TRACE" → (new HttpTrace(_)))

  case class ServiceDetails(enabled: Boolean, url: Option[String])

  /**
   * For name Foo this reads httpservice_Foo_enabled and httpservice_Foo_url.
   */
  private def serviceDetails(name: String) = ServiceDetails(
    properties.booleanProperty(enabledProperty(name)),
    properties.optionalProperty(urlProperty(name)))

  def enabledProperty(name: String) = s"httpservice_${name}_enabled"

  def urlProperty(name: String) = s"httpservice_${name}_url"
}

object HttpClient {
  val ConnectionTimeoutMillis      = 1000 * 20
  val DefaultTimeoutSeconds        = 60
  val DefaultMaxConnectionPoolSize = 5
  val Encoding                     = "UTF-8"
}
