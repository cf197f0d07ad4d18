/*
 * Writes outgoing messages to an output stream that another actor supplies as a message. Raw bytes
 * are written unchanged, any other object becomes compressed JSON, and each message ends with EOF
 * marker bytes. Until a stream arrives, or whenever a write throws, the requesting actor gets
 * SenderNoConnection instead.
 */
package atm.connector.comm

import java.io.OutputStream
import akka.actor._
import akka.actor.SupervisorStrategy.Escalate
import javax.net.ssl.SSLException
import atm.connector.JsonHelper
import org.slf4j.LoggerFactory

case object SenderNoConnection

class Sender extends Actor {

  val log = LoggerFactory.getLogger(this.getClass)
  val jsonHelper = JsonHelper(JsonHelper.Compressed)

  override val supervisorStrategy =
    AllForOneStrategy() {
      case _: java.io.IOException => Escalate
    }

  var outputStream: Option[OutputStream] = None

  def receive = {
    case os: OutputStream =>
      outputStream = Some(os)
    case b: Byte =>
      sendBytes(Array(b))
    case bs: Array[Byte] =>
      sendBytes(bs)
    // Must stay last: an OutputStream or Array[Byte] is also AnyRef and would otherwise be
    // serialised.
    case data: AnyRef =>
      val bytes = jsonHelper.serialise(data)
      sendBytes(bytes)
  }

  private def sendBytes(bytes: Array[Byte]) {
    try {
      if (outputStream.isEmpty) {
        // Thrown inside the try so that a missing stream ends in the same SenderNoConnection reply
        // as a failed write.
        throw new SSLException("No connection available")
      }
      val out = outputStream.get
      out.write(bytes)
      // terminate the message with the EOF marker bytes
      1.to(Receiver.EofCount).foreach(i => out.write(Receiver.EOF))
      out.flush()
      log.trace("sent {} bytes", bytes.length)
    } catch {
      case e: Throwable =>
        log.warn("Error while sending bytes, notifying sender actor", e)
        sender ! SenderNoConnection
    }
  }

}
