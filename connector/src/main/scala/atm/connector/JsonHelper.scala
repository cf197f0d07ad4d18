/*
 * Turns any value into JSON bytes and reads bytes back into the request and response types, with
 * optional gzip compression. Each JsonHelper is fixed to one mode when it is built, and serialise
 * and every deserialise method switch on that mode, so both ends of an exchange must use the same
 * mode. GzipHelper does the compression for the Compressed mode by streaming the bytes through a
 * 4096-byte buffer.
 */
package atm.connector

import atm.connector.comm._
import com.codahale.jerkson.Json
import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

object JsonHelper {
  /**
   * Modes are compared by string equality, so any mode string other than these two matches no case
   * and each call throws a MatchError.
   */
  val PlainText = "plainText"
  val Compressed = "compressed"

  def apply() = new JsonHelper()
  def apply(mode: String) = new JsonHelper(mode)
}

class JsonHelper(val mode: String = JsonHelper.PlainText) {
  /**
   * The JSON text is generated first and then gzipped whole, so in Compressed mode the output is
   * binary and no longer readable JSON text.
   */
  def serialise(obj: Any): Array[Byte] = mode match {
    case JsonHelper.PlainText => Json.generate(obj).getBytes
    case JsonHelper.Compressed => GzipHelper.gzip(Json.generate(obj).getBytes)
  }

  def deserialiseRequest(json: String): OtherRequest = deserialiseRequest(json.getBytes)
  def deserialiseRequest(json: Array[Byte]): OtherRequest = mode match {
    case JsonHelper.PlainText => Json.parse[OtherRequest](json)
    case JsonHelper.Compressed => Json.parse[OtherRequest](GzipHelper.ungzip(json))
  }

  def deserialiseHttpRequest(json: String): HttpRequest = deserialiseHttpRequest(json.getBytes)
  def deserialiseHttpRequest(json: Array[Byte]): HttpRequest = mode match {
    case JsonHelper.PlainText => Json.parse[HttpRequest](json)
    case JsonHelper.Compressed => Json.parse[HttpRequest](GzipHelper.ungzip(json))
  }

  def deserialiseResponse(json: String): OtherResponse = deserialiseResponse(json.getBytes)
  def deserialiseResponse(json: Array[Byte]): OtherResponse = mode match {
    case JsonHelper.PlainText => Json.parse[OtherResponse](json)
    case JsonHelper.Compressed => Json.parse[OtherResponse](GzipHelper.ungzip(json))
  }

  def deserialiseHttpResponse(json: String): HttpResponse = deserialiseHttpResponse(json.getBytes)
  def deserialiseHttpResponse(json: Array[Byte]): HttpResponse = mode match {
    case JsonHelper.PlainText => Json.parse[HttpResponse](json)
    case JsonHelper.Compressed => Json.parse[HttpResponse](GzipHelper.ungzip(json))
  }
}

object GzipHelper {
  def gzip(bytes: Array[Byte]): Array[Byte] = {
    val byteIn = new ByteArrayInputStream(bytes)
    val byteOut = new ByteArrayOutputStream
    val gzipOut = new GZIPOutputStream(byteOut)
    val buffer = Array.ofDim[Byte](4096)
    var n = 0
    // The block assigns n and then yields it, so the loop ends when read returns -1 at end of
    // input; an empty array still produces a valid gzip stream with no content.
    while (-1 != {
      n = byteIn.read(buffer)
      n
    }) {
      gzipOut.write(buffer, 0, n)
    }
    // Closing the stream writes the remaining deflate data and the gzip trailer; reading byteOut
    // before this would give a truncated stream that ungzip rejects.
    gzipOut.close()
    byteOut.toByteArray
  }

  def ungzip(bytes: Array[Byte]): Array[Byte] = {
    val byteIn = new ByteArrayInputStream(bytes)
    // Input that is not gzip data fails here with an IOException while the header is read.
    val gzipIn = new GZIPInputStream(byteIn)
    val byteOut = new ByteArrayOutputStream
    val buffer = Array.ofDim[Byte](4096)
    var n = 0
    while (-1 != {
      n = gzipIn.read(buffer)
      n
    }) {
      byteOut.write(buffer, 0, n)
    }
    gzipIn.close()
    byteOut.toByteArray
  }
}
