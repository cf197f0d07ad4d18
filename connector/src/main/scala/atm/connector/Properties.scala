/*
 * Loads a key-value property file into a java.util.Properties subclass and exposes typed getters
 * for database, connector server, key store, internal proxy and timeout settings. The stream is
 * read and closed during construction, and any load failure becomes a ConnectorException that
 * names the file path. Mandatory getters throw when a key is absent, optional getters return None
 * for absent or empty values, and integer getters throw on text that does not parse. The companion
 * unapply collects the settings into a ConnectorConfig, whose own unapply picks out the four proxy
 * values as a ProxyConfig.
 */
package atm.connector

import java.io.{FileInputStream, InputStream}

import atm.connector.comm.ProxyConfig
import org.slf4j.LoggerFactory

object PropertyNames{
  val DbHost = "db_host"
  val DbPort = "db_port"
  val DbSchema = "db_schema"
  val DbUser = "db_user"
  val DbPassword = "db_password"
  val QueryLogEnabled = "query_log_enabled"

  val SqlExecutionTimeoutSeconds = "sql_execution_timeout_seconds"
  val HttpRequestExecutionTimeoutSeconds = "http_request_execution_timeout_seconds"

  val HttpClientMaxConnectionPoolSize = "http_client_max_connection_pool_size"

  val AdditionalParams = "additional_params"

  val ConnectorServerHost = "connector_server_host"
  val ConnectorServerPort = "connector_server_port"
  val ConnectorUsername = "connector_username"
  val ConnectorPassword = "connector_password"
  val ConnectorType = "connector_type"

  val InternalProxyHost = "internal_proxy_host"
  val InternalProxyPort = "internal_proxy_port"
  val InternalProxyUser = "internal_proxy_user"
  val InternalProxyPass = "internal_proxy_password"

  val KeyStoreFileName = "key_store_file_name"
  val KeyStorePassword = "key_store_password"
  val PrivateKeyPassword = "private_key_password"
}

class Properties(propertyFileInputStream: InputStream, propertyFilePath: String) extends java.util.Properties {

  /**
   * The FileInputStream is opened as an argument before the primary constructor body runs, so a
   * missing file raises FileNotFoundException directly rather than the wrapped ConnectorException
   * below.
   */
  def this(propertyFilePath: String) = this(new FileInputStream(propertyFilePath), propertyFilePath)

  val log = LoggerFactory.getLogger(getClass)

  // Loading happens in the class body, so a constructed instance always holds the parsed file and
  // construction itself is what fails on a bad file.
  try {
    load(propertyFileInputStream)
    log.info(s"Connector properties initialized: found ${super.size()} properties")
  }
  catch {
    case e:Exception => throw new ConnectorException(s"Unable to load connector properties, check the file exists at [$propertyFilePath]", e)
  }
  finally {
    // The stream is closed whether or not loading succeeded, so the caller must not reuse it after
    // construction.
    if (propertyFileInputStream != null) propertyFileInputStream.close()
  }

  def mandatoryProperty(key: String) : String = {
    val property = getProperty(key)
    // An empty value counts as present here, unlike optionalProperty, so "db_user=" yields an
    // empty string rather than an exception.
    if(property==null) throw new ConnectorException(s"Mandatory property with key=$key not found in properties!")
    property
  }

  def mandatoryPropertyAsInt(key: String) : Int = {
    val propertyString = mandatoryProperty(key)
    try{
      Integer.parseInt(propertyString)
    }
    catch{
      // The original NumberFormatException is not attached as the cause, so only the key and raw
      // text reach the message.
      case _:NumberFormatException => throw new ConnectorException(s"Cannot parse property $key=$propertyString as integer!")
    }
  }

  def optionalProperty(key: String) : Option[String] ={
    val property = getProperty(key)
    // Treating an empty string as unset lets a key be left blank in the file to mean not
    // configured.
    if(property==null || property=="") None
    else Some(property)
  }

  def optionalPropertyAsInt(key: String) : Option[Int] = {
    // An absent or blank key gives None, but a present non-numeric value such as "abc" throws
    // instead of falling back to None.
    optionalProperty(key).map( property =>
      try{ Integer.parseInt(property) }
      catch{
        case _:NumberFormatException => throw new ConnectorException(s"Cannot parse property $key=$property as integer!")
      }
    )
  }

