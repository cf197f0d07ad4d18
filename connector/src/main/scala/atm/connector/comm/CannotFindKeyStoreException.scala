/*
 * Exception for a keystore file missing from the classpath, raised without a stack trace.
 */
package atm.connector.comm

import scala.util.control.NoStackTrace

case class CannotFindKeyStoreException(path: String) extends RuntimeException(s"Unable to find keystore file, make sure the file is called '$path' and is located in the same directory as your connector.properties file.") with NoStackTrace
