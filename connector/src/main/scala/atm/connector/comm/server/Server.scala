/*
 * Accepts client connections on a plain port and an SSL port, authenticates each one and passes
 * authenticated sockets to a connection manager that supplies a handler actor per exhibitor and
 * connector type. Both listeners start as soon as the class is constructed, each running its
 * accept loop in its own future. Requests are routed through the manager to the matching handler,
 * and stop closes the listeners before the manager.
 */
package atm.connector.comm.server

import akka.actor.{ActorRef, ActorSystem}
import atm.connector.comm.RequestInformation
import atm.connector.comm.server.SocketAuthenticator.{Authenticated, NotAuthenticated}
import atm.core.log.LoggingNoSchema

import scala.concurrent.{ExecutionContext, Future, blocking}
import scala.util.Try

/**
  * receives connections on a plain and an ssl port,
  * authenticates them and hands authenticated ones to the connection manager
  **/
class Server(system: ActorSystem, messageHandler: ActorRef,
             authService: AuthenticationService,
             port: Int, sslPort: Int,
             certificate: String,
             privateKey: String,
             bufferSize: Int = 8 * 1024 * 1024,
             verifyClient: Boolean = false)(implicit ec: ExecutionContext) extends LoggingNoSchema {

  val manager = new ConnectionManager(system, messageHandler, bufferSize)
  val authenticator = new SocketAuthenticator(authService)

  val plainSocketServer = new SocketServerImpl(port)
  val sslSocketServer = new SslSocketServer(sslPort, certificate, privateKey, verifyClient)

  /**
   * Runs the accept loop inside blocking so the execution context knows the thread is held;
   * clients that fail authentication are logged and their socket closed.
   */
  private def startServer(socketServer: SocketServer): Unit = {
    Future {
      blocking {
        socketServer.start {
          s =>
            val authentication = authenticator.authenticate(s)
            authentication match {
              case authenticated: Authenticated =>
                manager.handle(authenticated)
              case NotAuthenticated =>
                log.warn("client {} did not authenticate successfully, closing connection", s.getInetAddress)
                s.close()
            }
        }
      }
    }
  }

  // These calls must stay after the fields above, because Scala initialises vals in order and the
  // accept loop uses manager and authenticator.
  startServer(plainSocketServer)
  startServer(sslSocketServer)

  def getConnectionHandler(exhibitor: String, connectorType: String): Try[ActorRef] = {
    manager.getConnectionHandler(exhibitor, connectorType)
  }

  /**
   * Throws the Try's failure when no handler is found for the request's dbName and connectorType.
   */
  def send(request: RequestInformation) {
    getConnectionHandler(request.dbName, request.connectorType).get ! request
  }

  def stop() {
    log.info("shutting down SocketServers now")
    plainSocketServer.stop()
    sslSocketServer.stop()
    log.info("SocketServers stopped; stopping connection manager + handlers")
    manager.stop()
    log.info("Connection manager stopped")
  }

}
