// Stand-in for Microsoft SQL Server, for running the connector where no SQL Server is available.
// A JDBC driver for jdbc:sqlserver: URLs that hands each connection to an H2 file database named
// after databaseName, in the working directory, in H2's MSSQLServer mode, with the same user and
// password, so the connector's T-SQL runs unchanged. Registered through META-INF/services.
package atm.stubs

import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, SQLFeatureNotSupportedException}
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean

class SqlServerStandInDriver extends Driver {
  if (SqlServerStandInDriver.registered.compareAndSet(false, true)) DriverManager.registerDriver(this)

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith(SqlServerStandInDriver.UrlPrefix)

  override def connect(url: String, info: Properties): Connection =
    if (!acceptsURL(url)) null
    else new org.h2.Driver().connect(SqlServerStandInDriver.h2Url(url), info)

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array.empty
  override def getMajorVersion: Int = 1
  override def getMinorVersion: Int = 0
  override def jdbcCompliant(): Boolean = false
  override def getParentLogger = throw new SQLFeatureNotSupportedException
}

object SqlServerStandInDriver {
  val UrlPrefix = "jdbc:sqlserver:"
  val registered = new AtomicBoolean(false)
  private val DatabaseName = """(?i).*;databaseName=([^;]+).*""".r

  /** jdbc:sqlserver://host:port;databaseName=cinema;... gives jdbc:h2:./cinema;MODE=MSSQLServer;... (identifiers keep their case and match in any case, as in SQL Server) */
  def h2Url(url: String): String = url match {
    case DatabaseName(database) => s"jdbc:h2:./$database;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
    case _ => throw new java.sql.SQLException(s"no databaseName in $url")
  }
}
