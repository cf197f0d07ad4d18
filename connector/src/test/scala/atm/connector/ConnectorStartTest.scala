/*
 * Checks how connector settings are read and how start-up fails. A map holding every mandatory key
 * is rendered as properties text and parsed through Properties, and each test removes or overrides
 * one key to reach one rule: refusal messages, empty optional values, booleans, the JDBC URL and
 * the key store password fallback. startFailure runs StandaloneConnector.serviceMain on a settings
 * file name and captures the logged failure with a Logback ListAppender on that class's logger. It
 * then returns the exception attached to that log event.
 */
package atm.connector

import java.io.ByteArrayInputStream

import ch.qos.logback.classic.{Logger => LogbackLogger}
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import org.junit.Assert._
import org.junit.Test
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._

class ConnectorStartTest {

  /**
   * The smallest complete settings set; every test derives its input from it, so a new mandatory
   * key must be added here or every parse fails.
   */
  val mandatory = Map(
    "db_host" -> "dbhost", "db_schema" -> "cinema", "db_user" -> "sa", "db_password" -> "pw",
    "connector_server_host" -> "localhost", "connector_server_port" -> "9443", "connector_username" -> "cinema1",
    "connector_password" -> "secret", "connector_type" -> "VISTA_HEADOFFICE",
    "key_store_file_name" -> "client-certs.jks", "private_key_password" -> "keypass")

  def properties(entries: Map[String, String]) = {
    // Keys of a Map are unique, so the line order produced by iterating the map does not matter.
    val text = entries.map { case (k, v) => s"$k=$v" }.mkString("\n")
    new Properties(new ByteArrayInputStream(text.getBytes), "test.properties")
  }

  def startFailure(propertiesFile: String): Throwable = {
    val appender = new ListAppender[ILoggingEvent]
    appender.start()
    // The appender is attached before serviceMain runs so the failure event is recorded; the cast
    // holds only while Logback is the SLF4J binding.
    LoggerFactory.getLogger(classOf[StandaloneConnector]).asInstanceOf[LogbackLogger].addAppender(appender)
    val connector = new StandaloneConnector
    // A failed start must return 1. The actor system is shut down in finally so its threads end
    // even when that assertion fails.
    try assertEquals(1, connector.serviceMain(Array(propertiesFile)))
    finally connector.system.shutdown()
    // If the failure message was never logged, get throws NoSuchElementException and the test
    // fails there.
    val event = appender.list.find(_.getFormattedMessage.contains("Could not start connector application")).get
    // The throwable proxy hands back the exception object that was logged, so its message can be
    // compared directly.
    event.getThrowableProxy.asInstanceOf[ch.qos.logback.classic.spi.ThrowableProxy].getThrowable
  }

  @Test def startWithMissingSettingsFileLogsTheFileName(): Unit = {
    val cause = startFailure("no-such-connector.properties")
    assertTrue(cause.getMessage, cause.getMessage.contains("[no-such-connector.properties]"))
  }

  @Test def startWithUnknownConnectorTypeFails(): Unit = {
    val cause = startFailure("unknown-type.properties")
    // The message quotes the connector type read from the file, so unknown-type.properties on the
    // test classpath must name VISTA_BOXOFFICE.
    assertEquals("unsupported connector type [VISTA_BOXOFFICE]", cause.getMessage)
  }

  @Test def missingMandatoryKeyOrNonNumericPortIsRefused(): Unit = {
    // Properties.unapply is called directly as a converter: it returns the parsed settings or
    // throws, and intercept captures the throw.
    val missing = intercept(Properties.unapply(properties(mandatory - "db_user")))
    assertEquals("Mandatory property with key=db_user not found in properties!", missing.getMessage)
    val notNumeric = intercept(Properties.unapply(properties(mandatory + ("connector_server_port" -> "94x3"))))
    assertEquals("Cannot parse property connector_server_port=94x3 as integer!", notNumeric.getMessage)
  }

  @Test def emptyOptionalValueCountsAsAbsent(): Unit = {
    // Keys present with an empty value must come out as None, the same as keys left out.
    val config = Properties.unapply(properties(mandatory ++ Map("internal_proxy_host" -> "", "internal_proxy_port" -> "")))
    assertEquals(None, config.internalProxyHost)
    assertEquals(None, config.internalProxyPort)
    assertEquals(Some(3128), properties(mandatory + ("internal_proxy_port" -> "3128")).getInternalProxyPort)
  }

  @Test def onlyTrueIsTrue(): Unit = {
    val p = properties(mandatory ++ Map("a" -> "TRUE", "b" -> "yes", "c" -> ""))
    // "TRUE" counts as true, so the comparison ignores case; "yes", an empty value and the absent
    // key "d" all read as false.
    assertEquals(List(true, false, false, false), List("a", "b", "c", "d").map(p.booleanProperty))
  }

  @Test def dbConnectionStringWithAndWithoutPort(): Unit = {
    // Without db_port the host has no ":port" and nothing follows the last semicolon; with db_port
    // 1433 and additional_params set, the port is added and the extra text is appended verbatim.
    assertEquals("jdbc:sqlserver://dbhost;databaseName=cinema;", properties(mandatory).getDbConnectionString)
    assertEquals("jdbc:sqlserver://dbhost:1433;databaseName=cinema;encrypt=false",
      properties(mandatory ++ Map("db_port" -> "1433", "additional_params" -> "encrypt=false")).getDbConnectionString)
  }

  @Test def keyStorePasswordFallsBackToPrivateKeyPassword(): Unit = {
    assertEquals("keypass", Properties.unapply(properties(mandatory)).keyStorePassword)
    assertEquals("storepass", Properties.unapply(properties(mandatory + ("key_store_password" -> "storepass"))).keyStorePassword)
  }

  @Test def queriesForKnownTypesOnly(): Unit = {
    assertNotNull(ConnectorQueries.forType("VISTA_LOYALTY").getProperty("version"))
    // The lower-case spelling of a known type is refused, so the type lookup is case-sensitive.
    assertEquals("unsupported connector type [vista_headoffice]", intercept(ConnectorQueries.forType("vista_headoffice")).getMessage)
  }

  /**
   * An AssertionError is rethrown so the "no exception" failure is not returned as the intercepted
   * exception; any other throwable is returned.
   */
  def intercept(f: => Any): Throwable = try { f; throw new AssertionError("no exception") } catch { case e: AssertionError => throw e; case e: Throwable => e }
}
