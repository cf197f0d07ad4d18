/*
 * Runs named SQL queries in answer to actor messages. An Sql-type request's query text is looked
 * up by its key in the properties, its placeholders are filled from the request params, and it
 * runs on a connection from dbConnector inside a future that races a timer. The sender gets back
 * either a SqlResponse, holding elapsed milliseconds, column labels and rows, or an ErrorResponse
 * marked as a timeout or a server error. getQuery and insertQueryParams build the text and collect
 * the bound values in order, which execute then binds by position.
 */
package atm.connector

import java.sql.{ResultSet, ResultSetMetaData, SQLException}
import java.util.concurrent.{TimeUnit, TimeoutException}
import java.util.regex.Matcher
import java.{util => ju}

import akka.actor.Actor
import akka.pattern.after
import atm.connector.comm._
import com.google.common.base.Stopwatch
import org.slf4j.LoggerFactory

import scala.collection.mutable.ArrayBuffer
import scala.concurrent.{ExecutionContextExecutor, Future}
import scala.concurrent.duration._
import scala.util.{Failure, Success}

class SqlExecutor(queries: java.util.Properties,
                  dbConnector: DbConnector,
                  enableSqlQueryLog: Boolean = false,
                  defaultQueryTimeoutSeconds: Int = 1200) extends Actor {

  implicit val executor: ExecutionContextExecutor = context.dispatcher

  val log = LoggerFactory getLogger getClass

  override def receive: Receive = {

    case sqlRequest: OtherRequest if RequestType.Sql == sqlRequest.requestType => {
      log.trace("executing sqlRequest now: {}", sqlRequest)

      // This timer fails with TimeoutException after the request's timeout, or the default when
      // none is given. If the timer wins the race, the query keeps running in exec and its later
      // result is dropped.
      val timeout: Future[OtherResponse] = after(
        duration = sqlRequest.queryTimeoutSeconds getOrElse defaultQueryTimeoutSeconds seconds,
        using = context.system.scheduler)(
        value = Future.failed(new TimeoutException))
      val exec: Future[OtherResponse] = Future[OtherResponse](execute(sqlRequest))

      // sender() is read here, on the actor's thread, because the future callback runs later, when
      // sender() may refer to another message.
      val senderRef = sender()
      Future firstCompletedOf Seq(timeout, exec) andThen {
        case Success(resp) => {
          log.trace("executed sql request, telling the sender the response now")
          senderRef ! resp
        }
        case Failure(ex) => {
          log.error("error while processing sqlRequest, telling sender: ", ex)
          senderRef ! (ex match {
            case timeoutEx: TimeoutException => ErrorResponse(ResponseCode.SqlRequestTimeout, sqlRequest.id, timeoutEx)
            case ex => ErrorResponse(ResponseCode.ServerError, sqlRequest.id, ex)
          })
        }
      }
    }

    // Every other message, including an OtherRequest of another type, is only logged, and no reply
    // is sent.
    case msg: Any => log.error(s"uncaught message ${msg.getClass}, ${msg.toString}, sender: ${sender()}")

  }

  private def execute(request: OtherRequest): OtherResponse = {
    val (query, values) = getQuery(request)

    val requestId = request.id
    // Like getQuery, this calls .get on the key, so a request without a key fails the future and
    // is answered with ServerError.
    val queryKey: String = request.queryKey.get
    val queryTimeoutSeconds = request.queryTimeoutSeconds getOrElse defaultQueryTimeoutSeconds

    val sqlConnection = dbConnector.getConnection
    try {
      val stopWatch = Stopwatch.createStarted()
      val statement = sqlConnection.prepareStatement(query)
      for ((value, index) <- values.zipWithIndex) statement.setString(index + 1, value)
      // The JDBC timeout is one second past the actor timer, so the timer answers first. For a 30
      // s request, the reply goes out at 30 s and the driver stops the statement at 31 s.
      statement.setQueryTimeout(queryTimeoutSeconds + 1)

      if (enableSqlQueryLog) log.info(s"executing query: $query")
      statement.execute()

      val resultSet = statement.getResultSet
      // An update or other statement that yields no result set leaves both labels and rows null in
      // the response.
      val columnLabels = if (resultSet != null) parseColumnLabels(resultSet.getMetaData) else null
      val rows = if (resultSet != null) parseRows(resultSet) else null

      SqlResponse(requestId, stopWatch.elapsed(TimeUnit.MILLISECONDS), columnLabels, rows)
    } catch {
      case ex: SQLException =>
        // The failure is wrapped with the query key so that the log and the ErrorResponse name the
        // failing query, and finally still closes the connection.
        throw new SQLException(s"Error while handling sql request with queryKey=$queryKey", ex)
    } finally {
      sqlConnection.close()
    }
  }

  private def getQuery(request: OtherRequest): (String, Seq[String]) = {
    val queryKey: String = request.queryKey.get
    log.info(s"using query with key=$queryKey and timeout=${request.queryTimeoutSeconds} from queries version=${queries.getProperty("version")}")
    var query = queries getProperty queryKey
    val values = ArrayBuffer[String]()
    if (query == null) {
      throw new ConnectorException(s"query with key=$queryKey not found")
    } else {
      // first insert params
      if (request.queryParams.isDefined) query = insertQueryParams(query, request.queryParams.get, values)

      // then check query for property placeholders
      if (query.contains("${")) throw new ConnectorException(s"Query still contains properties and is therefor no valid sql! query (after all property replace)=$query")
    }
    (query, values)
  }

  // A quoted placeholder ('${name}') is a value: it becomes a statement parameter, bound to the
  // param in values. Any other placeholder takes the param as SQL text.
  private def insertQueryParams(query: String, params: Map[String, String], values: ArrayBuffer[String]): String = {
    // For params {id -> 7}, the text "x = '${id}'" becomes "x = ?" and "7" is added to values. A
    // quoted name with no param is kept word for word.
    var result = "'\\$\\{(\\w+)\\}'".r.replaceAllIn(query, placeholder => params.get(placeholder.group(1)) match {
      case Some(value) => values += value; "?"
      case None => Matcher.quoteReplacement(placeholder.matched)
    })
    // Unquoted placeholders take the param as raw SQL text, and the param name is used inside the
    // regex as written. Any "${" left over makes getQuery reject the query.
    for (param <- params) {
      val regex = "\\$\\{" + param._1 + "\\}";
      val replacement = Matcher.quoteReplacement(param._2)
      result = result.replaceAll(regex, replacement)
    }
    result
  }

  private def parseColumnLabels(metaData: ResultSetMetaData): Array[String] = {
    (1 to metaData.getColumnCount)
      .map(col => metaData.getColumnLabel(col))
      .toArray[String]
  }

  private def parseRows(resultSet: ResultSet): Array[Array[Any]] = {
    val buffer = ArrayBuffer[Array[Any]]()
    while (resultSet.next()) {
      buffer += parseRow(resultSet)
    }
    buffer.toArray
  }

  private def parseRow(resultSet: ResultSet): Array[Any] = {
    val metaData = resultSet.getMetaData
    (1 to metaData.getColumnCount)
      .map(col => getObject(resultSet, col))
      .toArray
  }

  // dates are converted to java.util.Date
  private def getObject(resultSet: ResultSet, column: Int): AnyRef = {
    // Date, Time and Timestamp become java.util.Date with the same epoch milliseconds, and null
    // and all other values pass through as the driver returns them.
    resultSet getObject column match {
      case null => null
      case sqlDate: java.sql.Date => new ju.Date(sqlDate.getTime)
      case sqlTime: java.sql.Time => new ju.Date(sqlTime.getTime)
      case sqlTimestamp: java.sql.Timestamp => new ju.Date(sqlTimestamp.getTime)
      case data: AnyRef => data
    }
  }

}
