/*
 * Starts the connector from a plain main method or as a Windows service, and both paths go through
 * serviceMain. serviceMain loads the properties, creates the Connector actor, sends it
 * ConnectorConnect and then checks a shutdown flag every six seconds. serviceRequest sets that
 * flag from the service control thread, and the loop then stops the actor system and exits the
 * JVM.
 */
package atm.connector

import akka.actor.{ActorRef, ActorSystem, Props}
import org.boris.winrun4j.Service
import org.slf4j.LoggerFactory

/**
 * Entry point running the connector application directly.
 */
object StandaloneConnector extends App {
  new StandaloneConnector().serviceMain(args)
}

/**
 * Windows service wrapper to execute connector application.
 */
class StandaloneConnector extends Service {
  val log = LoggerFactory.getLogger(getClass)

  implicit val system = ActorSystem("connector-system")

  var shutdown = false
  var connector: ActorRef = null

  override def serviceMain(args: Array[String]): Int = {
    try {
      java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC"))

      // The first argument, if there is one, names the properties resource; otherwise
      // connector.properties is read from the classpath.
      val propertiesFile: String = args.toList match {
        case head :: tail => head
        case _            => "connector.properties"
      }

      log.info(s"Reading properties from classpath: [$propertiesFile]")
      val properties = new Properties(ClassLoader.getSystemResourceAsStream(propertiesFile), propertiesFile)
      val config = Properties.unapply(properties)

      val queries = ConnectorQueries.forType(properties.getConnectorType)

      connector = system.actorOf(Props(new Connector(config, properties, queries)), name = classOf[Connector].getSimpleName)
      connector ! ConnectorConnect

      var i = 0
      while (true) {
        if (shutdown) {
          log.info("exiting")
          system.shutdown()

          // Gives the actor system five seconds to stop before System.exit ends the process, so
          // the return that follows is never reached.
          Thread.sleep(5 * 1000)

          System.exit(0)
          return 1
        }

        if (i % 10 == 0) log.info("ConnectorService running ;)")

        Thread.sleep(6 * 1000)
        i += 1
      }
    } catch {
      case e: Throwable ⇒ log.error("((EXAMPLECO)): Could not start connector application", e)
    }

    return 1
  }

  override def serviceRequest(control: Int) = {
    log.info(s"received serviceRequest with control=$control")
    control match {
      case Service.SERVICE_CONTROL_SHUTDOWN ⇒ shutdownNow()
      case Service.SERVICE_CONTROL_STOP      ⇒ shutdownNow()
    }
    0
  }

  private def shutdownNow() {
    log.info("received shutdown signal")
    shutdown = true
    system.shutdown()
  }
}
