/*
 * Opens a fresh SQL Server JDBC connection on every call with the stored credentials; closing it
 * is up to the caller.
 */
package atm.connector

import org.slf4j.LoggerFactory
import java.sql.DriverManager
import java.sql.Connection

class DbConnector(val connectionString: String, val user: String, val password: String) {
  val log = LoggerFactory.getLogger(this.getClass)

  def getConnection: Connection = {
    log.info("opening new connection with connectionString=" + connectionString + " user=" + user)
    // Throws here if the driver class is not on the classpath.
    val sqlServerJdbcDriver = Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance
    log.info("sqlServerJdbcDriver in classpath: {}", sqlServerJdbcDriver)
    DriverManager.getConnection(connectionString, user, password)
  }
}
