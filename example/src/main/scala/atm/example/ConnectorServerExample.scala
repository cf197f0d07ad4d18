/*
 * A console connector server. It starts an actor system, a message-handler router built from
 * configuration, and an authentication service that accepts one username and password. A Server
 * listens on a plain and an SSL port. Each non-blank line from standard input is parsed by request
 * and sent to the logged-in connector. Responses are printed with describe, both by the
 * per-request callback and by MessageHandler. When standard input ends, the server and the actor
 * system are stopped.
 */
package atm.example

import akka.actor.{Actor, ActorSystem, Props}
import akka.routing.FromConfig
import atm.connector.{AuthenticationException, ConnectorQueryKey}
import atm.connector.comm._
import atm.connector.comm.server.{AuthenticationService, Server}
import atm.core.log.Logging
import co.prirato.atm.datasources.DBContextHolder

import scala.io.Source
import scala.util.{Failure, Success, Try}

/**
 * A connector server on the console: accepts the connector that logs in with the given username,
 * password and connector type, sends it the requests typed on standard input and prints what comes
 * back.
 */
object ConnectorServerExample {

  val Usage = "commands: sql <query key> [name=value ...] | http <service> <method> [body] | logsize | ping | shutdown"

  def main(args: Array[String]): Unit = {
    // Exactly seven arguments are required; any other count throws MatchError before anything
    // starts.
    val Array(port, sslPort, certificate, privateKey, username, password, connectorType) = args
    val system = ActorSystem("connector-server")
    // FromConfig needs a deployment entry for /messageHandler in the actor system's configuration,
    // or creating the actor fails.
    val messageHandler = system.actorOf(FromConfig.props(Props[MessageHandler]), "messageHandler")
    val authService = new AuthenticationService {
      def verify(credentials: Credentials): Unit =
        // Only username and password are checked; the connector type the client sends is not
        // compared here.
        if (credentials.username != username || credentials.password != password)
          throw new AuthenticationException(s"unknown user or wrong password for [${credentials.username}]")
    }
    val server = new Server(system, messageHandler, authService, port.toInt, sslPort.toInt, certificate, privateKey)(system.dispatcher)

    println(Usage)
    for (line <- Source.stdin.getLines(); if line.trim.nonEmpty) {
      // Try keeps a bad line, such as an invalid query key or a failing send, from ending the
      // loop; its message is printed and reading continues.
      Try(request(line.trim.split("\\s+").toList) match {
        case Some((request, minConnectorVersion)) =>
          val callback = (response: Response) => println("callback: " + describe(response))
          // Only sql requests carry a minimum connector version, taken from the parsed query key;
          // other commands pass None.
          server.send(RequestInformation(request, username, connectorType, callback, minConnectorVersion = minConnectorVersion))
          s"sent request ${request.id}"
        case None => Usage
      }) match {
        case Success(message) => println(message)
        case Failure(e) => println(e.getMessage)
      }
    }
    server.stop()
    system.shutdown()
  }

  /**
   * Example: "sql movie-count a=1 b x=p=q" gives params a -> 1 and x -> p=q; "b" has no "=" and is
   * dropped. Unknown words or wrong arity, such as "ping now", give None, which prints the usage.
   */
  def request(words: List[String]): Option[(Request, Option[String])] = words match {
    case "sql" :: key :: params =>
      val queryKey = ConnectorQueryKey(key)
      val queryParams = params.map(_.split("=", 2)).collect { case Array(name, value) => name -> value }.toMap
      // SqlRequest receives the raw key, settings included, while the version is read from the
      // parsed key.
      Some((SqlRequest(key, Some(queryParams)), Some(queryKey.minConnectorVersion.version)))
    case "http" :: service :: method :: body =>
      // Body words are joined with single spaces, so runs of whitespace collapse.
      Some((HttpRequest(service, method, body = if (body.isEmpty) None else Some(body.mkString(" "))), None))
    case "logsize" :: Nil => Some((LogDirectorySizeRequest(), None))
    case "ping" :: Nil => Some((PingRequest(), None))
    case "shutdown" :: Nil => Some((ShutdownConnectorRequest(), None))
    case _ => None
  }

  /**
   * The header line shows the code and request id. The first present of stacktrace, log directory
   * size and column labels picks the detail. For example, labels ["count"], rows [[2]] and 5 ms
   * print "... elapsed: 5 ms, 1 rows", then "count", then "2".
   */
  def describe(response: Response): String = {
    val head = s"code=${response.responseCode} request=${response.forRequestId.getOrElse("-")}"
    response match {
      case r: OtherResponse =>
        r.stacktrace.map(trace => s"$head error: ${trace.split("\n")(0)}")
          .orElse(r.logDirectorySize.map(size => s"$head log directory size: $size bytes"))
          .orElse(r.columnLabels.map { labels =>
            val rows = r.rows.getOrElse(Array.empty[Array[Any]])
            (s"$head elapsed: ${r.executionTimeMillis.getOrElse(0)} ms, ${rows.length} rows" +: (labels.toSeq +: rows.toSeq.map(_.toSeq)).map(_.mkString(" | ")))
              .mkString("\n")
          })
          .getOrElse(head)
      case r: HttpResponse =>
        // An HTTP error shows only its first line; otherwise status, headers and body follow, with
        // missing values shown as "-", empty or 0.
        r.error.map(error => s"$head error: ${error.split("\n")(0)}").getOrElse(
          s"$head status: ${r.httpStatusCode.getOrElse("-")} ${r.statusLine.getOrElse("")}, elapsed: ${r.elapsedMillis.getOrElse(0)} ms\n" +
            r.headers.map { case (name, value) => s"$name: $value" }.mkString("\n") + "\n\n" + r.body.getOrElse(""))
    }
  }
}

/**
 * Prints each response that reaches the server; logs it with the connector's username as the db
 * instance.
 */
class MessageHandler extends Actor with Logging {
  def receive = {
    case ResponseInformation(response, dbName) =>
      // The db name is set so Logging prefixes the log line with it, and it is cleared in finally
      // so it does not stay for the next message.
      DBContextHolder.setDbInstance(dbName)
      try {
        log.info(s"response for request ${response.forRequestId.getOrElse("-")}: code ${response.responseCode}")
        println(ConnectorServerExample.describe(response))
      } finally DBContextHolder.clearDbInstance()
  }
}
