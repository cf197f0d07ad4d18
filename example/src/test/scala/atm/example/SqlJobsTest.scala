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
  val properties = new Properties(new ByteArrayInputStream(settings.map { case (k, v) => s"$k=$v" }.mkString("\n").getBytes), "sql test")

  val sslProbe = TestProbe()
  val connector = system.actorOf(Props(new Connector(Properties.unapply(properties), properties, ConnectorQueries.forType("VISTA_HEADOFFICE")) {
    override def createSSLClientActor(connectionContext: SSLConnectionContext, connector: ActorRef) = sslProbe.ref
  }))

  def date(text: String) = Timestamp.valueOf(text)

  def fill(): Unit = {
    val connection = DriverManager.getConnection(properties.getDbConnectionString, "sa", "sa")
    try {
      val statement = connection.createStatement()
      statement.execute("DROP TABLE IF EXISTS tblFilm")
      statement.execute("CREATE TABLE tblFilm (Film_strHOFilmCode VARCHAR(20), Film_strCode VARCHAR(20), Film_dtmModifiedDate DATETIME)")
      statement.execute("INSERT INTO tblFilm VALUES ('ab1', 'c1', '2024-01-01 10:00:00'), ('AB1', 'c2', '2024-01-04 09:00:00'), ('ab2', 'c3', '2024-01-03 12:00:00')")
    } finally connection.close()
  }

  def run(request: OtherRequest): OtherResponse = {
    connector ! request
    sslProbe.expectMsgType[OtherResponse](20.seconds)
  }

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
    assertEquals(classOf[Date], stubs.rows.get.head(1).getClass)
  }

  @Test def refusesUnknownKeysUnfilledParamsAndFailingQueries(): Unit = {
    fill()
    def error(request: OtherRequest) = {
      val response = run(request)
      assertEquals((ResponseCode.ServerError, Some(request.id)), (response.responseCode, response.forRequestId))
      response.stacktrace.get
    }
    assertTrue(error(SqlRequest("no-such-key")).contains("query with key=no-such-key not found"))
    assertTrue(error(SqlRequest("movie-stubs-by-last-modified-date", Some(Map("batchSize" -> "2")))).contains("Query still contains properties"))
    assertTrue(error(SqlRequest("get-local-date")).contains("Error while handling sql request with queryKey=get-local-date"))
  }

  @Test def timesOutWith504(): Unit = {
    val response = run(SqlRequest("healthcheck", Map.empty[String, String], Some(0)))
    assertEquals(ResponseCode.SqlRequestTimeout, response.responseCode)
  }
}
