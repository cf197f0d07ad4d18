/*
 * Manages one client socket as an actor. On start it hands the socket's input stream to a child
 * Receiver and its output stream to a child Sender. Outgoing requests go to the Sender only if the
 * client's connector version meets the request's minimum. Incoming byte arrays are decoded, and
 * pings are answered directly. Responses and decoding failures go to messageHandler, tagged with
 * the schema. The actor also records when it last received data for liveness checks, and it stops
 * itself and closes the socket on request or when the Sender reports no connection.
 */
package atm.connector.comm

import java.net.Socket
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

import akka.actor.{Actor, ActorRef, ActorSystem, Props}
import atm.connector.{JsonHelper, Version}
import org.apache.commons.lang3.time.DateUtils
import org.slf4j.LoggerFactory

import scala.util.Try

/**
 * Control messages for the handler: ConnectionHandlerStop ends the handler and closes the socket,
 * while ShutdownConnectorCmd asks the remote connector to shut down.
 */
sealed abstract class ConnectionHandlerCommands
case object ConnectionHandlerStop extends ConnectionHandlerCommands
case object ShutdownConnectorCmd extends ConnectionHandlerCommands

/**
 * The default deadline is five minutes after this instance is built, not after the request is
 * sent.
 */
case class RequestInformation(request: Request, dbName: String, connectorType: String, responseCallback: (Response) => Unit, timeout: Date = new Date(System.currentTimeMillis() + 5 * DateUtils.MILLIS_PER_MINUTE), minConnectorVersion: Option[String] = None)
/**
 * Carries a decoded response, or an error response, to messageHandler together with the schema
 * name of the handler that received it.
 */
case class ResponseInformation(response: Response, dbName: String)
/**
 * The handler replies to the asker with a ValidateResult, succeeding only if data arrived after
 * the given date.
 */
case class ValidateLastMessageReceived(expectLastMessageReceiverAfter: Date)

sealed abstract class ValidateResult
case object ValidateSuccess extends ValidateResult
case object ValidateFailed extends ValidateResult

/**
 * bufferSize is passed to the Receiver, and messageHandler receives every decoded response and
 * every decoding failure.
 */
class ConnectionHandler(socket: Socket, schema: String, connectorType:String, connectorVersion:Option[String], bufferSize: Int, messageHandler: ActorRef) extends Actor {

  case class Init()

  val log = LoggerFactory.getLogger(this.getClass)
  implicit val system: ActorSystem = context.system

  /**
   * Creation timestamp, used in toString so that log lines can tell handlers for the same schema
   * apart.
   */
  val timeCreated = new java.text.SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS").format(new java.util.Date())
  val stopping = new AtomicBoolean(false)
  val jsonHelper = JsonHelper(JsonHelper.Compressed)
  /**
   * The Sender is named after its class's simple name, which the actor system requires to be
   * unique among this actor's children. The Receiver is given both this actor and the Sender.
   */
  val sslSender = context.actorOf(Props(new Sender()), classOf[Sender].getSimpleName)
  val receiver = context.actorOf(Props(new Receiver(bufferSize, self, sslSender)))
  /**
   * None until the first byte array arrives from the Receiver.
   */
  var lastMessageReceived: Option[Date] = None

  override def preStart(): Unit = {
    log trace s"Starting ConnectionHandler, socket: [$socket], schema: [$schema], connectorType: [$connectorType], connectorVersion: [$connectorVersion]"
    // The streams are handed over in preStart, so the children have them before any message is
    // processed.
    receiver.tell(socket.getInputStream, self)
    sslSender.tell(socket.getOutputStream, self)
  }

  /**
   * With no minimum, any connector passes. A minimum with an unknown connector version always
   * fails.
   */
  private def minConnectorVersionSatisfied(minConnectorVersion: Option[String]): Boolean = {
    (connectorVersion, minConnectorVersion) match {
      case (Some(connectorVersion), Some(minConnectorVersion)) => Version(connectorVersion) >= minConnectorVersion
      case (None, Some(_)) => false
      case _ => true
    }
  }

