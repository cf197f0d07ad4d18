/*
 * A Receiver reads from a piped stream and forwards each message ended by five Receiver.EOF bytes
 * to the processor as a byte array. Bytes before the terminator are kept across reads. A message
 * that grows past the buffer size is reported to the sender as a ServerError response.
 */
package atm.connector.comm

import java.io.{PipedInputStream, PipedOutputStream}

import akka.actor.{ActorSystem, Props}
import akka.testkit.TestProbe
import org.junit.Assert._
import org.junit.{After, Test}

import scala.concurrent.duration._

class ReceiverTest {
  implicit val system = ActorSystem("receiver-test")
  val processor = TestProbe()
  val sender = TestProbe()
  val out = new PipedOutputStream()

  def receiver(bufferSize: Int) = {
    val receiver = system.actorOf(Props(new Receiver(bufferSize, processor.ref, sender.ref)))
    // The receiver gets its input stream as a message; the pipe buffer of 1024 bytes bounds what
    // write can put in ahead of the reader.
    receiver ! new PipedInputStream(out, 1024)
  }

  /**
   * The pause lets the receiver consume each chunk, so each write becomes a separate read.
   */
  def write(bytes: Seq[Byte]): Unit = { out.write(bytes.toArray); out.flush(); Thread.sleep(300) }

  def eof(n: Int) = Seq.fill(n)(Receiver.EOF)

  def received() = new String(processor.expectMsgType[Array[Byte]](5.seconds))

  @After def shutdown(): Unit = system.shutdown()

  @Test def splitsMessagesOnFiveEofBytesAcrossReads(): Unit = {
    receiver(1024)
    write("AB".getBytes ++ eof(5) ++ "C".getBytes)
    assertEquals("AB", received())
    write("D".getBytes ++ eof(2))
    processor.expectNoMsg(500.millis)
    // Trace: "C" left over plus "D", two EOF bytes, then three more makes five, giving "CD". The
    // next ten EOF bytes enclose nothing and yield no message, and then comes "E".
    write(eof(3) ++ eof(5) ++ eof(5) ++ "E".getBytes ++ eof(5))
    assertEquals("CD", received())
    assertEquals("E", received())
    processor.expectNoMsg(500.millis)
  }

  @Test def messagePastTheBufferSizeIsReportedToTheSender(): Unit = {
    receiver(16)
    // Twenty bytes with no terminator overflow the 16-byte buffer: the sender gets the error and
    // the processor gets nothing.
    write(("0123456789" * 2).getBytes)
    val error = sender.expectMsgType[OtherResponse](5.seconds)
    assertEquals(ResponseCode.ServerError, error.responseCode)
    assertTrue(error.stacktrace.get, error.stacktrace.get.contains("Buffer size exceeded: maxSize=16"))
    processor.expectNoMsg(300.millis)
  }
}
