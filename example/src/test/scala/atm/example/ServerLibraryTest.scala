/*
 * Exercises the connector server through the shared fixture server. A raw client sends a hello of
 * key=value lines ended by a blank line and gets "Ok\n", then frames of compressed JSON ended by
 * Receiver.EOFSeq. A hello that is malformed or never finished makes the server close the socket.
 * Other tests start a connector with withConnector and wait for connectionHandler before asking it
 * anything. They cover requests gated by connector version, client-certificate checks, tunnelling
 * through a proxy with Basic credentials, a refused tunnel, and logging in again after the server
 * restarts.
 */
package atm.example

import java.io.{BufferedReader, InputStream, InputStreamReader, OutputStream}
import java.net.{ServerSocket, Socket}
import java.util.Base64

import atm.connector.JsonHelper
import atm.connector.comm._
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}

class ServerLibraryTest {
  import ConnectorFixture._

  /**
   * The reply to the hello is read as exactly three bytes, and the ping response is read one byte
   * at a time until the buffer ends with EOFSeq, so nothing past the frame is consumed. EofCount
   * bytes are then dropped before deserialising; the 10 s socket timeout turns a silent server
   * into a failed test instead of a hang.
   */
  @Test def plainPortAcceptsHelloAndAnswersFramedPing(): Unit = {
    val socket = new Socket("localhost", server.port)
    socket.setSoTimeout(10000)
    try {
      socket.getOutputStream.write("username=raw\npassword=secret\nconnectorType=VISTA_HEADOFFICE\nclientInformation=test\nversion=1.0\r\n\r\n".getBytes)
      val in = socket.getInputStream
      assertEquals("Ok\n", new String(Iterator.continually(in.read.toByte).take(3).toArray))

      val json = JsonHelper(JsonHelper.Compressed)
      val ping = PingRequest()
      socket.getOutputStream.write(json.serialise(ping) ++ Receiver.EOFSeq)
      var buffer = Vector.empty[Byte]
      while (!buffer.endsWith(Receiver.EOFSeq)) buffer :+= in.read.toByte
      assertEquals(PingResponse(ping.id), json.deserialiseResponse(buffer.dropRight(Receiver.EofCount).toArray))
    } finally socket.close()
  }

  @Test def malformedOrUnfinishedHelloClosesTheConnection(): Unit = {
    // Returns the first byte the server sends after the hello, or -1 when it closes the socket
    // without answering.
    def answerTo(hello: String): Int = {
      val socket = new Socket("localhost", server.port)
      socket.setSoTimeout(10000)
      try {
        socket.getOutputStream.write(hello.getBytes)
        socket.getInputStream.read
      } finally socket.close()
    }
    // A single line with no key=value pairs, though properly ended, must still be refused.
    assertEquals(-1, answerTo("hello\r\n\r\n"))
    // a hello without its blank line is cut off after 3 s, so nothing sent later is read as hello
    assertEquals(-1, answerTo("username=raw\npassword=secret\nconnectorType=VISTA_HEADOFFICE\n"))
  }

  /**
   * The request demands connector version 3.8.1 or later, so the server completes the callback
   * with RequestNotSupportedByConnector for the same id instead of forwarding it. The ping that
   * follows shows the connection is still usable afterwards.
   */
  @Test def requestAboveTheConnectorVersionGoesToTheCallback(): Unit = {
    withConnector("version") { _ =>
      server.connectionHandler("version")
      val callback = Promise[Response]()
      val request = PingRequest()
      server.server.send(RequestInformation(request, "version", ConnectorType.VistaHeadoffice, callback.success, minConnectorVersion = Some("3.8.1")))
      assertEquals(RequestNotSupportedByConnector(request.id), Await.result(callback.future, 10.seconds))
      assertEquals(PingResponse("in-version"), server.ask("version", PingRequest("in-version")))
    }
  }

  /**
   * A separate server that verifies client certificates; it is stopped in finally so its ports are
   * released even when the test fails.
   */
  @Test def verifiedClientCertificateIsAccepted(): Unit = {
    val verifying = new TestServer(verifyClient = true)
    try withConnector("verified", verifying.sslPort) { _ =>
      verifying.connectionHandler("verified")
      assertEquals(PingResponse("p1"), verifying.ask("verified", PingRequest("p1")))
    } finally verifying.server.stop()
  }

