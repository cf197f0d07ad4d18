/*
 * Declares an unchecked exception hierarchy rooted at ConnectorException, so callers can catch any
 * connector failure at once or a single subclass; each class passes an optional message and cause,
 * both null by default, to RuntimeException.
 */
package atm.connector

class ConnectorException(message: String = null, cause: Throwable = null) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null) }


class ConverterException(message: String = null, cause: Throwable = null) extends ConnectorException(message, cause) {
  def this(message: String) = this(message, null) }


/**
 * These five subclasses add no members, so only their types tell them apart.
 */
class ConnectorCommunicationException(message: String = null, cause: Throwable = null) extends ConnectorException(message, cause)
class BufferOverflowException(message: String = null, cause: Throwable = null) extends ConnectorException(message, cause)
class SerializationException(message: String = null, cause: Throwable = null) extends ConnectorException(message, cause)
class AuthenticationException(message: String = null, cause: Throwable = null) extends ConnectorException(message, cause)
