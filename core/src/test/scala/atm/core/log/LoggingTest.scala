/*
 * Checks that Logging puts the current DBContextHolder db instance in brackets before each
 * message, and that LoggingNoSchema never does. It also checks that severe formats its arguments
 * like SLF4J and logs at ERROR level with a SEVERE marker.
 */
package atm.core.log

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.{Level, Logger => LogbackLogger}
import ch.qos.logback.core.read.ListAppender
import co.prirato.atm.datasources.DBContextHolder
import org.junit.Assert._
import org.junit.{After, Test}

class WithSchema extends Logging
class WithoutSchema extends LoggingNoSchema

class LoggingTest {

  /**
   * A ListAppender is attached to the class's logger before the block runs, so every event the
   * block logs is returned.
   */
  def events(clazz: Class[_])(logSomething: => Unit): List[ILoggingEvent] = {
    val appender = new ListAppender[ILoggingEvent]
    appender.start()
    org.slf4j.LoggerFactory.getLogger(clazz).asInstanceOf[LogbackLogger].addAppender(appender)
    logSomething
    import scala.collection.JavaConversions._
    appender.list.toList
  }

  /**
   * Clears the db instance a test set, so it cannot leak into the next test.
   */
  @After def clear(): Unit = DBContextHolder.clearDbInstance()

  @Test def prefixesTheCurrentDbInstance(): Unit = {
    val logging = new WithSchema
    val messages = events(classOf[WithSchema]) {
      DBContextHolder.setDbInstance("cinema1")
      logging.log.info("message")
      // Once the instance is cleared, the same logger writes the message without a prefix.
      DBContextHolder.clearDbInstance()
      logging.log.info("message")
    }.map(_.getFormattedMessage)
    assertEquals(List("[cinema1] message", "message"), messages)
  }

  @Test def loggingNoSchemaNeverPrefixes(): Unit = {
    DBContextHolder.setDbInstance("cinema1")
    assertEquals(List("message"), events(classOf[WithoutSchema])(new WithoutSchema().log.warn("message")).map(_.getFormattedMessage))
  }

  @Test def severeFormatsLikeSlf4jAtErrorLevelWithMarker(): Unit = {
    val event = events(classOf[WithoutSchema])(new WithoutSchema().log.severe("{} at 5%", "disk")).head
    // "{}" is replaced by the argument, while "%" stays literal, as in SLF4J formatting.
    assertEquals(("disk at 5%", Level.ERROR, "SEVERE"), (event.getFormattedMessage, event.getLevel, event.getMarker.getName))
  }
}
