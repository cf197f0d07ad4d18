/*
 * Keeps one authenticated TLS connection to the connector server inside an Akka actor, optionally
 * tunnelled through an HTTP proxy with CONNECT. createConnection builds the socket, performs the
 * handshake, sends a credentials block and waits for an Ok line. It then starts a Sender and a
 * Receiver child and hands them the socket's output and input streams. Incoming byte messages are
 * decoded and either routed to the connector actor or answered directly, while responses from the
 * connector go out through the Sender. A 20-second receive timeout drives pings and a liveness
 * check that rebuilds the connection when the server has been silent too long.
 */
package atm.connector.comm

import akka.actor._
import akka.pattern.gracefulStop
import atm.connector._
import org.apache.commons.codec.binary.Base64
import org.apache.http.ssl.SSLContextBuilder
import org.slf4j.LoggerFactory
import sun.net.www.protocol.http.HttpURLConnection

import java.io.{BufferedReader, IOException, InputStreamReader}
import java.net.Socket
import java.security.UnrecoverableKeyException
import java.util.Date
import javax.net.ssl._
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}
import scala.language.postfixOps
import scala.util.Try

object SSLClient {
  /**
   * Loads the keystore as a root classpath resource and uses the same file both for the client key
   * and for the trusted certificates. The key store password unlocks the file, and the private key
   * password unlocks the key inside it.
   */
  def createDefaultSSLSocketFactory(connectionContext: SSLConnectionContext): SSLSocketFactory = {
    val keyStoreUrl = getClass.getResource("/" + connectionContext.keyStoreFileName)
    // A missing resource yields null here, which becomes a dedicated exception that
    // createConnection's generic branch logs.
    if (keyStoreUrl == null)
      throw new CannotFindKeyStoreException(connectionContext.keyStoreFileName)

    val sslContext =
      SSLContextBuilder.create
        .loadKeyMaterial(keyStoreUrl, connectionContext.keyStorePass.toCharArray, connectionContext.privateKeyPass.toCharArray)
        .loadTrustMaterial(keyStoreUrl, connectionContext.keyStorePass.toCharArray)
        .build()

    sslContext.getSocketFactory
  }
}

/**
 * createFactory and streamReader can be replaced, for example in tests. bufferSize defaults to 8 *
 * 1024 * 1024 = 8388608 bytes and is handed to each Receiver.
 */
