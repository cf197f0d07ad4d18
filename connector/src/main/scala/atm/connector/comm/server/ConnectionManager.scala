/*
 * Tracks one ConnectionHandler actor per exhibitor and connector type for authenticated sockets.
 * For each socket, handle creates a handler actor and stores it in a two-level concurrent map.
 * Before storing it, handle retires any handler already held for that pair. After stop, handle
 * only logs. Both handle and stop lock the instance, while getConnectionHandler reads the maps
 * without locking.
 */
package atm.connector.comm.server

import akka.actor.{ActorRef, ActorSystem, Props}
import atm.connector.comm._
import atm.connector.comm.server.ConnectionManager._
import atm.connector.comm.server.SocketAuthenticator.Authenticated
import atm.core.log.LoggingNoSchema

import scala.collection.concurrent.TrieMap
import scala.util.{Failure, Success, Try}


/**
 * bufferSize defaults to 8 * 1024 * 1024 = 8,388,608 and is passed unchanged to each
 * ConnectionHandler.
 */
class ConnectionManager(system: ActorSystem,
                        messageHandler: ActorRef,
                        bufferSize: Int = 8 * 1024 * 1024
                       )
  extends LoggingNoSchema {


  /**
   * Map of Exhibitors. Every exhibitor has a map of connectorTypes
   * In turn, each connectorType has an ActorRef to a ConnectionHandler
   */
  val connectionHandlerMap:TrieMap[String,TrieMap[String,ActorRef]] = TrieMap[String,TrieMap[String,ActorRef]]()

  /**
   * Set only by stop and never cleared, so once stopped, every later handle call refuses the
   * connection.
   */
  @volatile var stopped = false


  def handle(socket:Authenticated) = this.synchronized {

    val exhibitorName = socket.exhibitor
    val connectorType = socket.connectorType
    val connVersion = socket.version

    if (! stopped) {
      log.info("Handling authenticated connection: exhibitor=[%s], connectorType=[%s]".format(
        exhibitorName, connectorType))

      // The new actor exists before the old one is retired, so for about a second two handlers run
      // for the same exhibitor and connector type.
      val connectionHandler:ActorRef = system.actorOf(Props(new ConnectionHandler(socket.socket,exhibitorName,
        connectorType, connVersion, bufferSize, messageHandler)))

      // get the connectionHandler-map for this exhibitor
      val exhibitorConnectionHandlers:TrieMap[String,ActorRef] =
        // Creates the inner map on an exhibitor's first connection; inner maps are never removed
        // here.
        connectionHandlerMap.getOrElseUpdate(exhibitorName, TrieMap[String, ActorRef]())

      // handle existing connectionHandler for this connectorType (close old, open new)
      closePreviousConnections(exhibitorConnectionHandlers,connectorType,exhibitorName)

      // The entry is replaced only after the old handler was told to stop, so lookups during the
      // pause still return the old handler.
      exhibitorConnectionHandlers(connectorType) = connectionHandler
    } else {
      log.info("ConnectionManager is stopped, not handling connection: exhibitor=[%s], connectorType=[%s]".format(
        exhibitorName, connectorType))
    }
  }

  private def closePreviousConnections(exhibitorConnectionHandlers:scala.collection.mutable.Map[String, ActorRef],
                               connectorType:String,
                               exhibitorName:String) {
    if (exhibitorConnectionHandlers contains connectorType) {
      // tell old connectionHandler to shut down, wait shortly, then stop it
      log.info("found existing connectionHandler for dbName=%s, connectorType=%s; ".format(
        exhibitorName, connectorType) +
        "Sending shutdown message, then stopping old instance and replacing with new instance")

      exhibitorConnectionHandlers(connectorType) ! ShutdownConnectorCmd
      // Blocks while holding the manager's lock, giving the old handler a second to act on the
      // shutdown command before it is stopped; other handle and stop calls wait meanwhile.
      Thread.sleep(1000)

      exhibitorConnectionHandlers(connectorType) ! ConnectionHandlerStop
    }
  }

  def stop() {
    this.synchronized {
      log.info("Stopping ConnectionManager")
      stopped=true
      // Entries stay in the map, so getConnectionHandler can still return refs to stopped
      // handlers.
      connectionHandlerMap.values.foreach {
        m => m.values.foreach {
          _ ! ConnectionHandlerStop
        }
      }
    }
  }

  /**
   * attempts to return an actorRef of a ConnectionHandler for a given exhibitor and connectorType.
   * @return Success(ActorRef) or Failure(NoConnectionHandlerAvailableException)
   */
  def getConnectionHandler(exhibitor:String, connectorType:String):Try[ActorRef] =
    // A missing exhibitor and a missing connector type fail with distinct subclasses of
    // NoConnectionHandlerAvailableException, so callers can match either or their common parent.
    connectionHandlerMap.get(exhibitor) match {
      case Some(handlers) =>
        handlers.get(connectorType) match {
          case Some(handler) => Success(handler)
          case None =>    Failure(NoConnectionHandlerForConnectorTypeException("No connectionhandler available for " +
            "connectorType=[%s], most likely client not connected".format(connectorType)))
        }
      case None => Failure(NoConnectionHandlerForExhibitorException(("No connectionhandler available for exhibitor=[%s]," +
        " most likely client not connected").format(exhibitor)))
    }
}

object ConnectionManager {
  class NoConnectionHandlerAvailableException(msg:String) extends Exception(msg)

  case class NoConnectionHandlerForExhibitorException(msg:String) extends
    NoConnectionHandlerAvailableException(msg)

  case class NoConnectionHandlerForConnectorTypeException(msg:String) extends
    NoConnectionHandlerAvailableException(msg)
}
