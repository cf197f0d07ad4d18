/*
 * Runs the connector's Windows services, Supervisor and StandaloneConnector, as child processes
 * under atm.stubs.ServiceHost. Tests stop them by writing "stop" or "shutdown" lines to the
 * process, then check exit codes and logs.
 */
package atm.example

import java.io.File
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

/** The Windows services under the service host stand-in, with stubs/bin (taskkill.exe, the connector launcher) on the PATH. */
class ServiceHostTest {
  import ConnectorFixture._

  /**
   * Puts the ServiceHost class name before the service class and its arguments, so all of them
   * become ServiceHost's arguments.
   */
  def host[T](username: String, service: String*)(test: ConnectorProcess => T): T =
    withConnector(username, command = "atm.stubs.ServiceHost" +: service)(test)

  /**
   * The supervisor must leave a pid file named after the executable and a monitor.file in the
   * process directory. The trimmed pid resolves to the connector's process, which must be gone
   * once "stop" ends the supervisor with exit code 0.
   */
  @Test def supervisorStartsTheConnectorAndEndsItOnStop(): Unit = {
    host("supervised", "atm.connector.Supervisor", "connector-headoffice.exe") { supervisor =>
      val pidFile = new File(supervisor.dir, "connector-headoffice.exe.pid")
      server.connectionHandler("supervised")
      assertTrue(supervisor.log, pidFile.exists && new File(supervisor.dir, "monitor.file").exists)
      val connector = ProcessHandle.of(new String(Files.readAllBytes(pidFile.toPath)).trim.toLong).get
      assertTrue(supervisor.awaitLog("checked monitor file - connector is healthy"))
      assertTrue(connector.isAlive)

      supervisor.send("stop")
      assertEquals(Some(0), supervisor.awaitExit())
      assertFalse(connector.isAlive)
    }
  }

  /**
   * Without the executable name the supervisor must exit with 1 and log why.
   */
  @Test def supervisorWithoutConnectorNameFails(): Unit = {
    host("nameless", "atm.connector.Supervisor") { supervisor =>
      assertEquals(Some(1), supervisor.awaitExit())
      assertTrue(supervisor.log, supervisor.log.contains("name of connector executable (e.g. connector-headoffice.exe) must be provided as first argument"))
    }
  }

  /**
   * A shutdown request must end the service with exit code 0 and be logged as a serviceRequest.
   */
  @Test def connectorServiceEndsOnStop(): Unit = {
    host("service", "atm.connector.StandaloneConnector") { connector =>
      server.connectionHandler("service")
      connector.send("shutdown")
      assertEquals(Some(0), connector.awaitExit())
      assertTrue(connector.log, connector.log.contains("received serviceRequest with control="))
    }
  }
}
