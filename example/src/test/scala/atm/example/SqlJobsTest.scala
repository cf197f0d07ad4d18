/*
 * Builds connector Properties from the fixture settings for user "sql", with db_schema pointing at
 * target/sqljobs. Each test first resets its tables through plain JDBC, then sends SqlRequest
 * messages to a Connector actor built with a chosen query set. The SSL client is replaced by one
 * shared probe, and each response is awaited there.
 */
package atm.example

import java.io.ByteArrayInputStream
import java.sql.{DriverManager, Timestamp}
import java.util.Date

import akka.actor.{ActorRef, Props}
import akka.testkit.TestProbe
import atm.connector.comm._
import atm.connector.{Connector, ConnectorQueries, Properties}
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

/**
 * SQL requests through the Connector actor, its SqlExecutor and DbConnector, on the stand-in SQL
 * Server; the responses go where the Connector sends them, to its SSL client, here a probe.
 */
class SqlJobsTest {
  import ConnectorFixture._

  val settings = ConnectorFixture.settings("sql", 9443) + ("db_schema" -> "target/sqljobs")
  /**
   * The settings map is written out as key=value lines and parsed back, the same way a properties
   * file would be.
   */
  val properties = new Properties(new ByteArrayInputStream(settings.map { case (k, v) => s"$k=$v" }.mkString("\n").getBytes), "sql test")

  val sslProbe = TestProbe()
  /**
   * Each call makes a new Connector actor with the given queries; the overridden factory returns
   * sslProbe, so no SSL client is started and every response lands on the same probe.
   */
  def connectorWith(queries: _root_.java.util.Properties) = system.actorOf(Props(new Connector(Properties.unapply(properties), properties, queries) {
    override def createSSLClientActor(connectionContext: SSLConnectionContext, connector: ActorRef) = sslProbe.ref
  }))
  val connector = connectorWith(ConnectorQueries.forType("VISTA_HEADOFFICE"))

  def date(text: String) = Timestamp.valueOf(text)

  /**
   * Recreates tblFilm with three rows on every call, so results never depend on earlier tests. The
   * rows are ab1 (2024-01-01 10:00), AB1 (2024-01-04 09:00) and ab2 (2024-01-03 12:00). Any extra
   * statements run after that, on the same connection, which is closed in finally.
   */
  def fill(sql: String*): Unit = {
    val connection = DriverManager.getConnection(properties.getDbConnectionString, "sa", "sa")
    try {
      val statement = connection.createStatement()
      statement.execute("DROP TABLE IF EXISTS tblFilm")
      statement.execute("CREATE TABLE tblFilm (Film_strHOFilmCode VARCHAR(20), Film_strCode VARCHAR(20), Film_dtmModifiedDate DATETIME)")
      statement.execute("INSERT INTO tblFilm VALUES ('ab1', 'c1', '2024-01-01 10:00:00'), ('AB1', 'c2', '2024-01-04 09:00:00'), ('ab2', 'c3', '2024-01-03 12:00:00')")
      sql.foreach(statement.execute)
    } finally connection.close()
  }

  /**
   * Waits up to 20 s for the next OtherResponse on the shared probe. Requests are therefore sent
   * and answered one at a time.
   */
  def run(request: OtherRequest, to: ActorRef = connector): OtherResponse = {
    to ! request
    sslProbe.expectMsgType[OtherResponse](20.seconds)
  }

  /**
   * With batchSize 2 and the latest known date 2024-01-03, ab1 (01-01) is left out. The expected
   * result is ab2 (01-03 12:00) and then AB1 (01-04 09:00), in date order.
   */
  @Test def runsNamedQueriesWithParams(): Unit = {
    fill()
    val count = run(SqlRequest("movie-count"))
    assertEquals(List("count"), count.columnLabels.get.toList)
    assertEquals(List(List(2L)), count.rows.get.map(_.toList.map(_.asInstanceOf[Number].longValue)).toList)
    assertTrue(count.executionTimeMillis.isDefined)

    val stubs = run(SqlRequest("movie-stubs-by-last-modified-date", Some(Map("batchSize" -> "2", "latestKnownMovieModifiedDate" -> "2024-01-03"))))
    assertEquals((ResponseCode.Ok, List("internalPosMovieId", "lastModifiedDate")), (stubs.responseCode, stubs.columnLabels.get.toList))
    assertEquals(List(List("ab2", new Date(date("2024-01-03 12:00:00").getTime)), List("AB1", new Date(date("2024-01-04 09:00:00").getTime))),
      stubs.rows.get.map(_.toList).toList)
    // The date column must arrive as exactly java.util.Date, not a subclass such as Timestamp.
    assertEquals(classOf[Date], stubs.rows.get.head(1).getClass)
  }

