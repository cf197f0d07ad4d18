/*
 * An Akka actor that, when sent an InputStream, starts a background thread that reads it in chunks
 * of up to tempBufferSize bytes into a shared byte buffer. After each read, the buffer is split on
 * runs of five EOF bytes, and each non-empty message before a terminator is sent to
 * messageProcessor. Any unterminated tail stays buffered for the next read. Exceeding bufferSize,
 * or any unexpected error, ends the loop with an ErrorResponse to mySender. postStop sets the
 * stopping flag and interrupts the thread, and the parent is sent ReceiverStopped whenever the
 * loop exits.
 */
package atm.connector.comm

import java.io.InputStream
import java.net.SocketException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException

import akka.actor.{Actor, ActorRef}
import atm.connector.BufferOverflowException
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.mutable.ArrayBuffer

object Receiver {

  val EOF: Byte = 0x1A
  val EofCount = 5
  /**
   * A message ends with this exact run of five consecutive EOF bytes, which getPayloads searches
   * for.
   */
  val EOFSeq = Seq.fill(EofCount)(EOF)
}

case object ReceiverStopped

class Receiver(bufferSize: Int, messageProcessor: ActorRef, mySender: ActorRef) extends Actor {

  val log: Logger = LoggerFactory.getLogger(getClass)

  val timeCreated: String = new java.text.SimpleDateFormat("yyyy-MM-dd-HH:mm:ss.SSS").format(new java.util.Date())

  import Receiver._

  val tempBufferSize = 4048
  val buffer = new ArrayBuffer[Byte]()
  /**
   * Written by postStop on the actor's thread and read by the reader thread. Once true, the loop
   * exits and socket or interrupt exceptions are not logged as errors.
   */
  val stopping = new AtomicBoolean(false)

  var thread: Thread = _
  var in: InputStream = _

  class ReceiverThread(sender: ActorRef) extends Thread {

    val temp = new Array[Byte](tempBufferSize)

    override def run(): Unit = {

      try {
        while (!stopping.get()) {
          val readBytes = in.read(temp)
          // End of stream does not end the loop; the thread polls every 500 ms until stopping is
          // set.
          if (readBytes == -1) {
            // other side has closed the connection
            Thread.sleep(500)
          } else {
            // Example: with bufferSize 10000, 9000 bytes buffered and 1500 read, the total of
            // 10500 exceeds the limit. The buffered data is discarded and the exception reaches
            // the generic handler below.
            if (bufferSize < buffer.size + readBytes) {
              val overflow = new BufferOverflowException(
                s"Buffer size exceeded: maxSize=$bufferSize, currentSize=${buffer.size} readBytes=$readBytes for $in")
              buffer.clear()
              throw overflow
            }

            buffer ++= temp.slice(0, readBytes)

            // result() yields the buffer itself, so getPayloads consumes the complete messages
            // from it and leaves the remainder.
            for (msg <- getPayloads(buffer.result())) {
              val payloadSize: Int = msg.length
              if (payloadSize > 0) {
                log.debug("received a message with {} bytes - notifying messageProcessor now", payloadSize)
                messageProcessor ! msg
              }
            }
          }
        }
      } catch {
        case e: SSLException =>
          if (!stopping.get())
            log.error("error while reading inputStream", e)
        case e: SocketException =>
          if (!stopping.get())
            log.error("error while reading inputStream", e)
        case i: InterruptedException =>
          if (!stopping.get())
            log.error("receiver stopping and shouldn't be")
        case e: Throwable =>
          log.error("error while reading inputStream", e)
          // Only this branch reports to mySender; the branches above treat the failure as part of
          // a normal stop.
          mySender ! ErrorResponse(ResponseCode.ServerError, e)
      }
      log.info("receiver thread stopped {}", this)
      // Runs after every exit path, including overflow, so the parent learns that the reader has
      // ended.
      Option(context).map(_.parent ! ReceiverStopped)
    }
  }

  override def receive: Receive = {
    case in: InputStream =>
      this.in = in

      log.info(s"Receiver starting, reading on inputstream ${in} for ${this}")
      val thread = new ReceiverThread(sender())
      this.thread = thread
      thread.start()

    case msg: AnyRef =>
      log.error(s"uncaught message ${msg.getClass}, ${msg.toString}, sender: ${sender()}")
  }

  override def postStop(): Unit = {
    // Set before the interrupt so any exception the interrupt causes is treated as a normal stop.
    stopping.set(true)
    Option(thread).map {t => if (t.isAlive) t.interrupt()}
    log.debug("shutdown complete: {}", this)
  }

  // removes every message terminated by EOFSeq from the buffer, in arrival order
  private def getPayloads(buffer: ArrayBuffer[Byte]): Seq[Array[Byte]] = {
    var index = buffer.indexOfSlice(EOFSeq)
    var messages = Seq.empty[Array[Byte]]

    while (index >= 0) {
      // Example: "AB" followed by EOFSeq and then "C" gives index 2, so "AB" is taken and trimmed.
      // The next search finds the terminator at 0 and trims it, leaving "C". Back-to-back
      // terminators therefore produce no empty messages.
      if(index == 0) {
        buffer.trimStart(EofCount)
      } else if (index > 0) {
        val msg = buffer.slice(0, index)
        buffer.trimStart(index)
        messages :+= msg.toArray
      }
      index = buffer.indexOfSlice(EOFSeq)
    }

    messages
  }

  override def toString(): String =
    f"Receiver[created=${timeCreated}]"

}
