/*
 * Runs as a Windows service that launches a connector executable and watches a monitor file for
 * recent changes. If that file is missing or stale, the service kills the connector and relaunches
 * it. serviceMain kills any leftover instance and starts a fresh one. It then loops on a sleep and
 * checks health every tenth pass. A stop or shutdown request kills the connector and sets a flag
 * that the loop reads before exiting the process.
 */
package atm.connector

import org.boris.winrun4j.Service
import org.slf4j.LoggerFactory

import java.util.concurrent.TimeoutException
import java.io.File

import scala.concurrent._
import ExecutionContext.Implicits.global

object SupervisorConsts {
  val MonitorFile = "monitor.file"
  val MonitorIntervalMs = 6000
}

class Supervisor extends Service {
  val log = LoggerFactory.getLogger(this.getClass)
  var shutdown = false
  /**
   * Set from the first argument before any start or stop, and passed implicitly to the
   * controller's start and stop calls.
   */
  implicit var connectorExecutable = ""

  val connectorController = new ConnectorController
  val systemHelper = new SystemHelper

  override def serviceMain(args: Array[String]): Int = {
    try {
      connectorExecutable = getConnectorExecutable(args)

      // kill any running instance first
      connectorController shutdownConnector

      // startup
      connectorController startupConnector

      // monitor after each 10x MonitorIntervalMs = 1min, check and log
      var i: Int = 0
      while (true) {
        if (shutdown) {
          log.info("exiting")
          systemHelper exit 0
          return 1
        }

        // Checks on the first pass and then every tenth, so 10 × 6000 ms, about one minute apart.
        if (i % 10 == 0) {
          log.info("Supervisor running - checking monitor file")
          ensureConnectorRunning
        }

        Thread.sleep(SupervisorConsts.MonitorIntervalMs)
        i = i + 1
      }
    } catch {
      // Any failure, including a missing argument, is logged and the service returns 1.
      case e: Throwable => log.error("error in supervisor", e)
    }
    return 1
  }

  def ensureConnectorRunning: Unit = {
    if (connectorController isConnectorHealthy)
      log.info("checked monitor file - connector is healthy")
    else {
      log.warn("checked monitor file - connector not healthy, will kill and restart it now")
      connectorController shutdownConnector

      connectorController startupConnector
    }
  }

  override def serviceRequest(control: Int): Int = {
    log.info("received serviceRequest with control=" + control)

    control match {
      case Service.SERVICE_CONTROL_SHUTDOWN | Service.SERVICE_CONTROL_STOP => shutdownNow()
    }
    return 0; // NO_ERROR
  }

  def getConnectorExecutable(args: Array[String]) = {
    if (args.size > 0) args(0) else throw new RuntimeException("name of connector executable (e.g. connector-headoffice.exe) must be provided as first argument")
  }

  private def shutdownNow(): Unit = {
    log.info("received shutdown signal, sending stop to connector process now")
    connectorController shutdownConnector

    log.info("shutting down")
    // The main loop sees this flag on its next pass and then exits the JVM.
    shutdown = true
  }
}

/**
 * Started as a plain program, the service loop runs directly with the command-line arguments.
 */
object Supervisor extends App {
  new Supervisor serviceMain args
}

class SystemHelper {
  def exit(code: Int) = System exit code
}

class ConnectorController {
  val log = LoggerFactory.getLogger(this.getClass)
  val processBuilderHelper: ProcessBuilderHelper = new ProcessBuilderHelper

  def isConnectorHealthy: Boolean = {
    val monitorFile = new File(SupervisorConsts.MonitorFile)
    // Healthy means the file exists and was modified within the last 10 minutes.
    val minLastModifiedTime = System.currentTimeMillis() - 10 * 60 * 1000

    monitorFile.exists() && (monitorFile.lastModified() > minLastModifiedTime)
  }

  def startupConnector(implicit connectorExecutable: String): Unit = {
    processBuilderHelper execute connectorExecutable

    // Waits 7000 ms after launching, without waiting for the process to end.
    Thread sleep (SupervisorConsts.MonitorIntervalMs + 1000)
  }

  def shutdownConnector(implicit connectorExecutable: String): Unit = {
    log.info("shutting down connector {}", connectorExecutable)
    checkIsWindows

    // /F forces termination and /IM matches processes by image name, here the executable name.
    val process = processBuilderHelper execute("taskkill.exe", "/F", "/IM", connectorExecutable)
    // Waits up to 5 seconds for taskkill itself to finish.
    processBuilderHelper awaitTermination(process, 5000)
  }

  def checkIsWindows: Unit = {
    if (System.getProperty("os.name").toLowerCase.startsWith("windows")) return
    throw new RuntimeException("supervisor can only run on on windows, but this operating system is " + System.getProperty("os.name"))
  }
}

class ProcessBuilderHelper {
  val log = LoggerFactory.getLogger(this.getClass)

  def execute(command: String*): Process = {
    import collection.JavaConverters._
    val processBuilder = new ProcessBuilder(command.asJava)
    // The child shares this process's standard streams, so its output appears alongside the
    // supervisor's.
    processBuilder.inheritIO()
    log.info("executing subprocess: " + processBuilder.command().toString)
    processBuilder start
  }

  def awaitTermination(process: Process, timeoutMillis: Long): Unit = {
    log.info("awaiting termination of process; timeoutMillis={}", timeoutMillis)

    val exitCode = runWithTimeout(timeoutMillis) {
      process waitFor
    }
    if (exitCode.isDefined) log.info("process exited with exitCode={}", exitCode.get) else log.warn("no exit code returned!")
  }

  def runWithTimeout[T](timeoutMs: Long)(f: => T): Option[T] = {
    try {
      import scala.concurrent.duration._
      // The wait runs as a Future on the global execution context; on timeout that Future is not
      // cancelled and None is returned.
      Some(Await result(Future(f), timeoutMs millis))
    } catch {
      case _: TimeoutException => None
    }
  }

  /**
   * Same as above, but returns default when the timeout hits.
   */
  def runWithTimeout[T](timeoutMs: Long, default: T)(f: => T): T = {
    runWithTimeout(timeoutMs)(f).getOrElse(default)
  }
}
