/*
 * Defines a blocking listen-and-accept contract and a plain TCP implementation of it. start binds
 * the port, then loops on accept, handing each socket to the handler in its own future so a slow
 * client does not hold up the next accept. stop, typically called from another thread, sets a
 * volatile flag and closes the socket to end the loop.
 */
package atm.connector.comm.server

import java.net.{ServerSocket, Socket, SocketException, SocketTimeoutException}

import org.slf4j.LoggerFactory

import scala.concurrent.{ExecutionContext, Future}

/**
  * Starts up a server listening on the specified port. The handler is expected to do the work with the socket.
  */
trait SocketServer {
  def start(handler: Socket ⇒ Unit): Unit

  def stop(): Unit
}

class SocketServerImpl(port: Int)(implicit ex: ExecutionContext) extends SocketServer {
  val log = LoggerFactory.getLogger(getClass)
  @volatile var serverSocket: ServerSocket = _
  @volatile var shutdown = false

  def start(handler: Socket ⇒ Unit): Unit = {
    // A bind failure is logged and rethrown, so start ends and the accept loop never runs.
    serverSocket = try {
      log.info("Starting server for port {}", port.toString)
      val ss = new ServerSocket(port)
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
      val clientConnection = serverSocket.accept()
      log.info("connection accepted, starting handler")

      // Only an Exception thrown by the handler closes the client socket here; on success the
      // socket stays open.
      Future(handler(clientConnection)).onFailure {
        case ex: Exception ⇒
          log.error("Failed to handle new connection", ex)
          clientConnection.close()
      }
    } catch {
      // Closing the socket in stop makes accept throw SocketException; it is logged only when no
      // shutdown was requested, and the while condition then ends the loop.
      case ex: SocketException        ⇒ if (!shutdown) log.error("Error in initialisation", ex)
      case ex: SocketTimeoutException ⇒ log.warn("Couln't startup SSLServer", ex)
      case ex: Throwable              ⇒ log.error("Error in initialisation", ex)
    }
  }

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
