/*
 * Authenticates a freshly accepted client socket by reading a line-based hello, checking it with
 * an AuthenticationService and writing a one-line reply. The hello is read with a three-second
 * limit and parsed strictly in order: username, password and connectorType are required, while
 * clientInformation and version are optional. A failed verification writes "Error\n" and yields
 * NotAuthenticated. A successful one writes "Ok\n" and yields Authenticated, which carries the
 * same socket onward.
 */
package atm.connector.comm.server

import java.io.{BufferedReader, InputStreamReader}
import java.net.Socket

import atm.connector.AuthenticationException
import atm.connector.comm.server.SocketAuthenticator.{AuthenticationResult, Authenticated, NotAuthenticated}
import atm.connector.comm.{Credentials, StreamReader}
import atm.core.log.LoggingNoSchema

import scala.concurrent.ExecutionContext
import scala.concurrent.duration._
import scala.io.Source

object SocketAuthenticator {

  sealed trait AuthenticationResult
  /**
   * The exhibitor field is filled from the client's username.
   */
  case class Authenticated(socket: Socket, exhibitor: String, connectorType: String, version: Option[String]) extends
    AuthenticationResult

  case object NotAuthenticated extends AuthenticationResult

  val AuthOkBytes = "Ok\n".getBytes
  val AuthErrorBytes = "Error\n".getBytes

}

class SocketAuthenticator(authService: AuthenticationService) extends LoggingNoSchema {

  /**
   * Credentials are read outside the try, so a timeout or malformed hello throws
   * AuthenticationException to the caller before any reply is written; only a failure inside
   * verify gets the Error reply.
   */
  def authenticate(socket: Socket)(implicit ex: ExecutionContext): AuthenticationResult = {
    val credentials = readAuthenticationCredentials(socket)
    val out = socket.getOutputStream
    try {
      authService.verify(credentials)
      log.debug("Notifying client that authentication was successful")
      out.write(SocketAuthenticator.AuthOkBytes)
      out.flush()
      Authenticated(socket, credentials.username, credentials.connectorType, credentials.version)
    } catch {
      case ex: AuthenticationException =>
        log.info("Notifying client that authentication was NOT successful")
        out.write(SocketAuthenticator.AuthErrorBytes)
        out.flush()
        NotAuthenticated
    }
  }

  private def readAuthenticationCredentials(socket: Socket)(implicit ex: ExecutionContext): Credentials = {
    log.debug("reading authentication credentials")
    new StreamReader().readLines(new BufferedReader(new InputStreamReader(socket.getInputStream)), socket, 3.seconds) match {
      case Some(s) =>
        val lines = Source.fromString(s).getLines()

        // Each call consumes the next line, so these calls fix the order the fields must arrive
        // in.
        val username = readValue("username", lines)
        val password = readValue("password", lines)
        val connectorType = readValue("connectorType", lines)
        val clientInformation = readOptionalValue("clientInformation", lines)
        val version = readOptionalValue("version", lines)

        val credentials = new Credentials(username, password, connectorType, clientInformation, version)
        log.info("received authentication credentials from client: {}", credentials)
        credentials
      case None =>
        authenticationError("Expecting client hello with username/password, but didn't receive anything from client")
    }
  }

  private def readValue(key: String, lines: Iterator[String]): String =
    readValue(key, lines.next()).get

  /**
   * An optional field is None when the input ends early or its line is empty.
   */
  private def readOptionalValue(key: String, lines: Iterator[String]): Option[String] =
    if (lines.hasNext) readValue(key, lines.next())
    else None

  // Parses a "key=value" line; an empty line yields None.
  private def readValue(key: String, line: String): Option[String] = {
    // For example, key "version" and line "version=1.2" give Some("1.2"), and "password=" gives
    // Some("").
    if (line != "") {
      if (!line.startsWith(s"$key=")) authenticationError(s"Wrong format for connector hello. expected: $key=..., but received: $line")
      else Some(line.substring(s"$key=".length))
    } else None
  }

  /**
   * The result type is Nothing, so this call can end any branch, such as the None case of the
   * match.
   */
  private def authenticationError(errorText: String): Nothing = {
    log.warn(errorText)
    throw new AuthenticationException(errorText)
  }
}

trait AuthenticationService {
  def verify(credentials: Credentials): Unit
}
