package atm.example

import java.io.{File, FileOutputStream}
import java.net.ServerSocket
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardCopyOption}
import java.util.concurrent.TimeUnit

import akka.actor.{ActorRef, ActorSystem}
import akka.testkit.TestProbe
import atm.connector.AuthenticationException
import atm.connector.comm._
import atm.connector.comm.server.{AuthenticationService, Server}

import scala.concurrent.duration._

/**
 * The connector as its users start it: the built connector jar in a child JVM, with a settings
 * folder of its own on the classpath and a working directory of its own; or another main class
 * (the service host stand-in) on the same classpath, with stubs/bin on its PATH.
 */
class ConnectorProcess(username: String, serverPort: Int, settings: Map[String, String] = Map.empty,
                       command: Seq[String] = Seq("atm.connector.StandaloneConnector")) {
  val dir = Files.createTempDirectory("connector-").toFile
  val conf = new File(dir, "conf")
  conf.mkdir()
  Files.copy(new File("../connector/conf/client-certs.jks").toPath, new File(conf, "client-certs.jks").toPath, StandardCopyOption.REPLACE_EXISTING)
  val properties = new java.util.Properties()
  (ConnectorFixture.settings(username, serverPort) ++ settings).foreach { case (k, v) => properties.setProperty(k, v) }
  properties.store(new FileOutputStream(new File(conf, "connector.properties")), null)

  val output = new File(dir, "output.txt")
  val builder = new ProcessBuilder(Seq(ConnectorFixture.java, "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
    "-cp", Seq(conf.getPath, ConnectorFixture.stubsJar, ConnectorFixture.connectorJar).mkString(File.pathSeparator)) ++ command: _*)
    .directory(dir).redirectErrorStream(true).redirectOutput(output)
  builder.environment.put("PATH", new File("../stubs/bin").getAbsolutePath + File.pathSeparator + System.getenv("PATH"))
  builder.environment.put("CONNECTOR_CONF", conf.getAbsolutePath)
  val process = builder.start()

  /** A line on standard input: the service host's stop or shutdown request. */
  def send(line: String): Unit = {
    process.getOutputStream.write((line + "\n").getBytes)
    process.getOutputStream.flush()
  }

  def log: String = new String(Files.readAllBytes(output.toPath), UTF_8)

  def awaitLog(text: String, times: Int = 1, within: FiniteDuration = 30.seconds): Boolean =
    ConnectorFixture.await(within)(log.split(java.util.regex.Pattern.quote(text), -1).length > times)

  def awaitExit(within: FiniteDuration = 30.seconds): Option[Int] =
    if (process.waitFor(within.toSeconds, TimeUnit.SECONDS)) Some(process.exitValue) else None

  def stop(): Unit = process.destroyForcibly().waitFor()
}

/**
 * A Server in the test JVM whose message handler is a probe; it accepts any username with the
 * password "secret".
 */
class TestServer(val port: Int = ConnectorFixture.freePort, val sslPort: Int = ConnectorFixture.freePort, verifyClient: Boolean = false)
                (implicit val system: ActorSystem) {
  val handler = TestProbe()
  val credentials = scala.collection.concurrent.TrieMap[String, Credentials]()
  val server = new Server(system, handler.ref, new AuthenticationService {
    def verify(credentials: Credentials): Unit = {
      TestServer.this.credentials(credentials.username) = credentials
      if (credentials.password != "secret") throw new AuthenticationException("wrong password")
    }
  }, port, sslPort, "server-cert.pem", "server-key.pem", verifyClient = verifyClient)(system.dispatcher)
  ConnectorFixture.await(10.seconds)(server.sslSocketServer.serverSocket != null && server.plainSocketServer.serverSocket != null)

  def connectionHandler(username: String, within: FiniteDuration = 30.seconds): ActorRef = {
    ConnectorFixture.await(within)(server.getConnectionHandler(username, ConnectorType.VistaHeadoffice).isSuccess)
    server.getConnectionHandler(username, ConnectorType.VistaHeadoffice).get
  }

  /** Sends the request to the connector logged in as username and returns the response that reaches the handler. */
  def ask(username: String, request: Request, within: FiniteDuration = 30.seconds): Response = {
    server.send(RequestInformation(request, username, ConnectorType.VistaHeadoffice, _ => ()))
    handler.fishForMessage(within) {
      case ResponseInformation(response, `username`) => response.forRequestId == Some(request.id)
      case _ => false
    }.asInstanceOf[ResponseInformation].response
  }
}

object ConnectorFixture {
  val java = new File(System.getProperty("java.home"), "bin/java").getPath
  val connectorJar = new File("../connector/target/connector-3.8.0.jar").getAbsolutePath
  val stubsJar = new File("../stubs/target/atm-stubs-3.8.0.jar").getAbsolutePath

  def settings(username: String, serverPort: Int) = Map(
    "db_host" -> "localhost", "db_schema" -> "connectordb", "db_user" -> "sa", "db_password" -> "sa",
    "connector_server_host" -> "localhost", "connector_server_port" -> serverPort.toString,
    "connector_username" -> username, "connector_password" -> "secret", "connector_type" -> ConnectorType.VistaHeadoffice,
    "key_store_file_name" -> "client-certs.jks", "private_key_password" -> "changeit")

  def freePort: Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  def await(within: FiniteDuration)(condition: => Boolean): Boolean = {
    val deadline = within.fromNow
    while (!condition && deadline.hasTimeLeft()) Thread.sleep(200)
    condition
  }

  /** Runs the test with a connector process (by default logging in to the shared server) and ends the process after it. */
  def withConnector[T](username: String, serverPort: Int = server.sslPort, settings: Map[String, String] = Map.empty,
                       command: Seq[String] = Seq("atm.connector.StandaloneConnector"))(test: ConnectorProcess => T): T = {
    val connector = new ConnectorProcess(username, serverPort, settings, command)
    try test(connector) finally connector.stop()
  }

  implicit lazy val system: ActorSystem = ActorSystem("test-server")
  lazy val server = new TestServer()
}
