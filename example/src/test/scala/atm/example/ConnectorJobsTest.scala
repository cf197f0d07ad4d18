/*
 * End-to-end tests that run the built connector jar as a child process against the shared
 * TestServer in this JVM. They cover login and pings in both directions, a refused password, a
 * server certificate for another host, the log directory size, HTTP relaying to configured
 * services, ending by shutdown request or a second login, and the monitor file. Each test uses its
 * own username, so the server keeps a separate connection handler per test.
 */
package atm.example

import java.io.File
import java.net.InetSocketAddress
import java.util.Date

import akka.pattern.ask
import akka.util.Timeout
import atm.connector.comm._
import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import org.apache.commons.io.IOUtils
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.Await
import scala.io.Source
import scala.concurrent.duration._

class ConnectorJobsTest {
  import ConnectorFixture._

  @Test def logsInAndPingsBothWays(): Unit = withConnector("ping") { connector =>
    // This blocks until the server has a handler for the user, meaning login has finished.
    val handler = server.connectionHandler("ping")
    assertTrue(connector.log, connector.awaitLog("Authentication successful"))
    val hello = server.credentials("ping")
    assertEquals((Some("3.8.0"), "VISTA_HEADOFFICE"), (hello.version, hello.connectorType))
    // TestServer's verify recorded the credentials, so the version, type and client information
    // sent at login can be read back.
    assertTrue(hello.clientInformation.toString, hello.clientInformation.get.startsWith("queries.version=1370, localIp="))
    val response = server.ask("ping", PingRequest()).asInstanceOf[OtherResponse]
    assertEquals((ResponseCode.Ok, None), (response.responseCode, response.stacktrace))

    // the connector's own ping comes after 20 s without a message from the server
    implicit val timeout = Timeout(5.seconds)
    // The handler answers whether a message from the connector arrived after the given date.
    def validate(after: Date) = Await.result(handler ? ValidateLastMessageReceived(after), 5.seconds)
    val afterPingResponse = new Date
    // Straight after the ping response nothing newer has arrived; within 40 seconds the
    // connector's own ping must arrive; a date in the future always fails.
    assertEquals(ValidateFailed, validate(afterPingResponse))
    assertTrue(await(40.seconds)(validate(afterPingResponse) == ValidateSuccess))
    assertEquals(ValidateFailed, validate(new Date(System.currentTimeMillis + 60000)))
  }

  @Test def wrongPasswordIsRefusedAndRetried(): Unit = withConnector("refused", settings = Map("connector_password" -> "wrong")) { connector =>
    // times = 2 waits for at least two refusals, showing that the connector retries after being
    // refused.
    assertTrue(connector.log, connector.awaitLog("Authentication not successful. Expected Ok, but received: [Error]", times = 2, within = 60.seconds))
    assertTrue(server.server.getConnectionHandler("refused", ConnectorType.VistaHeadoffice).isFailure)
    // the refused attempts' sockets are closed: none stays half closed (CLOSE_WAIT) towards the server
    def halfClosed = Seq("/proc/net/tcp", "/proc/net/tcp6").flatMap(file => Source.fromFile(file).getLines.drop(1).toList)
      .map(_.trim.split("\\s+")).count(fields => fields(2).endsWith(":%04X".format(server.sslPort)) && fields(3) == "08")
    assertTrue(await(5.seconds)(halfClosed == 0))
  }

  @Test def serverWhoseCertificateNamesAnotherHostIsRefused(): Unit =
    withConnector("otherhost", settings = Map("connector_server_host" -> "127.0.0.2")) { connector =>
      assertTrue(connector.log, connector.awaitLog("No subject alternative names matching IP address 127.0.0.2"))
      assertFalse(server.credentials.contains("otherhost"))
    }

  @Test def reportsTheSizeOfItsLogDirectory(): Unit = withConnector("logsize") { connector =>
    server.connectionHandler("logsize")
    val response = server.ask("logsize", LogDirectorySizeRequest()).asInstanceOf[OtherResponse]
    val files = new File(connector.dir, "logs").listFiles
    assertTrue(files.nonEmpty)
    // The reported size must equal the sum of the file lengths in the process's logs folder.
    assertEquals(Some(files.map(_.length).sum), response.logDirectorySize)
  }