  /**
   * The fake proxy accepts a single connection, records its request header, answers 200 and then
   * relays bytes both ways to the server's SSL port. The test checks that the CONNECT line names
   * that port and that the credentials arrive as Basic base64 of "proxyuser:proxypass".
   */
  @Test def connectsThroughAnAuthenticatingProxy(): Unit = {
    val proxy = new ServerSocket(0)
    val proxyRequest = Promise[String]()
    new Thread() {
      override def run(): Unit = {
        val client = proxy.accept()
        val reader = new BufferedReader(new InputStreamReader(client.getInputStream))
        // Stops at the blank line that ends the header, or at null if the client closes first.
        val request = Iterator.continually(reader.readLine).takeWhile(line => line != null && line.nonEmpty).mkString("\n")
        proxyRequest.success(request)
        val upstream = new Socket("localhost", server.sslPort)
        client.getOutputStream.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes)
        pipe(client.getInputStream, upstream.getOutputStream)
        pipe(upstream.getInputStream, client.getOutputStream)
      }
    }.start()
    try withConnector("proxied", settings = Map("internal_proxy_host" -> "localhost",
      "internal_proxy_port" -> proxy.getLocalPort.toString, "internal_proxy_user" -> "proxyuser", "internal_proxy_password" -> "proxypass")) { _ =>
      server.connectionHandler("proxied")
      val request = Await.result(proxyRequest.future, 10.seconds)
      assertTrue(request, request.startsWith(s"CONNECT localhost:${server.sslPort} HTTP/1.0"))
      val credentials = Base64.getEncoder.encodeToString("proxyuser:proxypass".getBytes)
      assertTrue(request, request.contains(s"Proxy-Authorization: Basic $credentials"))
      assertEquals(PingResponse("p2"), server.ask("proxied", PingRequest("p2")))
    } finally proxy.close()
  }

  /**
   * The proxy refuses each tunnel with 403. Its 60 s accept timeout bounds the wait for the
   * connector's retry.
   */
  @Test def refusedProxyTunnelIsClosed(): Unit = {
    val proxy = new ServerSocket(0)
    proxy.setSoTimeout(60000)
    // Accepts a single connection, drains its header, answers 403 and returns the reader, so the
    // caller can see whether the connector closes that socket.
    def refuse(): BufferedReader = {
      val client = proxy.accept()
      client.setSoTimeout(10000)
      val reader = new BufferedReader(new InputStreamReader(client.getInputStream))
      Iterator.continually(reader.readLine).takeWhile(line => line != null && line.nonEmpty).foreach(_ => ())
      client.getOutputStream.write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes)
      reader
    }
    try withConnector("refusedproxy", settings = Map("internal_proxy_host" -> "localhost", "internal_proxy_port" -> proxy.getLocalPort.toString)) { _ =>
      refuse()
      // the retry 20 s later, when no garbage collection of the starting connector closes what it forgot
      assertEquals(-1, refuse().read)
    } finally proxy.close()
  }

  /**
   * The second server reuses the first server's plain and SSL ports, so the connector reconnects
   * to the same address. The 150 s wait allows for its reconnect delay.
   */
  @Test def connectorLogsInAgainAfterTheServerComesBack(): Unit = {
    val first = new TestServer()
    withConnector("returning", first.sslPort) { _ =>
      first.connectionHandler("returning")
      first.server.stop()
      val second = new TestServer(first.port, first.sslPort)
      try assertEquals(PingResponse("p3"), { second.connectionHandler("returning", 150.seconds); second.ask("returning", PingRequest("p3")) })
      finally second.server.stop()
    }
  }

  /**
   * Copies one stream into the other on its own thread, flushing each byte. It ends at end of
   * stream, or quietly on any exception, such as a socket closing.
   */
  def pipe(in: InputStream, out: OutputStream): Unit = new Thread() {
    override def run(): Unit = try Iterator.continually(in.read).takeWhile(_ != -1).foreach { b => out.write(b); out.flush() } catch { case _: Exception => }
  }.start()
}