class SSLClient(
                 connectionContext: SSLConnectionContext,
                 connector: ActorRef,
                 createFactory: SSLConnectionContext => SSLSocketFactory = SSLClient.createDefaultSSLSocketFactory,
                 streamReader: StreamReader = new StreamReader(),
                 val bufferSize: Int = 8 * 1024 * 1024) extends Actor {

  implicit val system: ActorSystem = context.system
  import system.dispatcher
  val log = LoggerFactory.getLogger(getClass)
  val systemHelper = new SystemHelper
  val jsonHelper = JsonHelper(JsonHelper.Compressed)
  var socket: Option[SSLSocket] = None
  var receiver: Option[ActorRef] = None
  var sslSender: Option[ActorRef] = None

  /**
   * Starts at construction time, so the first liveness window is measured from actor creation;
   * only resetReceiveTimeout moves it.
   */
  var lastMessageReceivedFromServer: Option[Date] = Option(new Date)

  log.debug("created SSLClient")
  // Akka sends ReceiveTimeout after 20 seconds without any message to this actor, which triggers
  // the periodic ping and liveness check below.
  context.setReceiveTimeout(20 seconds)

  def resetReceiveTimeout(): Unit = {
    lastMessageReceivedFromServer = Option(new Date)
  }

  override def receive: Receive = {
    case SSLClientConnect =>
      createConnection()

    case response: Response =>
      try {
        // Reconnects lazily before sending. Exceptions are logged so that one bad response does
        // not fail the actor.
        if (!isSocketConnected) createConnection()
        log.debug("Sending a response back to the server")
        sslSender.map(_ ! response)
      } catch {
        case e: Throwable =>
          log.error("Error while working on response: " + response, e)
      }

    case message: Array[Byte] =>
      def deserialiseResponse(bytes: Array[Byte]): Try[OtherResponse] = {
        Try(jsonHelper.deserialiseResponse(bytes))
      }

      def deserialiseRequest(bytes: Array[Byte]): Try[OtherRequest] = {
        Try(jsonHelper.deserialiseRequest(bytes))
      }

      def deserialiseHttpRequest(bytes: Array[Byte]): Try[HttpRequest] = {
        Try(jsonHelper.deserialiseHttpRequest(bytes))
      }

      def handleOtherRequest(request: OtherRequest): Unit = request.requestType match {
        case RequestType.Ping =>
          // Pings are answered here with the same id and never reach the connector.
          sslSender.map(_ ! PingResponse(request.id))
        case RequestType.ShutdownConnector =>
          log.info("received a shutdown command, will shut down now")
          systemHelper.exit(0)
        case _ =>
          log.info("message is a request, notifying request processor now")
          connector ! request
      }

      try {
        log.debug("Received message")
        // Any frame, even one that later fails to decode, counts as proof that the server is alive
        // and refreshes the liveness clock.
        resetReceiveTimeout()
        connector ! UpdateMonitorFile
        // Decoders are tried in order and the first Success wins; if all three fail, the error
        // that recover logs is the HTTP request decoder's. A decoded value matched by none of the
        // cases raises MatchError inside map, which Try turns into a Failure that recover logs
        // too.
        deserialiseResponse(message) orElse deserialiseRequest(message) orElse deserialiseHttpRequest(message) map {
          case r: OtherResponse => log.debug("Received a ping response")
          case r: OtherRequest => handleOtherRequest(r)
          case r: HttpRequest => connector ! r
        } recover {
          case e: Throwable => log.error("Unable to deserialise message!", e)
        }
      } catch {
        case e: Throwable =>
          log.error("error while working on a message of " + message.size + " bytes", e)
      }

    case ReceiveTimeout =>
      try {
        log.debug("trying to send ping to connector-server")
        if (!isSocketConnected) createConnection()
        if (sslSender.isDefined) {
          sslSender.get ! PingRequest()
        }
        val receiveTimeoutMillis = connectionContext.receiveTimeoutSeconds * 1000
        // Example with the default of 300 seconds: if the last frame arrived at time T, the first
        // tick after T + 300000 ms forces a reconnect. Any frame arriving in between, such as a
        // ping reply, moves T forward.
        if (lastMessageReceivedFromServer.get.getTime + receiveTimeoutMillis < System.currentTimeMillis()) {
          log.info("receive timeout is over, connection seems to be down. shutting down now, will automatically try to reconnect")
          // Resetting the clock first gives the new attempt a full window, so a failed reconnect
          // is not followed by another forced reset on every tick.
          resetReceiveTimeout()
          resetConnection
        }
      } catch {
        case e: Throwable =>
          log.error("error in ReceiveTimeout", e)
      }

    case SenderNoConnection =>
      resetConnection

    case ReceiverStopped =>
      try {
        log.warn("connection broken - restarting SSLClient")
        // Each child gets 2 seconds to stop, with the wait capped at 3 seconds. These waits block
        // this actor, so no other message is handled until both return or time out.
        receiver.map(r => Await.result(gracefulStop(r, 2 seconds), 3 seconds))
        sslSender.map(r => Await.result(gracefulStop(r, 2 seconds), 3 seconds))
        closeSocket()
        createConnection()
      } catch {
        case e: Throwable => log.error("error in ReceiverStopped", e)
      }

    case d => log.error("uncaught message " + d.getClass + ", " + d.toString + ", sender: " + sender())
  }

  /**
   * Tears down unconditionally and then rebuilds, unlike createConnection, which closes first only
   * when the socket reports connected.
   */
  private def resetConnection = {
    closeConnection()
    createConnection()
  }

  private def closeConnection(): Unit = {
    log.info("closing connection")
    stopReceiver()
    // The Sender is stopped without waiting, while stopReceiver waits for the Receiver.
    sslSender.foreach(context.stop)
    closeSocket()
  }

  /**
   * Failures while stopping are logged and swallowed, so closeConnection still goes on to close
   * the socket.
   */
  private def stopReceiver(): Unit = {
    receiver map {
      r =>
        try {
          log.info("stopping receiver")
          Await.result(gracefulStop(r, 2 seconds), 3 seconds)
        } catch {
          case e: Throwable => log.error("could not stop receiver", e)
        }
    }
  }

  /**
   * Akka stops the child Sender and Receiver along with this actor, so only the socket is closed
   * here.
   */
  override def postStop() {
    closeSocket()
    log.info("Stopped " + this)
  }

  /**
   * False both when no socket is stored and when the stored one is not connected.
   */
  private def isSocketConnected: Boolean =
    this.socket.map(_.isConnected).getOrElse(false)

  /**
   * Handshake, authentication and confirmation all finish before the child actors start, and
   * this.socket is assigned last. Any earlier exception therefore leaves isSocketConnected false,
   * and the finally block treats the attempt as failed.
   */
  private def createConnection(): Unit = {
    log.debug("Creating connection")
    if (isSocketConnected) {
      log.info("Closing existing connection")
      closeConnection()
    }

    // Holds this attempt's socket so the finally block can close it even though this.socket was
    // never set.
    var createdSocket: Option[SSLSocket] = None
    try {
      log.info("Trying to create socket factory")
      val factory = createFactory(connectionContext)
      log.info("Trying to create connection")
      val socket = createSSLSocket(factory)
      createdSocket = Some(socket)
      log.debug("Starting handshake")
      socket.startHandshake()
      log.debug("Handshake complete")

      sendAuthentication(socket)
      awaitConfirmation(socket)

      val sslSenderRef = context.actorOf(Props(new Sender))
      val receiverRef = context.actorOf(Props(new Receiver(bufferSize, self, sslSenderRef)))
      receiver = Some(receiverRef)
      sslSender = Some(sslSenderRef)

      // The Receiver gets the input stream and the Sender the output stream, each as its first
      // message.
      receiver.get ! socket.getInputStream
      sslSender.get ! socket.getOutputStream
      this.socket = Some(socket)

      resetReceiveTimeout()

      log.info("Connection established with server: {}", socket.getInetAddress)
    } catch {
      // ConnectException, SSLProtocolException and UnknownHostException are all IOExceptions. They
      // must stay above the IOException case, or their specific hints would never be logged.
      case na: java.security.NoSuchAlgorithmException =>
        log.error("Failed to create socket", na)
        log.error("((ACMECO)): Unable to load algorithm to check integrity of keystore, try reinstalling the connector.")
      case inv: java.security.InvalidAlgorithmParameterException =>
        log.error("Failed to create socket", inv)
        log.error("((ACMECO)): Unable to load keystore, check the keystore file is in the same directory as your connector,properites file and is called 'client-certs.jks'. Also make sure the private_key_password property in your connector.properties file is set correctly.")
      case ce: java.security.cert.CertificateException =>
        log.error("Failed to create socket", ce)
        log.error("((ACMECO)): Unable to load one of the certificates.")
      case c: java.net.ConnectException =>
        log.error("Failed to create socket", c)
        log.error("((ACMECO)): Check the connector_server_host and connector_server_port properties in your connector.properties file is set correctly. Also check that your private_key_password property is set correctly.")
      case s: javax.net.ssl.SSLProtocolException =>
        log.error("Failed to create socket", s)
        log.error("((ACMECO)): Check the connector_server_host and connector_server_port properties in your connector.properties file are set correctly.")
      case u: java.net.UnknownHostException =>
        log.error("Failed to create socket", u)
        log.error("((ACMECO)): Check the connector_server_host and connector_server_port properties in your connector.properties file are set correctly.")
      case i: java.io.IOException =>
        log.error("Failed to create socket", i)
        // Only a cause whose class is exactly UnrecoverableKeyException gets the password hint;
        // subclasses and other causes get the generic keystore message.
        if (i.getCause != null && i.getCause.getClass == classOf[UnrecoverableKeyException])
          log.error("((ACMECO)): Check the private_key_password property in your connector.properties file is set correctly.")
        else
          log.error("((ACMECO)): Ran into an IO exception, this may be because the keystore file couldn't be read.")
      // Anything else, including CannotFindKeyStoreException, is logged here without a hint.
      case ex: Throwable =>
        log.error("Failed to create socket", ex)
    } finally {
      // This runs on every failure path. It announces CannotConnectToServer, closes the socket of
      // this attempt and clears the receiver and socket state.
      if (!isSocketConnected) {
        log.error("Cannot connect to SSL server, will retry again shortly")
        system.eventStream.publish(CannotConnectToServer())

        createdSocket.foreach(_.close())
        closeConnection()
      }
    }
  }

  /**
   * Opens the TCP connection directly or, when a proxy host and port are set, layers TLS over an
   * already tunnelled socket. There, autoClose true means closing the TLS socket also closes the
   * tunnel. The server host is passed in both cases, so the TLS layer sees the server's name
   * rather than the proxy's.
   */
  private def createSSLSocket(factory: SSLSocketFactory): SSLSocket = {
    val proxyConfig = connectionContext.proxyConfig
    val socket: SSLSocket =
      if (proxyConfig.isInternalProxyConfigured) {
        factory.createSocket(
          createProxyTunnel,
          connectionContext.serverHost,
          connectionContext.serverPort,
          true
        ).asInstanceOf[SSLSocket]
      } else {
        log.debug("creating direct connection without proxy")
        factory.createSocket(
          connectionContext.serverHost,
          connectionContext.serverPort
        ).asInstanceOf[SSLSocket]
      }
    socket.setKeepAlive(true)
    // the server certificate must name the connector server host
    val sslParameters = socket.getSSLParameters
    sslParameters.setEndpointIdentificationAlgorithm("HTTPS")
    socket.setSSLParameters(sslParameters)
    socket
  }

  /**
   * Called only when isInternalProxyConfigured is true, which guarantees that the host and port
   * Options hold values for the .get calls.
   */
  private def createProxyTunnel: Socket = {
    val proxyConfig = connectionContext.proxyConfig
    log.debug("connecting to internal proxy: {}:{}", proxyConfig.internalProxyHost.get, proxyConfig.internalProxyPort.get)
    val proxyTunnelSocket = new Socket(proxyConfig.internalProxyHost.get, proxyConfig.internalProxyPort.get)
    try sendProxyCommands(
      proxyTunnelSocket,
      connectionContext.serverHost,
      connectionContext.serverPort,
      proxyConfig.internalProxyUsername,
      proxyConfig.internalProxyPassword
    ) catch {
      // The tunnel socket is closed on any failure and the exception is rethrown, so
      // createConnection's catch still classifies it.
      case e: Throwable =>
        proxyTunnelSocket.close()
        throw e
    }
    proxyTunnelSocket
  }

  var createProxySocket: (String, Int) => Socket = (host, port) => new Socket(host, port)

  /**
   * Example: host srv, port 443 and no credentials give a CONNECT srv:443 HTTP/1.0 line, then a
   * User-Agent line, then the empty line that ends the request.
   */
  private def getProxyCommands(host: String, port: Int, proxyUser: Option[String] = None, proxyPass: Option[String] = None): Array[Byte] = {
    val proxyCommands =
      "CONNECT " + host + ":" + port + " HTTP/1.0\n" +
        proxyAuth(proxyUser, proxyPass) +
        "User-Agent: " + HttpURLConnection.userAgent + "\r\n\r\n"
    try
      proxyCommands.getBytes("ASCII7")
    catch {
      // If the JVM does not know the charset name, the text is encoded as UTF-8 instead.
      case ignored: java.io.UnsupportedEncodingException =>
        proxyCommands.getBytes("UTF-8") // Fall back to UTF-8
    }
  }

  /**
   * A header is added only when both user and password are present. Example: user a and password b
   * give a:b, Base64 YTpi, so the line reads Proxy-Authorization: Basic YTpi.
   */
  private def proxyAuth(proxyUser: Option[String] = None, proxyPass: Option[String] = None): String = {
    (proxyUser, proxyPass) match {
      case (Some(user), Some(pass)) =>
        val proxyCredentials: String = user + ":" + pass
        val encoded = Base64.encodeBase64String(proxyCredentials.getBytes("UTF-8"))
        "Proxy-Authorization: Basic " + encoded + "\n"
      case _ => ""
    }
  }

  private def sendProxyCommands(tunnel: Socket, host: String, port: Int, proxyUser: Option[String] = None, proxyPass: Option[String] = None): Unit = {
    log.debug("connecting to {}:{} via socket=" + tunnel.getInetAddress, host, port)
    val proxyCommands = getProxyCommands(host, port, proxyUser, proxyPass)
    val out = tunnel.getOutputStream
    out.write(proxyCommands)
    out.flush()

    val responseReader = new BufferedReader(new InputStreamReader(tunnel.getInputStream))
    // readLines returning None means no proxy reply was read, and that becomes an IOException.
    streamReader.readLines(responseReader, tunnel) match {
      case Some(proxyResponse) =>
        log.info("proxy response: %s".format(proxyResponse))
        // Case-insensitive substring check: HTTP/1.0 200 Connection established passes, while
        // HTTP/1.1 200 OK fails and raises an IOException quoting the reply.
        if (!proxyResponse.toLowerCase.contains("200 connection established")) {
          throw new IOException("Unable to create tunnel to %s:%s. Proxy returned \"%s\"".format(host, port, proxyResponse))
        } else {
          log.info("created ssl tunnel through proxy successfully")
        }
      case None =>
        throw new IOException("Unable to tunnel to %s:%s".format(host, port))
    }
  }

  /**
   * Sends newline-separated key=value lines ending in a blank line. The password goes on the wire
   * but not into the debug log, and an absent clientInformation is sent as an empty value.
   * getBytes uses the platform default charset.
   */
  private def sendAuthentication(socket: Socket): Unit = {
    val creds = connectionContext.credentials
    log.debug("Sending authentication credentials: username=%s, connectorType=%s, clientInformation=%s"
      .format(creds.username, creds.connectorType, creds.clientInformation))
    val msg =
      "username=" + creds.username +
        "\npassword=" + creds.password +
        "\nconnectorType=" + creds.connectorType +
        "\nclientInformation=" + creds.clientInformation.getOrElse("") +
        "\nversion=" + connectionContext.connectorVersion +
        "\r\n\r\n"

    val out = socket.getOutputStream
    out.write(msg.getBytes)
    out.flush()
    log.debug("Authentication credentials sent, awaiting response...")
  }

  /**
   * Reads one line on a dispatcher thread and waits up to 30 seconds for it. Only the exact line
   * Ok passes. Null (stream ended), any other text or the timeout each raise
   * AuthenticationException, which createConnection logs before cleaning up.
   */
  private def awaitConfirmation(socket: Socket): Unit = {
    val authenticationResult: Future[String] = Future {
      new BufferedReader(new InputStreamReader(socket.getInputStream)).readLine
    }

    import scala.concurrent.TimeoutException
    try {
      val response = Await.result(authenticationResult, 30 seconds)
      if (response == null || response != "Ok")
        throw new AuthenticationException("((ACMECO)): Authentication not successful. Expected Ok, but received: [" + response + "]. Check the connector_username and connector_password properties in your connector properties are set correctly.")
      else
        log.info("Authentication successful")
    } catch {
      case te: TimeoutException =>
        throw new AuthenticationException("((ACMECO)): Expecting confirmation for authentication from server, but received nothing within timeout", te)
    }
  }

  /**
   * Closes the input stream before the socket and then forgets it, so isSocketConnected reports
   * false afterwards.
   */
  private def closeSocket(): Unit = {
    this.socket.map(_.getInputStream.close())
    this.socket.map(_.close())
    this.socket = None
  }

}