  @Test def relaysHttpRequestsToConfiguredServices(): Unit = {
    // Port 0 lets the system choose a free port, read back through getAddress.
    val http = HttpServer.create(new InetSocketAddress("localhost", 0), 0)
    http.createContext("/echo", new HttpHandler {
      def handle(exchange: HttpExchange): Unit = {
        val body = IOUtils.toString(exchange.getRequestBody, "UTF-8")
        exchange.getResponseHeaders.add("X-Method", exchange.getRequestMethod)
        exchange.getResponseHeaders.add("X-Token", exchange.getRequestHeaders.getFirst("X-Token"))
        val reply = s"got [$body]".getBytes("UTF-8")
        exchange.sendResponseHeaders(201, reply.length)
        exchange.getResponseBody.write(reply)
        exchange.close()
      }
    })
    http.start()
    // A service is switched on by httpservice_<name>_enabled and pointed somewhere by
    // httpservice_<name>_url. NoUrl is enabled without a URL, and Other is not configured at all.
    try withConnector("http", settings = Map("httpservice_Echo_enabled" -> "true", "httpservice_Echo_url" -> s"http://localhost:${http.getAddress.getPort}/echo",
      "httpservice_NoUrl_enabled" -> "true")) { _ =>
      server.connectionHandler("http")
      // The method is sent in lower case and arrives as POST. The echo handler's 201 comes back
      // with the status line Created.
      val echo = server.ask("http", HttpRequest("Echo", "post", Map("X-Token" -> "t1"), Some("hello"))).asInstanceOf[HttpResponse]
      assertEquals((ResponseCode.Ok, Some(201), Some("Created"), Some("got [hello]")), (echo.responseCode, echo.httpStatusCode, echo.statusLine, echo.body))
      // Header names are lower-cased before lookup so the check does not depend on how the relay
      // spells them.
      val headers = echo.headers.map { case (name, value) => name.toLowerCase -> value }
      assertEquals((Some("POST"), Some("t1")), (headers.get("x-method"), headers.get("x-token")))
      assertTrue(echo.elapsedMillis.isDefined)

      val notEnabled = server.ask("http", HttpRequest("Other", "get")).asInstanceOf[HttpResponse]
      assertTrue(notEnabled.toString, ServiceNotEnabledInConnector.matchesMessage(notEnabled.error.get))
      val noUrl = server.ask("http", HttpRequest("NoUrl", "get")).asInstanceOf[HttpResponse]
      assertTrue(noUrl.toString, ServiceUrlNotConfiguredInConnector.matchesMessage(noUrl.error.get))
      // An unknown method, like a disabled or URL-less service, gives ServerError.
      val unknownMethod = server.ask("http", HttpRequest("Echo", "brew")).asInstanceOf[HttpResponse]
      assertEquals(List(ResponseCode.ServerError, ResponseCode.ServerError, ResponseCode.ServerError),
        List(notEnabled.responseCode, noUrl.responseCode, unknownMethod.responseCode))
    } finally http.stop(0)
  }

  @Test def shutdownRequestOrASecondLoginEndsTheConnector(): Unit = {
    withConnector("shutdown") { connector =>
      server.connectionHandler("shutdown")
      // The request is sent without waiting for a response, and the process must then exit with
      // status 0.
      server.server.send(RequestInformation(ShutdownConnectorRequest(), "shutdown", ConnectorType.VistaHeadoffice, _ => ()))
      assertEquals(Some(0), connector.awaitExit())
    }
    withConnector("twice") { first =>
      val firstHandler = server.connectionHandler("twice")
      // A second login with the same username ends the first process with status 0, replaces its
      // handler on the server, and leaves the second process running.
      withConnector("twice") { second =>
        assertEquals(Some(0), first.awaitExit())
        assertTrue(await(30.seconds)(server.connectionHandler("twice") != firstHandler))
        assertTrue(second.process.isAlive)
      }
    }
  }

  @Test def touchesTheMonitorFileAtStartAndOnEachMessage(): Unit = withConnector("monitor") { connector =>
    server.connectionHandler("monitor")
    val monitorFile = new File(connector.dir, "monitor.file")
    assertTrue(monitorFile.exists)
    val hourAgo = System.currentTimeMillis - 3600 * 1000
    // The file is set an hour back. After the ping it must be newer than hourAgo plus 3000
    // seconds, that is, touched within the last ten minutes.
    monitorFile.setLastModified(hourAgo)
    server.ask("monitor", PingRequest())
    assertTrue(await(10.seconds)(monitorFile.lastModified > hourAgo + 3000 * 1000))
  }
}