  /**
   * Anything other than a case-insensitive "true", including absence or "yes", reads as false.
   */
  def booleanProperty(key: String) : Boolean = optionalProperty(key) match {
    case Some(value) if "true".equalsIgnoreCase(value) => true
    case _ => false
  }

  import PropertyNames._

  def getDbConnectionString : String = {
    val host = mandatoryProperty(DbHost)
    val port = optionalProperty(DbPort) match {
      case Some(p) => ":" + p
      case None => ""
    }
    val schema = mandatoryProperty(DbSchema)
    val additionalParams = optionalProperty(AdditionalParams).getOrElse("")

    s"jdbc:sqlserver://$host$port;databaseName=$schema;$additionalParams"
  }

  def getDbUser = mandatoryProperty(DbUser)
  def getDbPassword = mandatoryProperty(DbPassword)
  def isSqlQueryLogEnabled = booleanProperty(QueryLogEnabled)

  def getConnectorHost = mandatoryProperty(ConnectorServerHost)
  def getConnectorPort = mandatoryPropertyAsInt(ConnectorServerPort)
  def getConnectorUsername= mandatoryProperty(ConnectorUsername)
  def getConnectorPassword = mandatoryProperty(ConnectorPassword)
  def getConnectorType = mandatoryProperty(ConnectorType)

  def getKeyStoreFileName = mandatoryProperty(KeyStoreFileName)
  def getPrivateKeyPassword = mandatoryProperty(PrivateKeyPassword)
  // falls back to the private key password when no key store password is set
  def getKeyStorePassword = optionalProperty(KeyStorePassword).getOrElse(getPrivateKeyPassword)

  def getInternalProxyHost = optionalProperty(InternalProxyHost)
  def getInternalProxyPort = optionalPropertyAsInt(InternalProxyPort)
  def getInternalProxyUser = optionalProperty(InternalProxyUser)
  def getInternalProxyPass = optionalProperty(InternalProxyPass)

  def getSqlExecutionTimeoutSeconds = optionalPropertyAsInt(SqlExecutionTimeoutSeconds)
  def getHttpRequestExecutionTimeoutSeconds = optionalPropertyAsInt(HttpRequestExecutionTimeoutSeconds)

  def getHttpClientMaxConnectionPoolSize = optionalPropertyAsInt(HttpClientMaxConnectionPoolSize)
}

object Properties extends Serializable {

  /**
   * Returns the config itself rather than an Option, and evaluates every mandatory getter eagerly,
   * so it throws on the first missing key; the HTTP connection pool size is not carried over.
   */
  def unapply(p: Properties) =
    new ConnectorConfig(
      p.getDbConnectionString, p.getDbUser, p.getDbPassword, p.isSqlQueryLogEnabled,
      p.getConnectorHost, p.getConnectorPort, p.getConnectorUsername, p.getConnectorPassword, p.getConnectorType,
      p.getKeyStoreFileName, p.getKeyStorePassword, p.getPrivateKeyPassword,
      p.getInternalProxyHost, p.getInternalProxyPort, p.getInternalProxyUser, p.getInternalProxyPass,
      p.getSqlExecutionTimeoutSeconds, p.getHttpRequestExecutionTimeoutSeconds)
}

class ConnectorConfig(
  val dbConnectionString: String, val dbUser: String, val dbPassword: String, val isSqlQueryLogEnabled: Boolean,
  val connectorHost: String, val connectorPort: Int, val connectorUsername: String, val connectorPassword: String, val connectorType: String,
  val keyStoreFileName: String, val keyStorePassword: String, val privateKeyPassword: String,
  val internalProxyHost: Option[String], val internalProxyPort: Option[Int], val internalProxyUser: Option[String], val internalProxyPass: Option[String],
  val sqlExecutionTimeoutSeconds: Option[Int], val httpRequestExecutionTimeoutSeconds: Option[Int]
)

object ConnectorConfig{

  /**
   * Copies only the proxy fields, each of which may be None when its key is unset or blank.
   */
  def unapply(c: ConnectorConfig) =
    new ProxyConfig(c.internalProxyHost, c.internalProxyPort, c.internalProxyUser, c.internalProxyPass)

}
