/*
 * Runs the same accept loop as the plain server over TLS, building its server socket with
 * commons-ssl from the certificate and private key strings. With verifyClient set, clients must
 * present a certificate trusted through that same certificate; otherwise every client certificate
 * is accepted. Each accepted socket's handshake and handler run in a future, and stop closes the
 * socket to end the loop.
 */
package atm.connector.comm.server

import java.net.{Socket, SocketException, SocketTimeoutException}

import javax.net.ssl.SSLServerSocket
import org.apache.commons.ssl.{KeyMaterial, SSLServer, TrustMaterial}
import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}

class SslSocketServer(port: Int, certificate: String, privateKey: String, verifyClient: Boolean = false)(implicit ex: ExecutionContext) extends SocketServer {
  val log = LoggerFactory.getLogger(getClass)
  @volatile var serverSocket: SSLServerSocket = _
  @volatile var shutdown = false

  private def makeServer() = {
    val server = new SSLServer
    val password = "".toCharArray()
    val km = new KeyMaterial(certificate, privateKey, password)
    server.setKeyMaterial(km)
    if (verifyClient) {
      val tm = new TrustMaterial(certificate)
      server.addTrustMaterial(tm)
      server.setNeedClientAuth(true);
    } else {
      server.addTrustMaterial(TrustMaterial.TRUST_ALL)
    }
    // Hostname, expiry and CRL checks are switched off for the peer certificates this server
    // checks.
    server.setCheckHostname(false)
    server.setCheckExpiry(false)
    server.setCheckCRL(false)

    server
  }

  def start(handler: Socket ⇒ Unit): Unit = {

    serverSocket = try {
      log.info("Starting ssl server for port {}", port.toString)
      log.info(s"using certificate=$certificate and privateKey=$privateKey")
      val server = makeServer()
      // createServerSocket is typed as a plain ServerSocket, so the cast exposes the SSL API;
      // accepted sockets are cast to SSLSocket the same way.
      val ss = server.createServerSocket(port).asInstanceOf[SSLServerSocket]
      log.info(s"using localport: [${ss.getLocalPort}]")
      ss
    } catch {
      case t: Throwable ⇒
        log.error("could not start server", t)
        throw t
    }
    log.info("Started Server on {}:{}", serverSocket.getInetAddress.getHostAddress, serverSocket.getLocalPort: Any)

    while (!shutdown) try {
      log.info("waiting for incoming connections")
      val clientConnection = serverSocket.accept().asInstanceOf[javax.net.ssl.SSLSocket]
      log.info("connection accepted, starting handler")

      // The handshake runs off the accept thread, so a slow client does not block others; a
      // handshake error reaches onFailure and closes the socket before the handler sees it.
      Future {
        clientConnection.startHandshake()
        handler(clientConnection)
      }.onFailure {
        case ex: Exception ⇒
          log.error("Failed to handle new connection", ex)
          clientConnection.close()
      }

    } catch {
      case ex: SocketException        ⇒ if (!shutdown) log.error("Error in initialisation", ex)
      case ex: SocketTimeoutException ⇒ log.warn("Couln't startup SSLServer", ex)
      case ex: Throwable              ⇒ log.error("Error in initialisation", ex)
    }
  }

  /**
   * The flag is set before closing so the SocketException raised in the blocked accept is not
   * logged as an error.
   */
  def stop(): Unit = {
    shutdown = true
    if (serverSocket == null) {
      log.info("server socket already closed")
    } else if (serverSocket.isClosed) {
      log.info("server socket already closed")
    } else {
      log.info("closing server socket")
      serverSocket.close()
    }
  }
}
