/*
 * An Akka actor that routes requests arriving from an SSL client actor by kind, to a SQL executor,
 * an HTTP client or a log-directory size check, and sends each reply back to that SSL client. On
 * start it also touches a monitor file. The companion object builds the client-info string passed
 * with the credentials and reads the connector version from the JVM class path.
 */
package atm.connector

import java.io.File
import java.net._

import akka.actor._
import akka.pattern._
import akka.util.Timeout
import atm.connector.comm._
import org.slf4j.LoggerFactory
import scala.collection.JavaConversions._
import scala.concurrent.duration._
import scala.util.{Try, Failure, Success}
import scala.language.postfixOps

sealed abstract class ConnectorCommands
case object ConnectorConnect extends ConnectorCommands
case object UpdateMonitorFile extends ConnectorCommands

class Connector(config: ConnectorConfig, properties: Properties, queries: java.util.Properties, logFileHelper: LogFileHelper = new LogFileHelper())
    extends Actor with SSLClientActorFactory with SqlExecutorFactory with HttpClientFactory {

  val log = LoggerFactory.getLogger(getClass)
  log.debug("creating connector")

  val dbConnector = new DbConnector(config.dbConnectionString, config.dbUser, config.dbPassword)
  val credentials = new Credentials(config.connectorUsername, config.connectorPassword, config.connectorType, Connector.getClientInfo(queries))
  val connectionContext = new SSLConnectionContext(config.connectorHost, config.connectorPort, ConnectorConfig.unapply(config), credentials,
    config.keyStoreFileName, config.keyStorePassword, config.privateKeyPassword, Connector.getConnectorVersion, 120)
  val sslClient = createSSLClientActor(connectionContext, self)
  val httpClient = createHttpClient(properties)
  /**
   * Falls back to 1200 seconds when the config leaves the SQL timeout unset; the same value is
   * handed to the executor and used for the ask timeout below.
   */
  val sqlExecutionTimeoutSeconds = config.sqlExecutionTimeoutSeconds.getOrElse(1200)
  val sqlExecutor = createSqlExecutor(queries, dbConnector, config.isSqlQueryLogEnabled, sqlExecutionTimeoutSeconds)

  override def preStart() {
    // Queues the update as a message to itself, so the monitor file is touched once the actor
    // starts processing messages.
    self ! UpdateMonitorFile
  }

  def receive = {
    case ConnectorConnect => {
      log.debug("received ConnectorConnect, telling SSLClientConnect to connect")
      sslClient ! SSLClientConnect
    }

    case request: OtherRequest if request.requestType == RequestType.Sql => {
      log.debug(s"received sql request [id=${request.id}], telling sqlExecutors")
      // The ask waits 5 seconds longer than the executor's own execution timeout, e.g. 1205 s with
      // the default of 1200.
      implicit val timeout = Timeout((sqlExecutionTimeoutSeconds + 5) seconds)
      implicit val ec = context.dispatcher
      // Akka's pipeTo forwards the executor's reply to sslClient, or a Status.Failure if the ask
      // fails; the failure is also logged here.
      pipe(sqlExecutor ? request) pipeTo sslClient onFailure {
        case ex: Throwable => log.error(s"Failed to get a response for sql request [$request]", ex)
      }
    }

    case request: OtherRequest if request.requestType == RequestType.LogDirectorySize => {
      // Runs synchronously on the actor's thread, and any exception from the size lookup is turned
      // into a ServerError response for the same request id.
      Try(logFileHelper.getLogdirectorySize) match {
        case Success(size) => sslClient ! LogDirectorySizeResponse(request.id, size)
        case Failure(t) => sslClient ! ErrorResponse(ResponseCode.ServerError, request.id, t)
      }
    }

    case request: HttpRequest => {
      log.debug(s"received http request [id=${request.id}], telling http client")
      // The extra 5 seconds apply only when the property is missing; e.g. a configured 30 s gives
      // 30000 ms plus the connection timeout.
      val timeoutMillis = (properties.getHttpRequestExecutionTimeoutSeconds.getOrElse(HttpClient.DefaultTimeoutSeconds + 5) * 1000) + HttpClient.ConnectionTimeoutMillis
      implicit val timeout = Timeout(timeoutMillis milliseconds)
      implicit val ec = context.dispatcher
      pipe(httpClient ? request) pipeTo sslClient onFailure {
        case ex: Throwable => log.error(s"Failed to get a response for http request [$request]", ex)
      }
    }

    case UpdateMonitorFile => updateMonitorFile()

    // Unmatched messages, including requests of other types, are logged and dropped with no reply.
    case msg: Any => log.error(s"uncaught message ${msg.getClass()}, ${msg.toString()}, sender: ${sender()}")
  }

  override def postStop() {
    log.debug("Stopped %s".format(this))
  }

  private def updateMonitorFile() {
    // Only the file's timestamp is changed; it is created empty if missing and never written to.
    val monitorFile = new File(SupervisorConsts.MonitorFile)
    if (!monitorFile.exists()) {
      monitorFile.createNewFile()
    }
    monitorFile.setLastModified(System.currentTimeMillis())
    log.debug("updated monitorFile: {}", monitorFile.getAbsolutePath())
  }
}

object Connector {

  /**
   * Produces "[name:address,name:address,]", keeping the trailing comma.
   */
  private def getInterfaceAddresses(interface: NetworkInterface): String = {
    val sb = new StringBuilder
    sb append "["
    interface.getInetAddresses().foreach {
      inetAddress => sb.append(inetAddress.getHostName()).append(":").append(inetAddress.getHostAddress).append(",")
    }
    sb append "]" toString
  }

  /**
   * Being lazy, the interfaces are listed once per JVM, and newlines are replaced so the result
   * stays on one line.
   */
  lazy val getAllNetworkInterfaces: String = {
    val sb = new StringBuilder
    NetworkInterface.getNetworkInterfaces.foreach { netint =>
      sb.append(netint.getDisplayName).append(getInterfaceAddresses(netint)).append(",")
    }
    sb.toString().replaceAll("\n", ";")
  }

  def getClientInfo(queries: java.util.Properties) = {
    // A missing "version" property is formatted as the text "null".
    Some("queries.version=%s, localIp=%s, host=%s, allNetworkInterfaces=%s" format (queries.getProperty("version"), getLocalIP, getLocalHost, getAllNetworkInterfaces))
  }

  def getLocalIP = InetAddress.getLocalHost.getHostAddress

  def getLocalHost = InetAddress.getLocalHost.getHostName

  /**
   * The reluctant group captures the text between "connector-" and the first ".jar", e.g.
   * "lib/connector-1.2.jar" gives "1.2"; with no match the whole class path is reported.
   */
  private val ConnectorVersion = """.*connector-(.*?)\.jar.*""".r
  def getConnectorVersion = System.getProperty("java.class.path") match {
    case ConnectorVersion(version) => version
    case unknown => "unknown version; cp=" + unknown
  }
}
