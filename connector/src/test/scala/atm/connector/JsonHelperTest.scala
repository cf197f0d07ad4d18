/*
 * Round-trips each of the four message kinds through JsonHelper in both plain-text and compressed
 * mode. It also checks that a serialised message of one kind is refused by the deserialiser of
 * another kind. Finally, the two service-error helpers must recognise only their own complete
 * message text.
 */
package atm.connector

import atm.connector.comm._
import org.junit.Assert._
import org.junit.Test

import scala.util.Try

class JsonHelperTest {

  /**
   * Every optional field is filled so that a round trip that drops a field fails the comparison.
   */
  val request = OtherRequest(RequestType.Sql, Some("movie-count"), Some(Map("a" -> "1")), Some(30), "r1")
  val httpRequest = HttpRequest("VistaWS", "POST", Map("Accept" -> "text/plain"), Some("body"), "h1")
  val response = OtherResponse(ResponseCode.Ok, Some("r1"), executionTimeMillis = Some(5), columnLabels = Some(Array("count")),
    rows = Some(Array(Array[Any](2))))
  val httpResponse = HttpResponse(ResponseCode.Ok, Some("h1"), Some(404), Some("Not Found"), Some(7), Map("X" -> "y"), Some("gone"))

  @Test def roundTripsEveryMessageInBothModes(): Unit = for (mode <- Seq(JsonHelper.PlainText, JsonHelper.Compressed)) {
    val json = JsonHelper(mode)
    assertEquals(request, json.deserialiseRequest(json.serialise(request)))
    assertEquals(httpRequest, json.deserialiseHttpRequest(json.serialise(httpRequest)))
    assertEquals(httpResponse, json.deserialiseHttpResponse(json.serialise(httpResponse)))
    val read = json.deserialiseResponse(json.serialise(response))
    assertEquals((response.responseCode, response.forRequestId, response.executionTimeMillis), (read.responseCode, read.forRequestId, read.executionTimeMillis))
    assertEquals((List("count"), List(List(2))), (read.columnLabels.get.toList, read.rows.get.map(_.toList).toList))
  }

  @Test def messagesAreNotReadAsTheKindTriedBeforeThem(): Unit = {
    val json = JsonHelper(JsonHelper.Compressed)
    // Each deserialiser must fail on another kind's JSON rather than quietly produce an object of
    // its own kind.
    assertTrue(Try(json.deserialiseRequest(json.serialise(httpResponse))).isFailure)
    assertTrue(Try(json.deserialiseHttpResponse(json.serialise(response))).isFailure)
    assertTrue(Try(json.deserialiseResponse(json.serialise(request))).isFailure)
  }

  /**
   * serialise matches on the mode, so any value other than the two constants throws MatchError.
   */
  @Test(expected = classOf[MatchError]) def unknownModeFails(): Unit = JsonHelper("xml").serialise(request)

  @Test def serviceErrorsMatchOnlyTheirOwnWholeMessage(): Unit = {
    val notEnabled = ServiceNotEnabledInConnector("1", "Other", "httpservice_Other_enabled").error
    val noUrl = ServiceUrlNotConfiguredInConnector("1", "Other", "httpservice_Other_url").error
    assertTrue(ServiceNotEnabledInConnector.matchesMessage(notEnabled))
    // Arbitrary arguments, including spaces and dots, still match, so matching uses the message
    // pattern and not fixed values.
    assertTrue(ServiceNotEnabledInConnector.matchesMessage(ServiceNotEnabledInConnector.getMessage("a b", "p.q")))
    assertTrue(ServiceUrlNotConfiguredInConnector.matchesMessage(noUrl))
    assertFalse(ServiceNotEnabledInConnector.matchesMessage(noUrl))
    assertFalse(ServiceUrlNotConfiguredInConnector.matchesMessage(notEnabled))
    // A prefix or a suffix around a valid message defeats the match: the whole string must fit.
    assertFalse(ServiceNotEnabledInConnector.matchesMessage("error: " + notEnabled))
    assertFalse(ServiceUrlNotConfiguredInConnector.matchesMessage(noUrl + " (again)"))
  }
}