  def receive: Actor.Receive = {
    // A passed request goes to the Sender unchanged, and its answer returns later through
    // messageHandler. The callback is invoked here only when the request is rejected.
    case requestInfo: RequestInformation =>
      if (minConnectorVersionSatisfied(requestInfo.minConnectorVersion)) {
        log debug s"Sending request with id [${requestInfo.request.id}] to client"
        log trace s"Sending request with id [${requestInfo.request.id}] to client, request info: $requestInfo"
        sslSender.tell(requestInfo.request, self)
      } else {
        log warn s"not sending request to client because minimum connector version for this request [${requestInfo.request}] isn't met: ${connectorVersion} < ${requestInfo.minConnectorVersion}  (dbname: $schema)"
        requestInfo.responseCallback(RequestNotSupportedByConnector(requestInfo.request.id))
      }

    // Decoding tries OtherRequest first, then HttpResponse, then OtherResponse, and the first
    // attempt that does not throw wins. So bytes that decode as a request are never tried as a
    // response.
    case bs: Array[Byte] => // received from Receiver
      log trace s"received message from receiver with size=${bs.length}, notifying messageHandler"
      // Set before decoding, so even undecodable bytes count as a received message for
      // ValidateLastMessageReceived.
      lastMessageReceived = Some(new Date)

      def deserialiseRequest: Try[OtherRequest] = {
        Try(jsonHelper.deserialiseRequest(bs))
      }
      def deserialiseOtherResponse: Try[OtherResponse] = {
        Try(jsonHelper.deserialiseResponse(bs))
      }
      def deserialiseHttpResponse: Try[HttpResponse] = {
        Try(jsonHelper.deserialiseHttpResponse(bs))
      }

      (deserialiseRequest orElse deserialiseHttpResponse orElse deserialiseOtherResponse map {
        // Pings are answered here and never forwarded. Any other OtherRequest falls through to the
        // unhandled case.
        case r: OtherRequest if RequestType.Ping == r.requestType => sslSender.tell(PingResponse(r.id), self)
        case r: OtherResponse =>
          log debug s"Received Other response for id [${r.forRequestId}] from client"
          messageHandler.tell(ResponseInformation(r, schema), self)
        case r: HttpResponse =>
          log debug s"Received Http response for id [${r.forRequestId}] from client"
          messageHandler.tell(ResponseInformation(r, schema), self)
        // Reached, for example, by a decoded OtherRequest whose type is not Ping; it is only
        // logged.
        case e =>
          log error s"unhandled message: [$e]"
      }).recover{
        // Both failure branches send an ErrorResponse with DeserializationFailure that carries no
        // request id; they differ only in what is logged.
        case e: java.util.zip.ZipException =>
          log.warn(s"Received corrupted GZIP response. $this")
          messageHandler.tell(ResponseInformation(ErrorResponse(ResponseCode.DeserializationFailure , e), schema), self)
        case e: Throwable =>
          log.warn(s"problem while deserialising response with size=${bs.length} $this", e)
          messageHandler.tell(ResponseInformation(ErrorResponse(ResponseCode.DeserializationFailure , e), schema), self)
      }

    // Since lastMessageReceived is refreshed on every byte array, a caller can use this to check
    // that the client has sent data since a given time.
    case ValidateLastMessageReceived(expectLastMessageReceiverAfter) =>
      lastMessageReceived match {
        // The comparison is strict, so a message stamped exactly at the expected time fails, as
        // does never having received one.
        case Some(lastReceivedDate) if lastReceivedDate.after(expectLastMessageReceiverAfter) => sender() ! ValidateSuccess
        case _ => sender() ! ValidateFailed
      }

    case ConnectionHandlerStop =>
      stopping.set(true)
      log info s"stopping self (which will also stop receiver and sender): ${this}"
      // The stop is asynchronous and also stops the receiver and sender children. The socket is
      // still closed within this same message.
      context stop self
      // Wrapping in Option means a null socket skips the close instead of throwing.
      Option(socket).map{ socket => if (!socket.isClosed) {
        log info s"closing socket for client connection: ${this}"
        socket.close()
      }}

    case ShutdownConnectorCmd =>
      log info s"sending shutdown to connector. ConnectionHandler=$this"
      // The shutdown request is written to the client through the Sender, and this handler keeps
      // running.
      sslSender.tell(ShutdownConnectorRequest(), self)

    case SenderNoConnection =>
      log info s"sender reported that there's no connection available; stopping self now: ${this}"
      // Routed through the mailbox so stopping and socket closing stay in one handler.
      self.tell(ConnectionHandlerStop, self)

  }

  override def postStop(): Unit = {
    log info s"Connection handler terminated ${this}"
  }

  /**
   * Schema, connector type and creation time identify the handler in the log messages above.
   */
  override def toString: String = s"ConnectionHandler[$schema, $connectorType, $timeCreated]"
}
