// Stand-in for WinRun4J's service launcher and the Windows service manager, so that the
// connector's Windows services (atm.connector.Supervisor, atm.connector.StandaloneConnector) run
// here as they run there. Arguments: the service class, then its arguments. It presents the OS as
// Windows, calls serviceMain and exits with its result; a line "stop" or "shutdown" on standard
// input is the service manager's stop or shutdown request (serviceRequest).
package atm.stubs

import org.boris.winrun4j.Service

import scala.io.Source

object ServiceHost {

  def main(args: Array[String]): Unit = {
    // The JDK picks its process launcher and its socket options from os.name on first use, so one
    // process is started and one socket channel opened before os.name says Windows.
    new ProcessBuilder("true").start().waitFor()
    java.nio.channels.SocketChannel.open().close()
    System.setProperty("os.name", "Windows (service host stand-in)")

    val service = Class.forName(args(0)).newInstance.asInstanceOf[Service]
    val serviceManager = new Thread("service-manager") {
      override def run(): Unit = for (line <- Source.stdin.getLines()) line.trim match {
        case "stop" => service.serviceRequest(Service.SERVICE_CONTROL_STOP)
        case "shutdown" => service.serviceRequest(Service.SERVICE_CONTROL_SHUTDOWN)
        case _ =>
      }
    }
    serviceManager.setDaemon(true)
    serviceManager.start()
    System.exit(service.serviceMain(args.drop(1)))
  }
}
