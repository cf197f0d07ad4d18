/*
 * Wraps an SLF4J logger so each message can be prefixed with the current database schema, taken
 * from DBContextHolder when the logger was built with prependSchema true. Every level method
 * passes its text through withSchema before delegating, and SEVERE entries go out at error level
 * carrying a SEVERE marker.
 */
package atm.core.log

import co.prirato.atm.datasources.DBContextHolder
import org.slf4j.MarkerFactory

import scala.annotation.varargs

@SuppressWarnings(Array("org.wartremover.warts.Null"))
class Logger protected[log](
  log: org.slf4j.Logger,
  prependSchema: Boolean) {

  def isTraceEnabled = log.isTraceEnabled()
  @varargs def trace(format: String, args: Object*) = log.trace(withSchema(format), args: _*)

  def info(message: String) = log.info(withSchema(message))
  @varargs def info(format: String, args: Object*) = log.info(withSchema(format), args: _*)

  def isDebugEnabled = log.isDebugEnabled()
  def debug(message: String) = log.debug(withSchema(message))
  def debug(message: String, e: Throwable) = log.debug(withSchema(message), e)
  @varargs def debug(format: String, args: Object*) = log.debug(withSchema(format), args: _*)

  def warn(message: String) = log.warn(withSchema(message))
  def warn(message: String, e: Throwable) = log.warn(withSchema(message), e)
  @varargs def warn(format: String, args: Object*) = log.warn(withSchema(format), args: _*)

  def error(message: String) = log.error(withSchema(message))
  def error(message: String, e: Throwable) = log.error(withSchema(message), e)
  @varargs def error(format: String, args: Object*) = log.error(withSchema(format), args: _*)

  /**
   * Turns SLF4J placeholders into String.format ones, doubling literal % first so it survives
   * formatting: "{} at 5%" with 7 becomes "%s at 5%%" and then "7 at 5%".
   */
  @varargs def severe(format: String, args: Object*): Unit = if (format == null) severe(null) else severe {
    // This allows us to have SLF4J-like formatting in our SEVERE logs
    val message = format.replace("%", "%%").replace("{}", "%s")
    String.format(message, args: _*)
  }
  def severe(message: String): Unit = severe(message, null)
  def severe(message: String, e: Throwable) = {
    val marker = MarkerFactory.getMarker("SEVERE")
    log.error(marker, withSchema(message), e)
  }

  /**
   * Adds "[schema] " only when prefixing is enabled and the holder returns a non-null schema, so
   * s1 and "done" give "[s1] done".
   */
  private def withSchema(message: String) = {
    if (prependSchema) DBContextHolder.getDBInstance match {
      case schema if schema ne null => "[" + schema + "] " + message
      case _ => message
    } else message
  }
}
