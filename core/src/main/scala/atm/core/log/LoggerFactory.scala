/*
 * Builds and caches wrapped loggers keyed by class name and schema-prefix flag, so repeated
 * requests for the same pair return the cached instance.
 */
package atm.core.log

import scala.reflect.{ClassTag, classTag}
import scala.collection.concurrent.TrieMap

object LoggerFactory {

  protected[log] val loggerCache = TrieMap[(String, Boolean), Logger]()

  def getLogger[T: ClassTag]: Logger = getLogger(classTag[T].runtimeClass)

  def getLogger[T: ClassTag](withSchema: Boolean): Logger = getLogger(classTag[T].runtimeClass, withSchema)

  /**
   * Without an explicit flag, loggers prefix the schema.
   */
  def getLogger(clazz: Class[_]): Logger = getLogger(clazz, true)

  def getLogger(clazz: Class[_], withSchema: Boolean): Logger = {
    val name = clazz.getName
    loggerCache.getOrElseUpdate((name, withSchema), createLogger(name, withSchema))
  }

  private def createLogger(name: String, withSchema: Boolean) = {
    new Logger(org.slf4j.LoggerFactory.getLogger(name), withSchema)
  }

}