  /**
   * The stored code o'1 is inserted with a doubled quote, while the query wraps ${code} in its own
   * quotes. Only if the value o'1 is bound as data does the query find row c4 rather than fail.
   */
  @Test def quotedParamValueIsBoundAsData(): Unit = {
    fill("INSERT INTO tblFilm VALUES ('o''1', 'c4', '2024-01-05 10:00:00')")
    val queries = new _root_.java.util.Properties()
    queries.setProperty("film-by-code", "SELECT Film_strCode FROM tblFilm WHERE Film_strHOFilmCode = '${code}'")
    val response = run(SqlRequest("film-by-code", Some(Map("code" -> "o'1"))), connectorWith(queries))
    assertEquals((ResponseCode.Ok, List(List("c4"))), (response.responseCode, response.rows.get.map(_.toList).toList))
  }

  @Test def pagesTransactionLinesByLineId(): Unit = {
    fill("DROP TABLE IF EXISTS tblPotentialMember_transactionItem", "DROP TABLE IF EXISTS tblPotentialMember_transaction",
      "DROP TABLE IF EXISTS tblPotentialMember_person", "DROP TABLE IF EXISTS cognetic_data_cinemaOperator", "DROP TABLE IF EXISTS cognetic_data_cinemaType",
      "CREATE TABLE tblPotentialMember_transactionItem (transactionItem_id INT, transactionItem_transactionId INT, transactionItem_itemHOCode VARCHAR(20), " +
        "transactionItem_movieHOCode VARCHAR(20), transactionItem_quantity INT, transactionItem_sessionTime DATETIME, transactionItem_sessionEndTime DATETIME, " +
        "transactionItem_cinemaSessionId INT, transactionItem_format VARCHAR(20), transactionItem_spend DECIMAL, transactionItem_tax DECIMAL, " +
        "transactionItem_discountValue DECIMAL, transactionItem_redemptionValue DECIMAL, transactionItem_cinemaOperatorHOCode VARCHAR(20))",
      "CREATE TABLE tblPotentialMember_transaction (transaction_id INT, transaction_personId INT)",
      "CREATE TABLE tblPotentialMember_person (person_id INT, person_allowProfilingByThirdParty INT)",
      "CREATE TABLE cognetic_data_cinemaOperator (cinemaOperator_headOfficeCode VARCHAR(20), cinemaOperator_cinemaTypeID INT)",
      "CREATE TABLE cognetic_data_cinemaType (cinemaType_id INT, cinemaType_name VARCHAR(20))",
      "INSERT INTO tblPotentialMember_transaction VALUES (1, 1), (2, 1)", "INSERT INTO tblPotentialMember_person VALUES (1, 1)",
      "INSERT INTO tblPotentialMember_transactionItem (transactionItem_id, transactionItem_transactionId) VALUES (10, 1), (11, 1), (12, 2)")
    val loyalty = connectorWith(ConnectorQueries.forType("VISTA_LOYALTY"))
    for (version <- Seq("4.5.8", "5.0.2")) {
      val lines = run(SqlRequest(s"potential-member-transaction-lines-by-greatest-known-id:minVistaProductVersion=$version:minConnectorVersion=3.6.3",
        Some(Map("greatestKnownTransactionLineId" -> "10", "overrideAllowProfilingByThirdParty" -> "1 = 1"))), loyalty)
      assertEquals(version, List(11, 12), lines.rows.get.map(_.head.asInstanceOf[Number].intValue).toList.sorted)
    }
  }

  /**
   * Each failing request must come back as ServerError carrying its own request id and a
   * stacktrace whose text names the cause.
   */
  @Test def refusesUnknownKeysUnfilledParamsAndFailingQueries(): Unit = {
    fill()
    def error(request: OtherRequest) = {
      val response = run(request)
      assertEquals((ResponseCode.ServerError, Some(request.id)), (response.responseCode, response.forRequestId))
      response.stacktrace.get
    }
    assertTrue(error(SqlRequest("no-such-key")).contains("query with key=no-such-key not found"))
    // latestKnownMovieModifiedDate is left out, so a placeholder stays unfilled.
    assertTrue(error(SqlRequest("movie-stubs-by-last-modified-date", Some(Map("batchSize" -> "2")))).contains("Query still contains properties"))
    assertTrue(error(SqlRequest("get-local-date")).contains("Error while handling sql request with queryKey=get-local-date"))
  }

  @Test def timesOutWith504(): Unit = {
    // A timeout of 0 makes the healthcheck query time out, which the connector reports as
    // SqlRequestTimeout.
    val response = run(SqlRequest("healthcheck", Map.empty[String, String], Some(0)))
    assertEquals(ResponseCode.SqlRequestTimeout, response.responseCode)
  }
}
