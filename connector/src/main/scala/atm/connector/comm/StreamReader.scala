package atm.connector.comm

import java.io.{BufferedReader, Closeable}
import scala.concurrent._
import scala.concurrent.duration._
import org.slf4j.LoggerFactory

case class StreamReader() {

  val log = LoggerFactory.getLogger(this.getClass)

  /**
   * source is what the reader reads from: on a timeout it is closed, so that the read still
   * waiting takes nothing that comes later.
   */
  def readLines(reader: BufferedReader, source: Closeable, timeout: Duration = 3 seconds)(implicit executionContext: ExecutionContext): Option[String] = {
    val readLines = new StringBuilder()

    // read until an empty line or the end of the stream
    val future = Future {
      var line: String = null
      var inputTerminated = false
      while (!inputTerminated) {
        line = reader.readLine()
        if (line != null) readLines.synchronized(readLines.append(line).append('\n'))
        inputTerminated = line == null || line == ""
      }
    }

    try {
      Await.result(future, timeout)
    } catch {
      case ex: TimeoutException =>
        log.warn("Timed out while waiting for lines from connector. Read lines so far: %s".format(readLines.synchronized(readLines.toString())))
        source.close()
    }

    // After a timeout the partial text is returned; None only if nothing was appended yet.
    readLines.synchronized(if (readLines.size == 0) None else Some(readLines.toString()))
  }

}
