package atm.connector.comm

import java.io.BufferedReader
import scala.concurrent._
import scala.concurrent.duration._
import org.slf4j.LoggerFactory

case class StreamReader() {

  val log = LoggerFactory.getLogger(this.getClass)

  def readLines(reader: BufferedReader, timeout: Duration = 3 seconds)(implicit executionContext: ExecutionContext): Option[String] = {
    val readLines = new StringBuilder()

    // read until an empty line or the end of the stream
    val future = Future {
      var line: String = null
      var inputTerminated = false
      while (!inputTerminated) {
        line = reader.readLine()
        // At end of stream the null line is appended as the text "null".
        readLines.append(line).append('\n')
        inputTerminated = line == null || line == ""
      }
    }

    try {
      Await.result(future, timeout)
    } catch {
      case ex: TimeoutException =>
        log.warn("Timed out while waiting for lines from connector. Read lines so far: %s".format(readLines.toString()))
    }

    // After a timeout the partial text is returned; None only if nothing was appended yet.
    if (readLines.size == 0) None else Some(readLines.toString())
  }

}
