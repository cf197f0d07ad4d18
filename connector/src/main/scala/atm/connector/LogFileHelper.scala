/*
 * Finds the directory of the file that the root logger writes to and measures the total size of
 * that directory on disk. It requires logback as the logging backend, and it requires exactly one
 * rolling-file appender on the root logger. If either condition fails, it throws an exception
 * rather than guessing a location.
 */
package atm.connector

import java.io.File
import ch.qos.logback.classic.{Logger => LogbackLogger}
import ch.qos.logback.core.rolling.RollingFileAppender
import org.slf4j.LoggerFactory
import org.apache.commons.io.FileUtils
import scala.collection.JavaConversions._

class LogFileHelper {
  val log = LoggerFactory.getLogger(getClass)

  def getLogdirectorySize = {
    val logDirectory = getLogdirectory
    log.debug("log directory: " + logDirectory)
    FileUtils.sizeOfDirectory(new File(logDirectory))
  }

  def getLogdirectory = {
    val rootLogger = LoggerFactory.getLogger("ROOT")
    rootLogger match {
      case rootLogbackLogger: LogbackLogger =>
        val logfileName = getLogfileName(rootLogbackLogger)
        log.debug("logfileName="+logfileName)
        new File(logfileName).getParent
      case unknown => throw new Exception("expecting ch.qos.logback.classic.Logger, but got %s (%s)".format(unknown, unknown.getClass))
    }
  }

  private def getLogfileName(logger: LogbackLogger) = {
    // Only appenders attached to the root logger itself are checked; finding zero or two rolling
    // appenders both fail the count check below.
    val appenders = logger.iteratorForAppenders().filter(_.isInstanceOf[RollingFileAppender[_]]).toList
    if (appenders.size != 1) throw new Exception("expected exactly one RollingFileAppender, but found " + appenders.size)
    appenders(0) match {
      case appender: RollingFileAppender[_] => appender.getFile
      case unknown => throw new Exception("expect RollingFileAppender[ILoggingEvent], but found " + unknown)
    }
  }
}
