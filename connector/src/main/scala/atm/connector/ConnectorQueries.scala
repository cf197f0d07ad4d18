/*
 * Holds two catalogues of T-SQL query templates, each a java.util.Properties that maps a query key
 * to SQL text. One covers film, session, item, ticket, format and cinema tables; the other covers
 * membership, person, points, group and transaction tables. forType maps a connector type string
 * to a catalogue, and each catalogue is built once, on first access, by its create method. The SQL
 * keeps ${name} placeholders as literal text for a caller to fill in. Many keys add version
 * qualifiers after a colon, so one base query can have several tagged variants, and keys ending in
 * -cinema-db read local code columns where the plain keys read head-office code columns.
 */
package atm.connector

import org.slf4j.LoggerFactory

/**
 * A Scala object, so the lazy catalogues below exist once per class loader and every caller shares
 * them. Nothing here is per connection or per database, so one catalogue serves every database of
 * the same connector type.
 */
object ConnectorQueries {
  /**
   * Logger named after the object's runtime class. For a Scala object, getClass returns the module
   * class, whose name ends in $, so logging configuration has to target that name.
   */
  val log = LoggerFactory.getLogger(getClass)

  /**
   * Built on first access and then cached. Scala lazy val initialisation runs
   * createHeadOfficeQueries once, even when several threads read it at the same moment, and every
   * later read returns the same Properties instance. Properties is mutable, so a caller that calls
   * setProperty on it changes the queries every other caller sees; treat it as read-only.
   */
  lazy val headOfficeQueries = createHeadOfficeQueries

  /**
   * Cached the same way as headOfficeQueries, but for the loyalty catalogue. The two instances are
   * independent, so keys that exist in both, such as version or product-version, can hold
   * different text in each.
   */
  lazy val loyaltyQueries = createLoyaltyQueries

  /**
   * Returns the cached catalogue for a connector type, which triggers the lazy build the first
   * time that type is asked for. The match is exact and case-sensitive, so a lower-case spelling
   * of either type string, or any other value, reaches the default case.
   */
  def forType(typ: String) = {
    // Literal patterns compare with ==, so a null typ matches neither literal and falls to the
    // default case, giving the message unsupported connector type [null] instead of a
    // NullPointerException.
    typ match {
      // The head-office type yields the catalogue of film, session, item, ticket, format,
      // product-version and cinema queries.
      case "VISTA_HEADOFFICE" => headOfficeQueries
      // The loyalty type yields the catalogue of membership, person, points, group, transaction,
      // recognition and potential-member queries.
      case "VISTA_LOYALTY" => loyaltyQueries
      // Any other value fails fast with IllegalStateException rather than returning null or an
      // empty catalogue. The value is echoed in brackets, so typ LOYALTY gives unsupported
      // connector type [LOYALTY].
      case _ => throw new IllegalStateException("unsupported connector type [" + typ + "]")
    }
  }

  /**
   * Builds a fresh head-office catalogue on every call; only the lazy val caches one. Call it
   * directly only when an independent, mutable copy is wanted. Each setProperty below adds one
   * key, and setting an existing key again silently replaces the earlier text, so a new variant
   * needs a key that differs at least in its qualifiers. None of the strings use the s
   * interpolator, so ${...} stays literal; adding s would make Scala try to expand these names
   * itself.
   */
  def createHeadOfficeQueries: java.util.Properties = {
    // Properties extends Hashtable, so its methods are synchronised, and setProperty rejects a
    // null key or value with NullPointerException.
    val result = new java.util.Properties()

    // A plain value rather than SQL. The loyalty catalogue stores the same text under the same
    // key, so it can be read without touching the database.
    result.setProperty("version", "1370")
    // Minimal round trip that returns the server's current datetime and reads no table. It
    // succeeds whenever the connection and login work, whatever schema the database has.
    result.setProperty("healthcheck", "SELECT GETDATE()")
    // Calls a scalar function in the dbo schema. Unlike healthcheck, it fails when that function
    // is not defined in the target database.
    result.setProperty("get-local-date", "SELECT dbo.GetLocalDate()")
    // Counts films case-insensitively: lower() is applied before DISTINCT, so codes ab1 and AB1
    // count once, while ab1 and ab2 count twice. NOLOCK reads without taking shared locks, so
    // under concurrent writes the count can include uncommitted rows or miss moving ones. The
    // other queries that use NOLOCK behave the same way.
    result.setProperty("movie-count",
      """|SELECT COUNT(distinct lower(Film_strHOFilmCode)) AS count
                          |FROM tblFilm WITH (NOLOCK)
                          |""".stripMargin)
    // Same count over Film_strCode instead of Film_strHOFilmCode. Every -cinema-db key makes the
    // same swap from a head-office code column to the local code column, and leaves the rest of
    // the query as it is.
    result.setProperty("movie-count-cinema-db",
      """|SELECT COUNT(distinct lower(Film_strCode)) AS count
                          |FROM tblFilm WITH (NOLOCK)
                          |""".stripMargin)
    // Pages films by modification time: TOP ${batchSize} with ascending order returns the oldest
    // changes at or after the watermark. The test is >=, so rows stamped exactly at the watermark
    // come back in the next page. For example, a page ending at 10:00:05 followed by a query from
    // 10:00:05 repeats those rows, so consumers must accept duplicates. The watermark sits inside
    // quotes inside CONVERT(DATETIME,...), so it must be a date string SQL Server can parse.
    result.setProperty("movie-stubs-by-last-modified-date",
      """|SELECT TOP ${batchSize}
                          |   F.Film_strHOFilmCode AS internalPosMovieId,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate
                          |FROM tblFilm F WITH (NOLOCK)
                          |WHERE F.Film_dtmModifiedDate >= CONVERT(DATETIME,'${latestKnownMovieModifiedDate}')
                          |ORDER BY F.Film_dtmModifiedDate ASC
                          |""".stripMargin)
    // Cinema-db twin of the stub query with identical paging. Here internalPosMovieId comes from
    // Film_strCode, so ids from the two variants refer to different columns and cannot be mixed.
    result.setProperty("movie-stubs-by-last-modified-date-cinema-db",
      """|SELECT TOP ${batchSize}
                          |   F.Film_strCode AS internalPosMovieId,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate
                          |FROM tblFilm F WITH (NOLOCK)
                          |WHERE F.Film_dtmModifiedDate >= CONVERT(DATETIME,'${latestKnownMovieModifiedDate}')
                          |ORDER BY F.Film_dtmModifiedDate ASC
                          |""".stripMargin)
    // Unversioned detail query that returns one row per listed film, with distributorName NULL
    // when no distributor row matches. ${posMovieIds} has no parentheses around it, so the
    // substituted text must supply them, for example ('M1','M2'). An empty list would produce IN
    // (), which SQL Server rejects as a syntax error.
    result.setProperty("movies-by-pos-movie-ids",
      """|SELECT
                          |   F.Film_strHOFilmCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |WHERE F.Film_strHOFilmCode IN ${posMovieIds}
                          |""".stripMargin)
    // Tagged variant that adds descriptive, URL, duration, language and format columns. The
    // audio-language, subtitle and film-format joins are one-to-many, so a film's row multiplies:
    // two audio languages and two formats give 2 × 2 = 4 rows with the same film columns, and a
    // reader must fold them back into one film.
    result.setProperty("movies-by-pos-movie-ids:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT
                          |   F.Film_strHOFilmCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName,
                          |   F.Film_strDescription AS description,
                          |   F.Film_strDescriptionLong AS descriptionLong,
                          |   F.Film_strShortName AS shortName,
                          |   F.Film_strSignText AS signText,
                          |   F.Film_strURLforGraphic AS graphicUrl,
                          |   F.Film_strURLforFilmName AS filmNameUrl,
                          |   F.Film_strURLforTrailer AS filmTrailerUrl,
                          |   F.Film_intDuration AS durationMinutes,
                          |   FAL.LangAud_strCode AS audioLanguageCode,
                          |   FS.LangAud_strCode AS subtitlesLanguageCode,
                          |   FFO.Format_strCode AS formatCode
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |LEFT OUTER JOIN tblFilmAudioLanguage FAL WITH (NOLOCK)
                          |    ON F.Film_strCode = FAL.Film_strCode
                          |LEFT OUTER JOIN tblFilmSubtitles FS WITH (NOLOCK)
                          |    ON F.Film_strCode = FS.Film_strCode
                          |LEFT OUTER JOIN tblFilmFormat FFO WITH (NOLOCK)
                          |    ON F.Film_strCode = FFO.Film_strCode
                          |LEFT OUTER JOIN tblFormat FO WITH (NOLOCK)
                          |    ON FFO.Format_strCode = FO.Format_strCode
                          |WHERE F.Film_strHOFilmCode IN ${posMovieIds}
                          |""".stripMargin)
    // Same product tag but a later connector tag. The language and format joins are gone, so each
    // film returns a single row with no language or format columns. formats-lookup-by-movie
    // carries the same connector tag and returns film-format pairs.
    result.setProperty("movies-by-pos-movie-ids:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.7.1",
      """|SELECT
                          |   F.Film_strHOFilmCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName,
                          |   F.Film_strDescription AS description,
                          |   F.Film_strDescriptionLong AS descriptionLong,
                          |   F.Film_strShortName AS shortName,
                          |   F.Film_strSignText AS signText,
                          |   F.Film_strURLforGraphic AS graphicUrl,
                          |   F.Film_strURLforFilmName AS filmNameUrl,
                          |   F.Film_strURLforTrailer AS filmTrailerUrl,
                          |   F.Film_intDuration AS durationMinutes
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |WHERE F.Film_strHOFilmCode IN ${posMovieIds}
                          |""".stripMargin)
    result.setProperty("movies-by-pos-movie-ids:minVistaProductVersion=4.5.6:minConnectorVersion=3.6.0",
      """|SELECT
                          |   F.Film_strHOFilmCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName,
                          |   F.Film_strMovieXchangeCode AS movieXChangeCode,
                          |   F.Film_strDescription AS description,
                          |   F.Film_strDescriptionLong AS descriptionLong,
                          |   F.Film_strShortName AS shortName,
                          |   F.Film_strSignText AS signText,
                          |   F.Film_strURLforGraphic AS graphicUrl,
                          |   F.Film_strURLforFilmName AS filmNameUrl,
                          |   F.Film_strURLforTrailer AS filmTrailerUrl,
                          |   F.Film_intDuration AS durationMinutes,
                          |   FAL.LangAud_strCode AS audioLanguageCode,
                          |   FS.LangAud_strCode AS subtitlesLanguageCode,
                          |   FFO.Format_strCode AS formatCode
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |LEFT OUTER JOIN tblFilmAudioLanguage FAL WITH (NOLOCK)
                          |    ON F.Film_strCode = FAL.Film_strCode
                          |LEFT OUTER JOIN tblFilmSubtitles FS WITH (NOLOCK)
                          |    ON F.Film_strCode = FS.Film_strCode
                          |LEFT OUTER JOIN tblFilmFormat FFO WITH (NOLOCK)
                          |    ON F.Film_strCode = FFO.Film_strCode
                          |WHERE F.Film_strHOFilmCode IN ${posMovieIds}
                          |""".stripMargin)
    // Later product and connector tags together: movieXChangeCode plus the descriptive columns,
    // with no one-to-many joins, so there is one row per film.
    result.setProperty("movies-by-pos-movie-ids:minVistaProductVersion=4.5.6:minConnectorVersion=3.7.1",
      """|SELECT
                          |   F.Film_strHOFilmCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName,
                          |   F.Film_strMovieXchangeCode AS movieXChangeCode,
                          |   F.Film_strDescription AS description,
                          |   F.Film_strDescriptionLong AS descriptionLong,
                          |   F.Film_strShortName AS shortName,
                          |   F.Film_strSignText AS signText,
                          |   F.Film_strURLforGraphic AS graphicUrl,
                          |   F.Film_strURLforFilmName AS filmNameUrl,
                          |   F.Film_strURLforTrailer AS filmTrailerUrl,
                          |   F.Film_intDuration AS durationMinutes
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |WHERE F.Film_strHOFilmCode IN ${posMovieIds}
                          |""".stripMargin)
    // Cinema-db form of the unversioned detail query, which filters on and returns Film_strCode.
    // ${posMovieIds} must again include its own parentheses.
    result.setProperty("movies-by-pos-movie-ids-cinema-db",
      """|SELECT
                          |   F.Film_strCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |WHERE F.Film_strCode IN ${posMovieIds}
                          |""".stripMargin)
    // Cinema-db twin of the joined variant. Its language, subtitle and format joins key on
    // Film_strCode exactly as the head-office form does, so only the id column and the WHERE
    // column differ between the two.
    result.setProperty("movies-by-pos-movie-ids-cinema-db:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT
                          |   F.Film_strCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName,
                          |   F.Film_strDescription AS description,
                          |   F.Film_strDescriptionLong AS descriptionLong,
                          |   F.Film_strShortName AS shortName,
                          |   F.Film_strSignText AS signText,
                          |   F.Film_strURLforGraphic AS graphicUrl,
                          |   F.Film_strURLforFilmName AS filmNameUrl,
                          |   F.Film_strURLforTrailer AS filmTrailerUrl,
                          |   F.Film_intDuration AS durationMinutes,
                          |   FAL.LangAud_strCode AS audioLanguageCode,
                          |   FS.LangAud_strCode AS subtitlesLanguageCode,
                          |   FFO.Format_strCode AS formatCode
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |LEFT OUTER JOIN tblFilmAudioLanguage FAL WITH (NOLOCK)
                          |    ON F.Film_strCode = FAL.Film_strCode
                          |LEFT OUTER JOIN tblFilmSubtitles FS WITH (NOLOCK)
                          |    ON F.Film_strCode = FS.Film_strCode
                          |LEFT OUTER JOIN tblFilmFormat FFO WITH (NOLOCK)
                          |    ON F.Film_strCode = FFO.Film_strCode
                          |LEFT OUTER JOIN tblFormat FO WITH (NOLOCK)
                          |    ON FFO.Format_strCode = FO.Format_strCode
                          |WHERE F.Film_strCode IN ${posMovieIds}
                          |""".stripMargin)
    // Cinema-db twin without the one-to-many joins, so there is one row per film.
    result.setProperty("movies-by-pos-movie-ids-cinema-db:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.7.1",
      """|SELECT
                          |   F.Film_strCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName,
                          |   F.Film_strDescription AS description,
                          |   F.Film_strDescriptionLong AS descriptionLong,
                          |   F.Film_strShortName AS shortName,
                          |   F.Film_strSignText AS signText,
                          |   F.Film_strURLforGraphic AS graphicUrl,
                          |   F.Film_strURLforFilmName AS filmNameUrl,
                          |   F.Film_strURLforTrailer AS filmTrailerUrl,
                          |   F.Film_intDuration AS durationMinutes
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |WHERE F.Film_strCode IN ${posMovieIds}
                          |""".stripMargin)
    // Cinema-db variant tagged with a higher product version than its head-office counterpart. It
    // adds movieXChangeCode and keeps both the tblFormat join and the one-to-many joins, so rows
    // still multiply per language and format combination.
    result.setProperty("movies-by-pos-movie-ids-cinema-db:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.0",
      """|SELECT
                          |   F.Film_strCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName,
                          |   F.Film_strMovieXchangeCode AS movieXChangeCode,
                          |   F.Film_strDescription AS description,
                          |   F.Film_strDescriptionLong AS descriptionLong,
                          |   F.Film_strShortName AS shortName,
                          |   F.Film_strSignText AS signText,
                          |   F.Film_strURLforGraphic AS graphicUrl,
                          |   F.Film_strURLforFilmName AS filmNameUrl,
                          |   F.Film_strURLforTrailer AS filmTrailerUrl,
                          |   F.Film_intDuration AS durationMinutes,
                          |   FAL.LangAud_strCode AS audioLanguageCode,
                          |   FS.LangAud_strCode AS subtitlesLanguageCode,
                          |   FFO.Format_strCode AS formatCode
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |LEFT OUTER JOIN tblFilmAudioLanguage FAL WITH (NOLOCK)
                          |    ON F.Film_strCode = FAL.Film_strCode
                          |LEFT OUTER JOIN tblFilmSubtitles FS WITH (NOLOCK)
                          |    ON F.Film_strCode = FS.Film_strCode
                          |LEFT OUTER JOIN tblFilmFormat FFO WITH (NOLOCK)
                          |    ON F.Film_strCode = FFO.Film_strCode
                          |LEFT OUTER JOIN tblFormat FO WITH (NOLOCK)
                          |    ON FFO.Format_strCode = FO.Format_strCode
                          |WHERE F.Film_strCode IN ${posMovieIds}
                          |""".stripMargin)
    // Cinema-db variant with movieXChangeCode and no one-to-many joins. Its column list matches
    // the head-office key with the same connector tag, apart from the id and filter column.
    result.setProperty("movies-by-pos-movie-ids-cinema-db:minVistaProductVersion=5.0.2:minConnectorVersion=3.7.1",
      """|SELECT
                          |   F.Film_strCode AS internalPosMovieId,
                          |   F.Film_strTitle AS title,
                          |   F.Film_strCensor AS censor,
                          |   F.Film_dtmOpeningDate AS openingDate,
                          |   F.Film_dtmModifiedDate AS lastModifiedDate,
                          |   D.Distrib_strName AS distributorName,
                          |   F.Film_strMovieXchangeCode AS movieXChangeCode,
                          |   F.Film_strDescription AS description,
                          |   F.Film_strDescriptionLong AS descriptionLong,
                          |   F.Film_strShortName AS shortName,
                          |   F.Film_strSignText AS signText,
                          |   F.Film_strURLforGraphic AS graphicUrl,
                          |   F.Film_strURLforFilmName AS filmNameUrl,
                          |   F.Film_strURLforTrailer AS filmTrailerUrl,
                          |   F.Film_intDuration AS durationMinutes
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON F.Distrib_strCode = D.Distrib_strCode
                          |WHERE F.Film_strCode IN ${posMovieIds}
                          |""".stripMargin)
    // Returns one row per film-format pair, so a film with two format rows yields two rows with
    // the same internalPosMovieId. A film with no format row is absent, because both joins are
    // inner. Unlike most queries here it has no NOLOCK hints, so it reads under normal locking.
    // ${internalPosMovieIds} must include its own parentheses.
    result.setProperty("formats-lookup-by-movie:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.7.1",
      """|SELECT
         |  FO.Format_strCode AS internalMovieFormatId,
         |  F.Film_strHOFilmCode AS internalPosMovieId
         |FROM tblFilmFormat FO
         |JOIN tblFilm F
         |  ON F.Film_strCode = FO.Film_strCode
         |WHERE F.Film_strHOFilmCode IN ${internalPosMovieIds}
         |""".stripMargin)
    // Cinema-db form of the format lookup, matching and returning Film_strCode.
    result.setProperty("formats-lookup-by-movie-cinema-db:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.7.1",
      """|SELECT
         |  FO.Format_strCode AS internalMovieFormatId,
         |  F.Film_strCode AS internalPosMovieId
         |FROM tblFilmFormat FO
         |JOIN tblFilm F
         |  ON F.Film_strCode = FO.Film_strCode
         |WHERE F.Film_strCode IN ${internalPosMovieIds}
         |""".stripMargin)
    // Pages session rows by Session_dtmTimeStamp: up to ${batchSize} rows strictly after
    // ${greatestMaxBatchField}, oldest first. The strict > means the row at the watermark itself
    // is not returned again, unlike the >= stub queries. The same column is also returned cast to
    // BIGINT as sessionDTMTimestamp, a number a caller can store and substitute back. The audio
    // and subtitle joins are one-to-many, so TOP counts joined rows, not sessions.
    result.setProperty("session-performance-by-greatest-known-timestamp:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT TOP ${batchSize}
                          |   SP.CinOperator_strCode AS cinOperatorCode,
                          |   SP.Session_lngCode AS sessionCode,
                          |   CO.Cinema_strCode AS cinemaCode,
                          |   CO.CinOperator_strName AS cinemaName,
                          |   CO.CinOperator_strShortName AS cinemaShortName,
                          |   CO.CinOperator_intMaxScreens AS cinemaMaxScreens,
                          |   SP.Session_strHOSessionID AS sessionId,
                          |   SP.Session_dtmBusinessDate AS dtmBusinessDate,
                          |   SP.Period_intPeriodYear AS periodYear,
                          |   SP.Period_intPeriodNum AS periodNum,
                          |   SP.Session_intDayOfPeriod dayOfPeriod,
                          |   SP.Screen_bytNum AS screenNum,
                          |   SP.Screen_intSeats AS sessionCapacity,
                          |   SP.Film_strCode AS internalPosMovieId,
                          |   SP.TimeZ_strCode AS timeOfDayCode,
                          |   SP.TimeZ_strName AS timeOfDayName,
                          |   SP.Film_strTitle AS movieTitle,
                          |   SP.Film_strCensor AS movieCensor,
                          |   D.Distrib_strName AS distributorName,
                          |   SP.Session_dtmRealShow AS dtmRealShow,
                          |   SP.Session_intQuantityComp AS admissionsComped,
                          |   SP.Session_intQuantitySold AS admissionsSold,
                          |   SP.Session_curGross AS curGross,
                          |   SP.Session_curTaxTotal AS curTaxTotal,
                          |   SP.Session_curTotalNet AS curTotalNet,
                          |   SP.FilmHire_lngCode AS filmHireCode,
                          |   SP.FilmHire_dtmCalcTimeStamp AS dtmCalcTimestamp,
                          |   SP.Session_curGrossHOC AS curGrossHOC,
                          |   SP.Session_curTaxTotalHOC AS curTaxTotalHOC,
                          |   SP.Session_curTotalNetHOC AS curTotalNetHOC,
                          |   SP.Currency_strCode AS currency,
                          |   SAL.LangAud_strCode AS audioLangCode,
                          |   SST.LangAud_strCode AS subtitlesLangCode,
                          |   SP.Session_lngHOCode AS sessionHeadOfficeCode,
                          |   CAST(SP.Session_dtmTimeStamp AS BIGINT) AS sessionDTMTimestamp,
                          |   SP.SType_strSessionTypeCode AS sessionTypeCode,
                          |   ST.SType_strDescription AS sessionTypeDescription,
                          |   ST.SType_strDefaultSessionType AS defaultSessionType,
                          |   ST.SType_strStatus AS sessionTypeStatus,
                          |   ST.SType_strShortCode AS sessionTypeShortCode,
                          |   SP.intSalesWeek AS numberSalesWeek,
                          |   SP.Session_bytOriginalScreen AS originalScreen,
                          |   SP.Session_dtmOriginalRealShow AS dtmOriginalRealShow,
                          |   SP.Session_strOriginalFilm AS originalFilmCode,
                          |   SP.FilmHire_curDeductedTax AS currDeductedTax,
                          |   SP.Session_strRecalcRequired AS recalcRequired,
                          |   SP.Session_dtmRevenueDateTime AS dtmRevenueDateTime,
                          |   SP.Session_intFormatId AS formatId,
                          |   SP.PGroup_strCode AS priceGroupCode,
                          |   PG.PGroup_strName AS priceGroupName,
                          |   PG.PGroup_strStatus AS priceGroupStatus,
                          |   PG.PGroup_strParentCode AS priceGroupParentCode,
                          |   SP.Session_curGrossFullPrice AS currGrossFullPrice,
                          |   SP.Session_curGrossFullPriceHOC AS currGrossFullPriceHOC,
                          |   SP.Event_strCode AS eventCode,
                          |   SP.Event_Id AS eventId,
                          |   E.Event_strName AS eventName,
                          |   E.Event_dtmStartDate AS eventDTMStartDate,
                          |   E.Event_strWebHeaderPageName AS eventWebHeaderPageName,
                          |   E.Event_strStatus AS eventStatus,
                          |   E.Event_strComingSoon AS eventComingSoon,
                          |   E.Event_strShortName AS eventShortName,
                          |   E.Event_strDescription AS eventDescription,
                          |   SP.Session_lngPlaythruGroupId AS playthruGroupId,
                          |   SP.Session_strPlaythruMarketingFilm AS playthruMarketingFilm,
                          |   SP.Session_curPlaythruSplitAmount AS currPlaythruSplitAmount,
                          |   SP.Session_curPlaythruSplitPercent AS currPlaythruSplitPercent,
                          |   SP.Session_intQtyOfUncollectedRefunds AS numberUncollectedRefunds,
                          |   SP.Session_strStatus AS sessionStatus,
                          |   SP.Screen_intId AS screenId
                          |FROM tblSessionPerformance SP WITH (NOLOCK)
                          |LEFT OUTER JOIN tblCinema_Operator CO WITH (NOLOCK)
                          |    ON SP.CinOperator_strCode = CO.CinOperator_strCode
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON SP.Distrib_strCode = D.Distrib_strCode
                          |LEFT OUTER JOIN tblSessionAudioLang SAL WITH (NOLOCK)
                          |    ON SP.Session_strHOSessionID = SAL.Session_strHOSessionID
                          |LEFT OUTER JOIN tblSessionSubtitles SST WITH (NOLOCK)
                          |    ON SP.Session_strHOSessionID = SST.Session_strHOSessionID
                          |LEFT OUTER JOIN tblSession_Types ST WITH (NOLOCK)
                          |    ON SP.SType_strSessionTypeCode = ST.SType_strSessionTypeCode
                          |LEFT OUTER JOIN tblPrice_Group PG WITH (NOLOCK)
                          |    ON SP.PGroup_strCode = PG.PGroup_strCode
                          |LEFT OUTER JOIN tblEvent E WITH (NOLOCK)
                          |    ON SP.Event_strCode = E.Event_strCode
                          |WHERE SP.Session_dtmTimeStamp > ${greatestMaxBatchField}
                          |ORDER BY SP.Session_dtmTimeStamp ASC
                          |""".stripMargin)
    // Same paging, joins and columns as the earlier tagged variant, plus one trailing column,
    // numberUnpaidBookingTickets. Any reader that maps columns by position must allow for it.
    result.setProperty("session-performance-by-greatest-known-timestamp:minVistaProductVersion=5.0.1.1:minConnectorVersion=3.6.2",
      """|SELECT TOP ${batchSize}
                          |   SP.CinOperator_strCode AS cinOperatorCode,
                          |   SP.Session_lngCode AS sessionCode,
                          |   CO.Cinema_strCode AS cinemaCode,
                          |   CO.CinOperator_strName AS cinemaName,
                          |   CO.CinOperator_strShortName AS cinemaShortName,
                          |   CO.CinOperator_intMaxScreens AS cinemaMaxScreens,
                          |   SP.Session_strHOSessionID AS sessionId,
                          |   SP.Session_dtmBusinessDate AS dtmBusinessDate,
                          |   SP.Period_intPeriodYear AS periodYear,
                          |   SP.Period_intPeriodNum AS periodNum,
                          |   SP.Session_intDayOfPeriod dayOfPeriod,
                          |   SP.Screen_bytNum AS screenNum,
                          |   SP.Screen_intSeats AS sessionCapacity,
                          |   SP.Film_strCode AS internalPosMovieId,
                          |   SP.TimeZ_strCode AS timeOfDayCode,
                          |   SP.TimeZ_strName AS timeOfDayName,
                          |   SP.Film_strTitle AS movieTitle,
                          |   SP.Film_strCensor AS movieCensor,
                          |   D.Distrib_strName AS distributorName,
                          |   SP.Session_dtmRealShow AS dtmRealShow,
                          |   SP.Session_intQuantityComp AS admissionsComped,
                          |   SP.Session_intQuantitySold AS admissionsSold,
                          |   SP.Session_curGross AS curGross,
                          |   SP.Session_curTaxTotal AS curTaxTotal,
                          |   SP.Session_curTotalNet AS curTotalNet,
                          |   SP.FilmHire_lngCode AS filmHireCode,
                          |   SP.FilmHire_dtmCalcTimeStamp AS dtmCalcTimestamp,
                          |   SP.Session_curGrossHOC AS curGrossHOC,
                          |   SP.Session_curTaxTotalHOC AS curTaxTotalHOC,
                          |   SP.Session_curTotalNetHOC AS curTotalNetHOC,
                          |   SP.Currency_strCode AS currency,
                          |   SAL.LangAud_strCode AS audioLangCode,
                          |   SST.LangAud_strCode AS subtitlesLangCode,
                          |   SP.Session_lngHOCode AS sessionHeadOfficeCode,
                          |   CAST(SP.Session_dtmTimeStamp AS BIGINT) AS sessionDTMTimestamp,
                          |   SP.SType_strSessionTypeCode AS sessionTypeCode,
                          |   ST.SType_strDescription AS sessionTypeDescription,
                          |   ST.SType_strDefaultSessionType AS defaultSessionType,
                          |   ST.SType_strStatus AS sessionTypeStatus,
                          |   ST.SType_strShortCode AS sessionTypeShortCode,
                          |   SP.intSalesWeek AS numberSalesWeek,
                          |   SP.Session_bytOriginalScreen AS originalScreen,
                          |   SP.Session_dtmOriginalRealShow AS dtmOriginalRealShow,
                          |   SP.Session_strOriginalFilm AS originalFilmCode,
                          |   SP.FilmHire_curDeductedTax AS currDeductedTax,
                          |   SP.Session_strRecalcRequired AS recalcRequired,
                          |   SP.Session_dtmRevenueDateTime AS dtmRevenueDateTime,
                          |   SP.Session_intFormatId AS formatId,
                          |   SP.PGroup_strCode AS priceGroupCode,
                          |   PG.PGroup_strName AS priceGroupName,
                          |   PG.PGroup_strStatus AS priceGroupStatus,
                          |   PG.PGroup_strParentCode AS priceGroupParentCode,
                          |   SP.Session_curGrossFullPrice AS currGrossFullPrice,
                          |   SP.Session_curGrossFullPriceHOC AS currGrossFullPriceHOC,
                          |   SP.Event_strCode AS eventCode,
                          |   SP.Event_Id AS eventId,
                          |   E.Event_strName AS eventName,
                          |   E.Event_dtmStartDate AS eventDTMStartDate,
                          |   E.Event_strWebHeaderPageName AS eventWebHeaderPageName,
                          |   E.Event_strStatus AS eventStatus,
                          |   E.Event_strComingSoon AS eventComingSoon,
                          |   E.Event_strShortName AS eventShortName,
                          |   E.Event_strDescription AS eventDescription,
                          |   SP.Session_lngPlaythruGroupId AS playthruGroupId,
                          |   SP.Session_strPlaythruMarketingFilm AS playthruMarketingFilm,
                          |   SP.Session_curPlaythruSplitAmount AS currPlaythruSplitAmount,
                          |   SP.Session_curPlaythruSplitPercent AS currPlaythruSplitPercent,
                          |   SP.Session_intQtyOfUncollectedRefunds AS numberUncollectedRefunds,
                          |   SP.Session_strStatus AS sessionStatus,
                          |   SP.Screen_intId AS screenId,
                          |   SP.Session_intQuantityUnpaidBookingTickets AS numberUnpaidBookingTickets
                          |FROM tblSessionPerformance SP WITH (NOLOCK)
                          |LEFT OUTER JOIN tblCinema_Operator CO WITH (NOLOCK)
                          |    ON SP.CinOperator_strCode = CO.CinOperator_strCode
                          |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                          |    ON SP.Distrib_strCode = D.Distrib_strCode
                          |LEFT OUTER JOIN tblSessionAudioLang SAL WITH (NOLOCK)
                          |    ON SP.Session_strHOSessionID = SAL.Session_strHOSessionID
                          |LEFT OUTER JOIN tblSessionSubtitles SST WITH (NOLOCK)
                          |    ON SP.Session_strHOSessionID = SST.Session_strHOSessionID
                          |LEFT OUTER JOIN tblSession_Types ST WITH (NOLOCK)
                          |    ON SP.SType_strSessionTypeCode = ST.SType_strSessionTypeCode
                          |LEFT OUTER JOIN tblPrice_Group PG WITH (NOLOCK)
                          |    ON SP.PGroup_strCode = PG.PGroup_strCode
                          |LEFT OUTER JOIN tblEvent E WITH (NOLOCK)
                          |    ON SP.Event_strCode = E.Event_strCode
                          |WHERE SP.Session_dtmTimeStamp > ${greatestMaxBatchField}
                          |ORDER BY SP.Session_dtmTimeStamp ASC
                          |""".stripMargin)
    // Fetches listed sessions instead of a page. The id list is matched against Session_lngHOCode,
    // the column returned as sessionHeadOfficeCode, not against the one returned as sessionId.
    // There is no TOP, so the list size bounds the work, and a session with several audio or
    // subtitle rows returns one row per combination.
    result.setProperty("session-performance-by-ids:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT
                           |   SP.CinOperator_strCode AS cinOperatorCode,
                           |   SP.Session_lngCode AS sessionCode,
                           |   CO.Cinema_strCode AS cinemaCode,
                           |   CO.CinOperator_strName AS cinemaName,
                           |   CO.CinOperator_strShortName AS cinemaShortName,
                           |   CO.CinOperator_intMaxScreens AS cinemaMaxScreens,
                           |   SP.Session_strHOSessionID AS sessionId,
                           |   SP.Session_dtmBusinessDate AS dtmBusinessDate,
                           |   SP.Period_intPeriodYear AS periodYear,
                           |   SP.Period_intPeriodNum AS periodNum,
                           |   SP.Session_intDayOfPeriod dayOfPeriod,
                           |   SP.Screen_bytNum AS screenNum,
                           |   SP.Screen_intSeats AS sessionCapacity,
                           |   SP.Film_strCode AS internalPosMovieId,
                           |   SP.TimeZ_strCode AS timeOfDayCode,
                           |   SP.TimeZ_strName AS timeOfDayName,
                           |   SP.Film_strTitle AS movieTitle,
                           |   SP.Film_strCensor AS movieCensor,
                           |   D.Distrib_strName AS distributorName,
                           |   SP.Session_dtmRealShow AS dtmRealShow,
                           |   SP.Session_intQuantityComp AS admissionsComped,
                           |   SP.Session_intQuantitySold AS admissionsSold,
                           |   SP.Session_curGross AS curGross,
                           |   SP.Session_curTaxTotal AS curTaxTotal,
                           |   SP.Session_curTotalNet AS curTotalNet,
                           |   SP.FilmHire_lngCode AS filmHireCode,
                           |   SP.FilmHire_dtmCalcTimeStamp AS dtmCalcTimestamp,
                           |   SP.Session_curGrossHOC AS curGrossHOC,
                           |   SP.Session_curTaxTotalHOC AS curTaxTotalHOC,
                           |   SP.Session_curTotalNetHOC AS curTotalNetHOC,
                           |   SP.Currency_strCode AS currency,
                           |   SAL.LangAud_strCode AS audioLangCode,
                           |   SST.LangAud_strCode AS subtitlesLangCode,
                           |   SP.Session_lngHOCode AS sessionHeadOfficeCode,
                           |   CAST(SP.Session_dtmTimeStamp AS BIGINT) AS sessionDTMTimestamp,
                           |   SP.SType_strSessionTypeCode AS sessionTypeCode,
                           |   ST.SType_strDescription AS sessionTypeDescription,
                           |   ST.SType_strDefaultSessionType AS defaultSessionType,
                           |   ST.SType_strStatus AS sessionTypeStatus,
                           |   ST.SType_strShortCode AS sessionTypeShortCode,
                           |   SP.intSalesWeek AS numberSalesWeek,
                           |   SP.Session_bytOriginalScreen AS originalScreen,
                           |   SP.Session_dtmOriginalRealShow AS dtmOriginalRealShow,
                           |   SP.Session_strOriginalFilm AS originalFilmCode,
                           |   SP.FilmHire_curDeductedTax AS currDeductedTax,
                           |   SP.Session_strRecalcRequired AS recalcRequired,
                           |   SP.Session_dtmRevenueDateTime AS dtmRevenueDateTime,
                           |   SP.Session_intFormatId AS formatId,
                           |   SP.PGroup_strCode AS priceGroupCode,
                           |   PG.PGroup_strName AS priceGroupName,
                           |   PG.PGroup_strStatus AS priceGroupStatus,
                           |   PG.PGroup_strParentCode AS priceGroupParentCode,
                           |   SP.Session_curGrossFullPrice AS currGrossFullPrice,
                           |   SP.Session_curGrossFullPriceHOC AS currGrossFullPriceHOC,
                           |   SP.Event_strCode AS eventCode,
                           |   SP.Event_Id AS eventId,
                           |   E.Event_strName AS eventName,
                           |   E.Event_dtmStartDate AS eventDTMStartDate,
                           |   E.Event_strWebHeaderPageName AS eventWebHeaderPageName,
                           |   E.Event_strStatus AS eventStatus,
                           |   E.Event_strComingSoon AS eventComingSoon,
                           |   E.Event_strShortName AS eventShortName,
                           |   E.Event_strDescription AS eventDescription,
                           |   SP.Session_lngPlaythruGroupId AS playthruGroupId,
                           |   SP.Session_strPlaythruMarketingFilm AS playthruMarketingFilm,
                           |   SP.Session_curPlaythruSplitAmount AS currPlaythruSplitAmount,
                           |   SP.Session_curPlaythruSplitPercent AS currPlaythruSplitPercent,
                           |   SP.Session_intQtyOfUncollectedRefunds AS numberUncollectedRefunds,
                           |   SP.Session_strStatus AS sessionStatus,
                           |   SP.Screen_intId AS screenId
                           |FROM tblSessionPerformance SP WITH (NOLOCK)
                           |LEFT OUTER JOIN tblCinema_Operator CO WITH (NOLOCK)
                           |    ON SP.CinOperator_strCode = CO.CinOperator_strCode
                           |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                           |    ON SP.Distrib_strCode = D.Distrib_strCode
                           |LEFT OUTER JOIN tblSessionAudioLang SAL WITH (NOLOCK)
                           |    ON SP.Session_strHOSessionID = SAL.Session_strHOSessionID
                           |LEFT OUTER JOIN tblSessionSubtitles SST WITH (NOLOCK)
                           |    ON SP.Session_strHOSessionID = SST.Session_strHOSessionID
                           |LEFT OUTER JOIN tblSession_Types ST WITH (NOLOCK)
                           |    ON SP.SType_strSessionTypeCode = ST.SType_strSessionTypeCode
                           |LEFT OUTER JOIN tblPrice_Group PG WITH (NOLOCK)
                           |    ON SP.PGroup_strCode = PG.PGroup_strCode
                           |LEFT OUTER JOIN tblEvent E WITH (NOLOCK)
                           |    ON SP.Event_strCode = E.Event_strCode
                           |WHERE SP.Session_lngHOCode IN ${vistaIds}
                           |""".stripMargin)
    // By-ids twin of the later session variant, adding numberUnpaidBookingTickets. The same id
    // column and the same row multiplication apply.
    result.setProperty("session-performance-by-ids:minVistaProductVersion=5.0.1.1:minConnectorVersion=3.6.2",
      """|SELECT
                           |   SP.CinOperator_strCode AS cinOperatorCode,
                           |   SP.Session_lngCode AS sessionCode,
                           |   CO.Cinema_strCode AS cinemaCode,
                           |   CO.CinOperator_strName AS cinemaName,
                           |   CO.CinOperator_strShortName AS cinemaShortName,
                           |   CO.CinOperator_intMaxScreens AS cinemaMaxScreens,
                           |   SP.Session_strHOSessionID AS sessionId,
                           |   SP.Session_dtmBusinessDate AS dtmBusinessDate,
                           |   SP.Period_intPeriodYear AS periodYear,
                           |   SP.Period_intPeriodNum AS periodNum,
                           |   SP.Session_intDayOfPeriod dayOfPeriod,
                           |   SP.Screen_bytNum AS screenNum,
                           |   SP.Screen_intSeats AS sessionCapacity,
                           |   SP.Film_strCode AS internalPosMovieId,
                           |   SP.TimeZ_strCode AS timeOfDayCode,
                           |   SP.TimeZ_strName AS timeOfDayName,
                           |   SP.Film_strTitle AS movieTitle,
                           |   SP.Film_strCensor AS movieCensor,
                           |   D.Distrib_strName AS distributorName,
                           |   SP.Session_dtmRealShow AS dtmRealShow,
                           |   SP.Session_intQuantityComp AS admissionsComped,
                           |   SP.Session_intQuantitySold AS admissionsSold,
                           |   SP.Session_curGross AS curGross,
                           |   SP.Session_curTaxTotal AS curTaxTotal,
                           |   SP.Session_curTotalNet AS curTotalNet,
                           |   SP.FilmHire_lngCode AS filmHireCode,
                           |   SP.FilmHire_dtmCalcTimeStamp AS dtmCalcTimestamp,
                           |   SP.Session_curGrossHOC AS curGrossHOC,
                           |   SP.Session_curTaxTotalHOC AS curTaxTotalHOC,
                           |   SP.Session_curTotalNetHOC AS curTotalNetHOC,
                           |   SP.Currency_strCode AS currency,
                           |   SAL.LangAud_strCode AS audioLangCode,
                           |   SST.LangAud_strCode AS subtitlesLangCode,
                           |   SP.Session_lngHOCode AS sessionHeadOfficeCode,
                           |   CAST(SP.Session_dtmTimeStamp AS BIGINT) AS sessionDTMTimestamp,
                           |   SP.SType_strSessionTypeCode AS sessionTypeCode,
                           |   ST.SType_strDescription AS sessionTypeDescription,
                           |   ST.SType_strDefaultSessionType AS defaultSessionType,
                           |   ST.SType_strStatus AS sessionTypeStatus,
                           |   ST.SType_strShortCode AS sessionTypeShortCode,
                           |   SP.intSalesWeek AS numberSalesWeek,
                           |   SP.Session_bytOriginalScreen AS originalScreen,
                           |   SP.Session_dtmOriginalRealShow AS dtmOriginalRealShow,
                           |   SP.Session_strOriginalFilm AS originalFilmCode,
                           |   SP.FilmHire_curDeductedTax AS currDeductedTax,
                           |   SP.Session_strRecalcRequired AS recalcRequired,
                           |   SP.Session_dtmRevenueDateTime AS dtmRevenueDateTime,
                           |   SP.Session_intFormatId AS formatId,
                           |   SP.PGroup_strCode AS priceGroupCode,
                           |   PG.PGroup_strName AS priceGroupName,
                           |   PG.PGroup_strStatus AS priceGroupStatus,
                           |   PG.PGroup_strParentCode AS priceGroupParentCode,
                           |   SP.Session_curGrossFullPrice AS currGrossFullPrice,
                           |   SP.Session_curGrossFullPriceHOC AS currGrossFullPriceHOC,
                           |   SP.Event_strCode AS eventCode,
                           |   SP.Event_Id AS eventId,
                           |   E.Event_strName AS eventName,
                           |   E.Event_dtmStartDate AS eventDTMStartDate,
                           |   E.Event_strWebHeaderPageName AS eventWebHeaderPageName,
                           |   E.Event_strStatus AS eventStatus,
                           |   E.Event_strComingSoon AS eventComingSoon,
                           |   E.Event_strShortName AS eventShortName,
                           |   E.Event_strDescription AS eventDescription,
                           |   SP.Session_lngPlaythruGroupId AS playthruGroupId,
                           |   SP.Session_strPlaythruMarketingFilm AS playthruMarketingFilm,
                           |   SP.Session_curPlaythruSplitAmount AS currPlaythruSplitAmount,
                           |   SP.Session_curPlaythruSplitPercent AS currPlaythruSplitPercent,
                           |   SP.Session_intQtyOfUncollectedRefunds AS numberUncollectedRefunds,
                           |   SP.Session_strStatus AS sessionStatus,
                           |   SP.Screen_intId AS screenId,
                           |   SP.Session_intQuantityUnpaidBookingTickets AS numberUnpaidBookingTickets
                           |FROM tblSessionPerformance SP WITH (NOLOCK)
                           |LEFT OUTER JOIN tblCinema_Operator CO WITH (NOLOCK)
                           |    ON SP.CinOperator_strCode = CO.CinOperator_strCode
                           |LEFT OUTER JOIN tblDistributor D WITH (NOLOCK)
                           |    ON SP.Distrib_strCode = D.Distrib_strCode
                           |LEFT OUTER JOIN tblSessionAudioLang SAL WITH (NOLOCK)
                           |    ON SP.Session_strHOSessionID = SAL.Session_strHOSessionID
                           |LEFT OUTER JOIN tblSessionSubtitles SST WITH (NOLOCK)
                           |    ON SP.Session_strHOSessionID = SST.Session_strHOSessionID
                           |LEFT OUTER JOIN tblSession_Types ST WITH (NOLOCK)
                           |    ON SP.SType_strSessionTypeCode = ST.SType_strSessionTypeCode
                           |LEFT OUTER JOIN tblPrice_Group PG WITH (NOLOCK)
                           |    ON SP.PGroup_strCode = PG.PGroup_strCode
                           |LEFT OUTER JOIN tblEvent E WITH (NOLOCK)
                           |    ON SP.Event_strCode = E.Event_strCode
                           |WHERE SP.Session_lngHOCode IN ${vistaIds}
                           |""".stripMargin)
    // Counts audio-language rows per exact last-modified value after the watermark, oldest first,
    // giving the size of each timestamp group. The upper bound DATEADD(MINUTE, -10, GETDATE())
    // holds back recent changes: at 12:00 server time, rows stamped after 11:50 are not counted
    // yet. TOP limits the number of distinct dates here, not the number of rows.
    result.setProperty("audio-languages-last-modified-date-counts:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT TOP ${batchSize}
                          |   COUNT(*) AS count,
                          |   LA.LangAud_dtmLastModified AS date
                          |FROM tblLanguageAudio LA WITH (NOLOCK)
                          |WHERE
                          |   LA.LangAud_dtmLastModified > CONVERT(DATETIME,'${greatestLastModifiedDate}')
                          |AND
                          |   LA.LangAud_dtmLastModified <= DATEADD(MINUTE, -10, GETDATE())
                          |GROUP BY LA.LangAud_dtmLastModified
                          |ORDER BY LA.LangAud_dtmLastModified ASC
                          |""".stripMargin)
    // Same count, but the current time comes from ${GETDATE} instead of the server's GETDATE().
    // The substituted text must therefore be a datetime expression, and the ten-minute margin is
    // applied to that value.
    result.setProperty("audio-languages-last-modified-date-counts:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.0",
      """|SELECT TOP ${batchSize}
                          |   COUNT(*) AS count,
                          |   LA.LangAud_dtmLastModified AS date
                          |FROM tblLanguageAudio LA WITH (NOLOCK)
                          |WHERE
                          |   LA.LangAud_dtmLastModified > CONVERT(DATETIME,'${greatestLastModifiedDate}')
                          |AND
                          |   LA.LangAud_dtmLastModified <= DATEADD(MINUTE, -10, ${GETDATE})
                          |GROUP BY LA.LangAud_dtmLastModified
                          |ORDER BY LA.LangAud_dtmLastModified ASC
                          |""".stripMargin)
    // Fetches rows inside an inclusive last-modified window, then only codes above
    // ${currentBatchMaxId}, ordered by date and then code. ${currentBatchMaxId} is compared with a
    // text column but has no quotes in the template, so the substituted value must be a complete
    // SQL literal, for example 'EN' rather than EN.
    result.setProperty("audio-languages-by-last-modified:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT TOP ${batchSize}
                          |   LA.LangAud_strCode AS languageCode,
                          |   LA.LangAud_strDescription AS languageDescription,
                          |   LA.LangAud_strDisplayCode AS languageDisplayCode,
                          |   LA.LangAud_strSoundtrack AS languageIsSoundtrack,
                          |   LA.LangAud_strSubtitles AS languageIsSubtitles,
                          |   LA.LangAud_dtmLastModified AS lastModifiedDate
                          |FROM tblLanguageAudio LA WITH (NOLOCK)
                          |WHERE
                          |   LA.LangAud_dtmLastModified >= CONVERT(DATETIME,'${minLastModifiedDate}')
                          |AND
                          |   LA.LangAud_dtmLastModified <= CONVERT(DATETIME,'${maxLastModifiedDate}')
                          |AND
                          |   LA.LangAud_strCode > ${currentBatchMaxId}
                          |ORDER BY LA.LangAud_dtmLastModified, LA.LangAud_strCode ASC
                          |""".stripMargin)
    // Re-reads listed languages by code. The id list must carry its own parentheses and quoted
    // codes, for example ('EN','FR'), and a code that no longer exists simply returns no row.
    result.setProperty("audio-languages-by-id:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT
                          |   LA.LangAud_strCode AS languageCode,
                          |   LA.LangAud_strDescription AS languageDescription,
                          |   LA.LangAud_strDisplayCode AS languageDisplayCode,
                          |   LA.LangAud_strSoundtrack AS languageIsSoundtrack,
                          |   LA.LangAud_strSubtitles AS languageIsSubtitles,
                          |   LA.LangAud_dtmLastModified AS lastModifiedDate
                          |FROM tblLanguageAudio LA WITH (NOLOCK)
                          |WHERE
                          |   LA.LangAud_strCode IN ${vistaIds}
                          |""".stripMargin)
    // Per-timestamp counts for formats, with the same watermark, ten-minute margin and
    // TOP-on-dates behaviour as the audio-language count.
    result.setProperty("formats-last-modified-date-counts:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT TOP ${batchSize}
                          |   COUNT(*) AS count,
                          |   FO.Format_dtmLastModifiedDate AS date
                          |FROM tblFormat FO WITH (NOLOCK)
                          |WHERE
                          |   FO.Format_dtmLastModifiedDate > CONVERT(DATETIME,'${greatestLastModifiedDate}')
                          |AND
                          |   FO.Format_dtmLastModifiedDate <= DATEADD(MINUTE, -10, GETDATE())
                          |GROUP BY FO.Format_dtmLastModifiedDate
                          |ORDER BY FO.Format_dtmLastModifiedDate ASC
                          |""".stripMargin)
    // Format count that takes the current time from ${GETDATE}, like the matching audio-language
    // variant.
    result.setProperty("formats-last-modified-date-counts:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.0",
      """|SELECT TOP ${batchSize}
                          |   COUNT(*) AS count,
                          |   FO.Format_dtmLastModifiedDate AS date
                          |FROM tblFormat FO WITH (NOLOCK)
                          |WHERE
                          |   FO.Format_dtmLastModifiedDate > CONVERT(DATETIME,'${greatestLastModifiedDate}')
                          |AND
                          |   FO.Format_dtmLastModifiedDate <= DATEADD(MINUTE, -10, ${GETDATE})
                          |GROUP BY FO.Format_dtmLastModifiedDate
                          |ORDER BY FO.Format_dtmLastModifiedDate ASC
                          |""".stripMargin)
    // Format rows inside an inclusive date window and above a format-code cursor, ordered by date
    // and then code. ${currentBatchMaxId} again needs its own quotes because the template has
    // none.
    result.setProperty("formats-by-last-modified:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT TOP ${batchSize}
                          |   FO.Format_strCode AS formatCode,
                          |   FO.Format_strName AS formatName,
                          |   FO.Format_strShortName AS formatShortName,
                          |   FO.Format_strIsDigital AS isDigitalFormat,
                          |   FO.Format_strDefault AS isDefaultFormat,
                          |   FO.Format_dtmLastModifiedDate AS lastModifiedDate
                          |FROM tblFormat FO WITH (NOLOCK)
                          |WHERE
                          |   FO.Format_dtmLastModifiedDate >= CONVERT(DATETIME,'${minLastModifiedDate}')
                          |AND
                          |   FO.Format_dtmLastModifiedDate <= CONVERT(DATETIME,'${maxLastModifiedDate}')
                          |AND
                          |   FO.Format_strCode > ${currentBatchMaxId}
                          |ORDER BY FO.Format_dtmLastModifiedDate, FO.Format_strCode ASC
                          |""".stripMargin)
    // Re-reads listed formats by code. There is no TOP, so every listed code that exists comes
    // back.
    result.setProperty("formats-by-id:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.6.0",
      """|SELECT
                          |   FO.Format_strCode AS formatCode,
                          |   FO.Format_strName AS formatName,
                          |   FO.Format_strShortName AS formatShortName,
                          |   FO.Format_strIsDigital AS isDigitalFormat,
                          |   FO.Format_strDefault AS isDefaultFormat,
                          |   FO.Format_dtmLastModifiedDate AS lastModifiedDate
                          |FROM tblFormat FO WITH (NOLOCK)
                          |WHERE
                          |   FO.Format_strCode IN ${vistaIds}
                          |""".stripMargin)
    // Resolves up to two category names per film through two separate joins to tblFilmCategory,
    // one on FilmCat_strCode and one on FilmCat_strCode2. A code with no match leaves that column
    // NULL, and the film still returns one row.
    result.setProperty("genres-by-movie",
      """|SELECT
                          |   F.Film_strHOFilmCode AS internalPosMovieId,
                          |   FC.FilmCat_strName AS category,
                          |   FC2.FilmCat_strName AS category2
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblFilmCategory FC WITH (NOLOCK)
                          |    ON F.FilmCat_strCode = FC.FilmCat_strCode
                          |LEFT OUTER JOIN tblFilmCategory FC2 WITH (NOLOCK)
                          |    ON F.FilmCat_strCode2 = FC2.FilmCat_strCode
                          |WHERE F.Film_strHOFilmCode IN ${internalPosMovieIds}
                          |""".stripMargin)
    // Cinema-db form that reads only the first category and returns NULL AS category2, so its
    // result columns match genres-by-movie and one reader can handle both.
    result.setProperty("genres-by-movie-cinema-db",
      """|SELECT
                          |   F.Film_strCode AS internalPosMovieId,
                          |   FC.FilmCat_strName AS category,
                          |   NULL AS category2
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblFilmCategory FC WITH (NOLOCK)
                          |    ON F.FilmCat_strCode = FC.FilmCat_strCode
                          |WHERE F.Film_strCode IN ${internalPosMovieIds}
                          |""".stripMargin)
    // Returns one row per film attribute. Both joins are outer, so a film with no attributes still
    // returns one row with a NULL attributeName, while a film with three attributes returns three
    // rows.
    result.setProperty("attributes-by-movie",
      """|SELECT
                          |   F.Film_strHOFilmCode AS internalPosMovieId,
                          |   A.Attrib_strDescription AS attributeName
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblFilmAttribute FA WITH (NOLOCK)
                          |    ON F.Film_strCode = FA.Film_strCode
                          |LEFT OUTER JOIN tblAttribute A WITH (NOLOCK)
                          |    ON FA.Attrib_strCode = A.Attrib_strCode
                          |WHERE F.Film_strHOFilmCode IN ${internalPosMovieIds}
                          |""".stripMargin)
    // Cinema-db form of the attribute lookup, keyed on Film_strCode.
    result.setProperty("attributes-by-movie-cinema-db",
      """|SELECT
                          |   F.Film_strCode AS internalPosMovieId,
                          |   A.Attrib_strDescription AS attributeName
                          |FROM tblFilm F WITH (NOLOCK)
                          |LEFT OUTER JOIN tblFilmAttribute FA WITH (NOLOCK)
                          |    ON F.Film_strCode = FA.Film_strCode
                          |LEFT OUTER JOIN tblAttribute A WITH (NOLOCK)
                          |    ON FA.Attrib_strCode = A.Attrib_strCode
                          |WHERE F.Film_strCode IN ${internalPosMovieIds}
                          |""".stripMargin)
    // Counts distinct master item codes case-insensitively, leaving out items whose type is W or
    // C. Both item stub queries use the same type filter, so the count and the stubs cover the
    // same set of items.
    result.setProperty("item-count",
      """|SELECT count(distinct lower(Item_strMasterItemCode)) AS count
                          |FROM tblItem WITH (NOLOCK)
                          |WHERE Item_strItemType NOT IN ('W', 'C')
                          |""".stripMargin)
    // Cinema-db count over Item_strItemId, with the same W and C exclusion.
    result.setProperty("item-count-cinema-db",
      """|SELECT count(distinct lower(Item_strItemId)) AS count
                          |FROM tblItem WITH (NOLOCK)
                          |WHERE Item_strItemType NOT IN ('W', 'C')
                          |""".stripMargin)
    // Counts distinct ticket head-office codes case-insensitively, with no type filter. This and
    // the next key are single-line literals without stripMargin, so their SQL has no trailing
    // newline.
    result.setProperty("ticket-count",
      """SELECT count(distinct lower(TType_strHOCode)) AS count FROM tblTicketType WITH (NOLOCK)""")
    // Cinema-db ticket count over TType_strCode.
    result.setProperty("ticket-count-cinema-db",
      """SELECT count(distinct lower(TType_strCode)) AS count FROM tblTicketType WITH (NOLOCK)""")
    // Item stub paging by Item_dtmModifiedDate with the same >= watermark as the film stubs, so
    // boundary rows repeat. ORDER BY gives no direction, and SQL defaults that to ascending.
    result.setProperty("item-stubs-by-last-modified-date",
      """|SELECT TOP ${batchSize}
                          |    Item_strMasterItemCode AS internalPosCode,
                          |    Item_dtmModifiedDate AS lastModified
                          |FROM tblItem WITH (NOLOCK)
                          |WHERE Item_dtmModifiedDate >= CONVERT(DATETIME,'${latestKnownItemModifiedDate}')
                          |AND Item_strItemType NOT IN ('W', 'C')
                          |ORDER BY Item_dtmModifiedDate
                          |""".stripMargin)
    // Cinema-db item stubs keyed on Item_strItemId, with the same watermark and type filter.
    result.setProperty("item-stubs-by-last-modified-date-cinema-db",
      """|SELECT TOP ${batchSize}
                          |    Item_strItemId AS internalPosCode,
                          |    Item_dtmModifiedDate AS lastModified
                          |FROM tblItem WITH (NOLOCK)
                          |WHERE Item_dtmModifiedDate >= CONVERT(DATETIME,'${latestKnownItemModifiedDate}')
                          |AND Item_strItemType NOT IN ('W', 'C')
                          |ORDER BY Item_dtmModifiedDate
                          |""".stripMargin)
    // Ticket stub paging by TType_dtmModifiedDate with a >= watermark, ascending by default.
    result.setProperty("ticket-stubs-by-last-modified-date",
      """|SELECT TOP ${batchSize}
                          |    TType_strHOCode AS internalPosCode,
                          |    TType_dtmModifiedDate AS lastModified
                          |FROM tblTicketType WITH (NOLOCK)
                          |WHERE TType_dtmModifiedDate >= CONVERT(DATETIME,'${latestKnownTicketModifiedDate}')
                          |ORDER BY TType_dtmModifiedDate
                          |""".stripMargin)
    // Cinema-db ticket stubs keyed on TType_strCode.
    result.setProperty("ticket-stubs-by-last-modified-date-cinema-db",
      """|SELECT TOP ${batchSize}
                          |    TType_strCode AS internalPosCode,
                          |    TType_dtmModifiedDate AS lastModified
                          |FROM tblTicketType WITH (NOLOCK)
                          |WHERE TType_dtmModifiedDate >= CONVERT(DATETIME,'${latestKnownTicketModifiedDate}')
                          |ORDER BY TType_dtmModifiedDate
                          |""".stripMargin)
    // Item details for a list of master codes. The join to tblItem_Class is INNER, so an item
    // whose Class_strCode has no class row is dropped entirely rather than returned with a NULL
    // category. ${posCodes} must include its own parentheses.
    result.setProperty("items-by-internal-pos-codes",
      """|SELECT
                          |    Item_strMasterItemCode AS internalPosCode,
                          |    Item_dtmModifiedDate AS lastModified,
                          |    Item_strItemDescription AS description,
                          |    Class_strDescription AS category,
                          |    Item_strReport AS report
                          |FROM tblItem I WITH (NOLOCK)
                          |INNER JOIN tblItem_Class C WITH (NOLOCK)
                          |ON I.Class_strCode = C.Class_strCode
                          |WHERE Item_strMasterItemCode IN ${posCodes}
                          |""".stripMargin)
    // Cinema-db item details, filtered and keyed on Item_strItemId. The inner class join drops
    // unclassified items here as well.
    result.setProperty("items-by-internal-pos-codes-cinema-db",
      """|SELECT
                          |    Item_strItemId AS internalPosCode,
                          |    Item_dtmModifiedDate AS lastModified,
                          |    Item_strItemDescription AS description,
                          |    Class_strDescription AS category,
                          |    Item_strReport AS report
                          |FROM tblItem I WITH (NOLOCK)
                          |INNER JOIN tblItem_Class C WITH (NOLOCK)
                          |ON I.Class_strCode = C.Class_strCode
                          |WHERE Item_strItemId IN ${posCodes}
                          |""".stripMargin)
    // Ticket details with a caller-chosen report column. The CASE on ${reportCode} picks
    // TType_strReportCode1 for 1, TType_strReportCode2 for 2 and TType_strReportCode3 for anything
    // else, so 3, 0 or 7 all give the third column. A NULL matches no WHEN and also falls to the
    // third column. The inner join to tblTicket_Class drops tickets without a class row.
    result.setProperty("tickets-by-internal-pos-codes",
      """|SELECT
                          |    TType_strHOCode AS internalPosCode,
                          |    TType_dtmModifiedDate AS lastModified,
                          |    TType_strDescription AS description,
                          |    TC_strDescriptionHO AS category,
                          |    CASE ${reportCode}
                          |        WHEN 1 THEN TType_strReportCode1
                          |        WHEN 2 THEN TType_strReportCode2
                          |        ELSE TType_strReportCode3
                          |    END AS ticketType
                          |FROM tblTicketType T WITH (NOLOCK)
                          |INNER JOIN tblTicket_Class C WITH (NOLOCK)
                          |ON T.TC_intClassId = C.TC_intClassId
                          |WHERE TType_strHOCode IN ${posCodes}
                          |""".stripMargin)
    // Cinema-db ticket details keyed on TType_strCode, with the same report-column CASE.
    result.setProperty("tickets-by-internal-pos-codes-cinema-db",
      """|SELECT
                          |    TType_strCode AS internalPosCode,
                          |    TType_dtmModifiedDate AS lastModified,
                          |    TType_strDescription AS description,
                          |    TC_strDescriptionHO AS category,
                          |    CASE ${reportCode}
                          |        WHEN 1 THEN TType_strReportCode1
                          |        WHEN 2 THEN TType_strReportCode2
                          |        ELSE TType_strReportCode3
                          |    END AS ticketType
                          |FROM tblTicketType T WITH (NOLOCK)
                          |INNER JOIN tblTicket_Class C WITH (NOLOCK)
                          |ON T.TC_intClassId = C.TC_intClassId
                          |WHERE TType_strCode IN ${posCodes}
                          |""".stripMargin)
    // Reads the installed product version string from tblProduct for the head-office product code.
    // A missing row gives an empty result rather than an error. The loyalty catalogue has a key
    // with the same name that differs only in the product code.
    result.setProperty("product-version",
      """|SELECT
                          |  Product_strVersion AS versionString
                          |FROM
                          |  tblProduct
                          |WHERE
                          |  Product_strCode = 'HEADOFFICE'
                          |""".stripMargin)
    // Lists cinemas with their operator, region, territory, zone and country. The operator join is
    // a LEFT JOIN, but the WHERE test on cop.CinOperator_strHOOperatorCode discards rows where no
    // operator matched, so cinemas without an operator head-office code are absent, and a cinema
    // with two such operators appears twice. The region, territory, zone and country joins stay
    // outer, so a missing code gives NULL descriptions. tblCinema itself has no NOLOCK hint.
    result.setProperty("ho-cinemas:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.7.0",
      """|SELECT
                          |  c.Cinema_strCode AS headOfficeCode,
                          |  cop.CinOperator_strCode AS headOfficeOperatorCode,
                          |  cop.CinOperator_strName AS headOfficeOperatorName,
                          |  cop.CinOperator_strHOOperatorCode AS cinemaOperatorHeadOfficeCode,
                          |  c.Cinema_strBranchNo AS branchNo,
                          |  c.Cinema_strName AS name,
                          |  c.Cinema_strShortName AS nameShort,
                          |  c.Cinema_strNameLegal AS nameLegal,
                          |  c.Cinema_strAddress1 AS address1,
                          |  c.Cinema_strAddress2 AS address2,
                          |  c.Cinema_strAddress3 AS address3,
                          |  c.Cinema_strAddress4 AS address4,
                          |  c.Cinema_strHeadOfficeAddr1 AS headOfficeAddress1,
                          |  c.Cinema_strHeadOfficeAddr2 AS headOfficeAddress2,
                          |  c.Cinema_strHeadOfficeAddr3 AS headOfficeAddress3,
                          |  c.Cinema_strHeadOfficeAddr4 AS headOfficeAddress4,
                          |  c.Cinema_strPhone1 AS phone1,
                          |  c.Cinema_strPhone2 AS phone2,
                          |  c.Cinema_strFax AS fax,
                          |  c.Cinema_strContact AS contact,
                          |  c.Cinema_strHomePhone AS homePhone,
                          |  c.Cinema_strDescription AS description,
                          |  c.Cinema_dtmOpeningDate AS openingDate,
                          |  c.Cinema_strTicketMsg AS ticketMsg,
                          |  c.Cinema_strTicketMsg2 AS ticketMsg2,
                          |  c.Cinema_strReceiptText1 AS receiptText1,
                          |  c.Cinema_strReceiptText2 AS receiptText2,
                          |  c.Cinema_strReceiptText3 AS receiptText3,
                          |  c.Cinema_strReceiptText4 AS receiptText4,
                          |  c.Cinema_strReceiptText5 AS receiptText5,
                          |  c.Cinema_strReceiptText6 AS receiptText6,
                          |  c.Cinema_intMaxScreens AS maxScreens,
                          |  c.CinTerritory_strCode AS territoryCode,
                          |  ct.CinTerritory_strDescription AS territoryDescription,
                          |  c.CinRegion_strCode AS regionCode,
                          |  cr.CinRegion_strDescription AS regionDescription,
                          |  c.CinZone_strCode AS zoneCode,
                          |  cz.CinZone_strDescription AS zoneDescription,
                          |  c.Cinema_strNameAlt AS nameAlt,
                          |  c.Cinema_strShortNameAlt AS nameShortAlt,
                          |  c.Cinema_strAddress1Alt AS addressAlt1,
                          |  c.Cinema_strAddress2Alt AS addressAlt2,
                          |  c.Cinema_strAddress3Alt AS addressAlt3,
                          |  c.Cinema_strAddress4Alt AS addressAlt4,
                          |  c.Cinema_strTicketMsgAlt AS ticketMsgAlt,
                          |  c.Cinema_strTicketMsg2Alt AS ticketMsgAlt2,
                          |  c.Cinema_strReceiptText1Alt AS receiptTextAlt1,
                          |  c.Cinema_strReceiptText2Alt AS receiptTextAlt2,
                          |  c.Cinema_strReceiptText3Alt AS receiptTextAlt3,
                          |  c.Cinema_strReceiptText4Alt AS receiptTextAlt4,
                          |  c.Cinema_strReceiptText5Alt AS receiptTextAlt5,
                          |  c.Cinema_strReceiptText6Alt AS receiptTextAlt6,
                          |  c.Cinema_strNationalId AS nationalId,
                          |  c.Cinema_decLatitude AS latitude,
                          |  c.Cinema_decLongitude AS longitude,
                          |  c.Cinema_strParkingInfo AS parkingInfo,
                          |  c.Cinema_strParkingInfoAlt AS parkingInfoAlt,
                          |  c.Cinema_strTransportInfo AS transportInfo,
                          |  c.Cinema_strTransportInfoAlt AS transportInfoAlt,
                          |  c.Cinema_dtmModifiedDate AS modifiedDate,
                          |  c.Cinema_strEmail AS email,
                          |  c.Country_strCode AS countryCode,
                          |  co.Country_strName AS countryName,
                          |  co.Country_strExternalCode AS countryExternalCode
                          |FROM
                          |  tblCinema c
                          |LEFT JOIN tblCin_Region cr WITH (NOLOCK) ON c.CinRegion_strCode = cr.CinRegion_strCode
                          |LEFT JOIN tblCin_Territory ct WITH (NOLOCK) ON c.CinTerritory_strCode = ct.CinTerritory_strCode
                          |LEFT JOIN tblCin_Zone cz WITH (NOLOCK) ON c.CinZone_strCode = cz.CinZone_strCode
                          |LEFT JOIN tblCountry co WITH (NOLOCK) ON c.Country_strCode = co.Country_strCode
                          |LEFT JOIN tblCinema_Operator cop WITH (NOLOCK) ON c.Cinema_strCode = cop.Cinema_strCode
                          |WHERE cop.CinOperator_strHOOperatorCode IS NOT NULL
                          |""".stripMargin)
    // Returns the populated instance. To add a head-office key, add a setProperty call before this
    // line, because nothing in the object writes to the cached catalogue later.
    result
  }

  /**
   * Builds a fresh loyalty catalogue on each call, like createHeadOfficeQueries, while the lazy
   * loyaltyQueries keeps the one shared copy. Most keys read membership, person, balance and
   * transaction tables; the potential-member keys read the tblPotentialMember_ tables instead.
   */
  def createLoyaltyQueries: java.util.Properties = {
    // A separate instance from the head-office catalogue, so a key present in both never clashes.
    val result = new java.util.Properties()

    // Same version value as the head-office catalogue.
    result.setProperty("version", "1370")
    // Same minimal health check as the head-office catalogue. It proves connectivity, not that any
    // loyalty table exists.
    result.setProperty("healthcheck", "SELECT GETDATE()")
    // Same dbo function call as the head-office catalogue, and it fails in the same way when that
    // function is missing.
    result.setProperty("get-local-date", "SELECT dbo.GetLocalDate()")
    // Member details by membership id. Every join is outer, so a membership without person, level,
    // club or sales-channel rows still returns one row with NULLs. Birthday joins the day, month,
    // century and year parts, so 5, March, 19 and 85 give '5 March 1985', and it converts only
    // when ISDATE returns 1, so bad parts give NULL instead of an error.
    // ${fetchAnonymousFromPersonTable} = 1 reads person_isAnonymous and any other value yields 0.
    // ${fetchAnniversaryDateFromPersonTable} = 1 reads the person anniversary date; otherwise the
    // membership transaction anniversary date is used.
    result.setProperty("members-by-id",
      """|SELECT
                          |    m.membership_id AS internalLoyaltyMemberId,
                          |    m.membership_creationDate AS membershipCreated,
                          |    sc.salesChannels_id AS registrationSourceId,
                          |    sc.salesChannels_name AS registrationSourceName,
                          |    sc.salesChannels_code AS registrationSourceCode,
                          |    m.membership_activated AS membershipActivated,
                          |    m.membership_deleted AS membershipDeleted,
                          |    m.membership_expires AS membershipExpires,
                          |    m.membership_followUpRequired AS followUpRequired,
                          |    p.person_deleted as personDeleted,
                          |    p.person_lastChangeDate AS personLastUpdated,
                          |    p.person_gender AS gender,
                          |    p.person_firstName AS firstName,
                          |    p.person_lastName AS lastName,
                          |    p.person_email AS email,
                          |    CASE WHEN ISDATE(person_birthdayDate + ' ' + person_birthdayMonth + ' ' + person_centuryOfBirth + person_yearOfBirth) = 1
                          |  THEN CONVERT(DATETIME, person_birthdayDate + ' ' + person_birthdayMonth + ' ' + person_centuryOfBirth + person_yearOfBirth)
                          |  ELSE NULL END AS birthday,
                          |    p.person_mobilePhone AS mobilePhone,
                          |    p.person_homePhone AS homePhone,
                          |    p.person_country AS country,
                          |    p.person_state AS state,
                          |    p.person_town AS town,
                          |    p.person_suburb AS suburb,
                          |    p.person_postcode AS postcode,
                          |    p.person_workPostCode AS workPostCode,
                          |    p.person_wishToReceiveEmail AS wishToReceiveEmail,
                          |    p.person_wishToReceiveMail AS wishToReceiveMail,
                          |    p.person_wishToReceivePhone AS wishToReceivePhone,
                          |    p.person_wishToReceiveFax AS wishToReceiveFax,
                          |    p.person_wishToReceiveSMS AS wishToReceiveSMS,
                          |    p.person_wishContactThirdParty AS wishContactThirdParty,
                          |    p.person_mailingFrequency as mailingFrequency,
                          |    p.person_badEmail as vistaBadEmail,
                          |    CASE ${fetchAnonymousFromPersonTable}
                          |        WHEN 1 THEN p.person_isAnonymous
                          |        ELSE 0
                          |    END AS isAnonymous,
                          |    l.level_id AS internalPosTierId,
                          |    l.level_name AS internalPosTierName,
                          |    CASE ${fetchAnniversaryDateFromPersonTable}
                          |        WHEN 1 THEN p.person_anniversaryDate
                          |        ELSE m.membership_transactionAnniversaryDate
                          |    END AS membershipAnniversaryDate,
                          |    m.membership_clubid as clubId,
                          |    mc.club_name as clubName
                          |FROM cognetic_members_membership m WITH (NOLOCK)
                          |    LEFT OUTER JOIN cognetic_core_person p WITH (NOLOCK) ON p.person_id = m.membership_personid
                          |    LEFT OUTER JOIN cognetic_members_level l WITH (NOLOCK) ON l.level_id = m.membership_levelid
                          |    LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK) ON c.complex_id = m.membership_joinedComplexid
                          |    LEFT OUTER JOIN cognetic_configuration_timeZone t WITH (NOLOCK) ON t.timeZone_id = c.complex_timeZoneid
                          |    LEFT OUTER JOIN cognetic_members_club mc WITH (NOLOCK) ON mc.club_id = m.membership_clubid
                          |    LEFT OUTER JOIN cognetic_setup_salesChannels sc WITH (NOLOCK) ON sc.salesChannels_code = m.membership_salesChannelActivated
                          |WHERE m.membership_id IN ${internalLoyaltyMemberIds}
                          |""".stripMargin)
    // Variant for an older product tag, identical to the unversioned query except that isAnonymous
    // is the constant 0. ${fetchAnonymousFromPersonTable} does not appear in it, while the
    // anniversary CASE still needs its flag.
    result.setProperty("members-by-id:minVistaProductVersion=4.4.0:minConnectorVersion=3.6.1",
      """|SELECT
                          |    m.membership_id AS internalLoyaltyMemberId,
                          |    m.membership_creationDate AS membershipCreated,
                          |    sc.salesChannels_id AS registrationSourceId,
                          |    sc.salesChannels_name AS registrationSourceName,
                          |    sc.salesChannels_code AS registrationSourceCode,
                          |    m.membership_activated AS membershipActivated,
                          |    m.membership_deleted AS membershipDeleted,
                          |    m.membership_expires AS membershipExpires,
                          |    m.membership_followUpRequired AS followUpRequired,
                          |    p.person_deleted as personDeleted,
                          |    p.person_lastChangeDate AS personLastUpdated,
                          |    p.person_gender AS gender,
                          |    p.person_firstName AS firstName,
                          |    p.person_lastName AS lastName,
                          |    p.person_email AS email,
                          |    CASE WHEN ISDATE(person_birthdayDate + ' ' + person_birthdayMonth + ' ' + person_centuryOfBirth + person_yearOfBirth) = 1
                          |  THEN CONVERT(DATETIME, person_birthdayDate + ' ' + person_birthdayMonth + ' ' + person_centuryOfBirth + person_yearOfBirth)
                          |  ELSE NULL END AS birthday,
                          |    p.person_mobilePhone AS mobilePhone,
                          |    p.person_homePhone AS homePhone,
                          |    p.person_country AS country,
                          |    p.person_state AS state,
                          |    p.person_town AS town,
                          |    p.person_suburb AS suburb,
                          |    p.person_postcode AS postcode,
                          |    p.person_workPostCode AS workPostCode,
                          |    p.person_wishToReceiveEmail AS wishToReceiveEmail,
                          |    p.person_wishToReceiveMail AS wishToReceiveMail,
                          |    p.person_wishToReceivePhone AS wishToReceivePhone,
                          |    p.person_wishToReceiveFax AS wishToReceiveFax,
                          |    p.person_wishToReceiveSMS AS wishToReceiveSMS,
                          |    p.person_wishContactThirdParty AS wishContactThirdParty,
                          |    p.person_mailingFrequency as mailingFrequency,
                          |    p.person_badEmail as vistaBadEmail,
                          |    0 AS isAnonymous,
                          |    l.level_id AS internalPosTierId,
                          |    l.level_name AS internalPosTierName,
                          |    CASE ${fetchAnniversaryDateFromPersonTable}
                          |        WHEN 1 THEN p.person_anniversaryDate
                          |        ELSE m.membership_transactionAnniversaryDate
                          |    END AS membershipAnniversaryDate,
                          |    m.membership_clubid as clubId,
                          |    mc.club_name as clubName
                          |FROM cognetic_members_membership m WITH (NOLOCK)
                          |    LEFT OUTER JOIN cognetic_core_person p WITH (NOLOCK) ON p.person_id = m.membership_personid
                          |    LEFT OUTER JOIN cognetic_members_level l WITH (NOLOCK) ON l.level_id = m.membership_levelid
                          |    LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK) ON c.complex_id = m.membership_joinedComplexid
                          |    LEFT OUTER JOIN cognetic_configuration_timeZone t WITH (NOLOCK) ON t.timeZone_id = c.complex_timeZoneid
                          |    LEFT OUTER JOIN cognetic_members_club mc WITH (NOLOCK) ON mc.club_id = m.membership_clubid
                          |    LEFT OUTER JOIN cognetic_setup_salesChannels sc WITH (NOLOCK) ON sc.salesChannels_code = m.membership_salesChannelActivated
                          |WHERE m.membership_id IN ${internalLoyaltyMemberIds}
                          |""".stripMargin)
    // Same text as the unversioned member query, including the anonymous-flag CASE, under a later
    // product tag. A column change made to one of the two should be mirrored in the other.
    result.setProperty("members-by-id:minVistaProductVersion=4.5.1:minConnectorVersion=3.6.1",
      """|SELECT
                          |    m.membership_id AS internalLoyaltyMemberId,
                          |    m.membership_creationDate AS membershipCreated,
                          |    sc.salesChannels_id AS registrationSourceId,
                          |    sc.salesChannels_name AS registrationSourceName,
                          |    sc.salesChannels_code AS registrationSourceCode,
                          |    m.membership_activated AS membershipActivated,
                          |    m.membership_deleted AS membershipDeleted,
                          |    m.membership_expires AS membershipExpires,
                          |    m.membership_followUpRequired AS followUpRequired,
                          |    p.person_deleted as personDeleted,
                          |    p.person_lastChangeDate AS personLastUpdated,
                          |    p.person_gender AS gender,
                          |    p.person_firstName AS firstName,
                          |    p.person_lastName AS lastName,
                          |    p.person_email AS email,
                          |    CASE WHEN ISDATE(person_birthdayDate + ' ' + person_birthdayMonth + ' ' + person_centuryOfBirth + person_yearOfBirth) = 1
                          |  THEN CONVERT(DATETIME, person_birthdayDate + ' ' + person_birthdayMonth + ' ' + person_centuryOfBirth + person_yearOfBirth)
                          |  ELSE NULL END AS birthday,
                          |    p.person_mobilePhone AS mobilePhone,
                          |    p.person_homePhone AS homePhone,
                          |    p.person_country AS country,
                          |    p.person_state AS state,
                          |    p.person_town AS town,
                          |    p.person_suburb AS suburb,
                          |    p.person_postcode AS postcode,
                          |    p.person_workPostCode AS workPostCode,
                          |    p.person_wishToReceiveEmail AS wishToReceiveEmail,
                          |    p.person_wishToReceiveMail AS wishToReceiveMail,
                          |    p.person_wishToReceivePhone AS wishToReceivePhone,
                          |    p.person_wishToReceiveFax AS wishToReceiveFax,
                          |    p.person_wishToReceiveSMS AS wishToReceiveSMS,
                          |    p.person_wishContactThirdParty AS wishContactThirdParty,
                          |    p.person_mailingFrequency as mailingFrequency,
                          |    p.person_badEmail as vistaBadEmail,
                          |    CASE ${fetchAnonymousFromPersonTable}
                          |        WHEN 1 THEN p.person_isAnonymous
                          |        ELSE 0
                          |    END AS isAnonymous,
                          |    l.level_id AS internalPosTierId,
                          |    l.level_name AS internalPosTierName,
                          |    CASE ${fetchAnniversaryDateFromPersonTable}
                          |        WHEN 1 THEN p.person_anniversaryDate
                          |        ELSE m.membership_transactionAnniversaryDate
                          |    END AS membershipAnniversaryDate,
                          |    m.membership_clubid as clubId,
                          |    mc.club_name as clubName
                          |FROM cognetic_members_membership m WITH (NOLOCK)
                          |    LEFT OUTER JOIN cognetic_core_person p WITH (NOLOCK) ON p.person_id = m.membership_personid
                          |    LEFT OUTER JOIN cognetic_members_level l WITH (NOLOCK) ON l.level_id = m.membership_levelid
                          |    LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK) ON c.complex_id = m.membership_joinedComplexid
                          |    LEFT OUTER JOIN cognetic_configuration_timeZone t WITH (NOLOCK) ON t.timeZone_id = c.complex_timeZoneid
                          |    LEFT OUTER JOIN cognetic_members_club mc WITH (NOLOCK) ON mc.club_id = m.membership_clubid
                          |    LEFT OUTER JOIN cognetic_setup_salesChannels sc WITH (NOLOCK) ON sc.salesChannels_code = m.membership_salesChannelActivated
                          |WHERE m.membership_id IN ${internalLoyaltyMemberIds}
                          |""".stripMargin)
    // Latest tagged member query. It adds devicePushToken and devicePushPlatform from the person
    // row just before isAnonymous, and uses both flags as the unversioned query does.
    result.setProperty("members-by-id:minVistaProductVersion=5.0.5:minConnectorVersion=3.8.0",
      """|SELECT
                          |    m.membership_id AS internalLoyaltyMemberId,
                          |    m.membership_creationDate AS membershipCreated,
                          |    sc.salesChannels_id AS registrationSourceId,
                          |    sc.salesChannels_name AS registrationSourceName,
                          |    sc.salesChannels_code AS registrationSourceCode,
                          |    m.membership_activated AS membershipActivated,
                          |    m.membership_deleted AS membershipDeleted,
                          |    m.membership_expires AS membershipExpires,
                          |    m.membership_followUpRequired AS followUpRequired,
                          |    p.person_deleted as personDeleted,
                          |    p.person_lastChangeDate AS personLastUpdated,
                          |    p.person_gender AS gender,
                          |    p.person_firstName AS firstName,
                          |    p.person_lastName AS lastName,
                          |    p.person_email AS email,
                          |    CASE WHEN ISDATE(person_birthdayDate + ' ' + person_birthdayMonth + ' ' + person_centuryOfBirth + person_yearOfBirth) = 1
                          |  THEN CONVERT(DATETIME, person_birthdayDate + ' ' + person_birthdayMonth + ' ' + person_centuryOfBirth + person_yearOfBirth)
                          |  ELSE NULL END AS birthday,
                          |    p.person_mobilePhone AS mobilePhone,
                          |    p.person_homePhone AS homePhone,
                          |    p.person_country AS country,
                          |    p.person_state AS state,
                          |    p.person_town AS town,
                          |    p.person_suburb AS suburb,
                          |    p.person_postcode AS postcode,
                          |    p.person_workPostCode AS workPostCode,
                          |    p.person_wishToReceiveEmail AS wishToReceiveEmail,
                          |    p.person_wishToReceiveMail AS wishToReceiveMail,
                          |    p.person_wishToReceivePhone AS wishToReceivePhone,
                          |    p.person_wishToReceiveFax AS wishToReceiveFax,
                          |    p.person_wishToReceiveSMS AS wishToReceiveSMS,
                          |    p.person_wishContactThirdParty AS wishContactThirdParty,
                          |    p.person_mailingFrequency as mailingFrequency,
                          |    p.person_badEmail as vistaBadEmail,
                          |    p.person_devicePushToken AS devicePushToken,
                          |    p.person_devicePushPlatform AS devicePushPlatform,
                          |    CASE ${fetchAnonymousFromPersonTable}
                          |        WHEN 1 THEN p.person_isAnonymous
                          |        ELSE 0
                          |    END AS isAnonymous,
                          |    l.level_id AS internalPosTierId,
                          |    l.level_name AS internalPosTierName,
                          |    CASE ${fetchAnniversaryDateFromPersonTable}
                          |        WHEN 1 THEN p.person_anniversaryDate
                          |        ELSE m.membership_transactionAnniversaryDate
                          |    END AS membershipAnniversaryDate,
                          |    m.membership_clubid as clubId,
                          |    mc.club_name as clubName
                          |FROM cognetic_members_membership m WITH (NOLOCK)
                          |    LEFT OUTER JOIN cognetic_core_person p WITH (NOLOCK) ON p.person_id = m.membership_personid
                          |    LEFT OUTER JOIN cognetic_members_level l WITH (NOLOCK) ON l.level_id = m.membership_levelid
                          |    LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK) ON c.complex_id = m.membership_joinedComplexid
                          |    LEFT OUTER JOIN cognetic_configuration_timeZone t WITH (NOLOCK) ON t.timeZone_id = c.complex_timeZoneid
                          |    LEFT OUTER JOIN cognetic_members_club mc WITH (NOLOCK) ON mc.club_id = m.membership_clubid
                          |    LEFT OUTER JOIN cognetic_setup_salesChannels sc WITH (NOLOCK) ON sc.salesChannels_code = m.membership_salesChannelActivated
                          |WHERE m.membership_id IN ${internalLoyaltyMemberIds}
                          |""".stripMargin)
    // Pages member ids by creation date within the clubs in ${clubId}. That placeholder sits
    // inside parentheses, so it must be a comma-separated list such as 1, 2. Both cursors apply:
    // creation date at or after the watermark, and membership_id above
    // '${lastFetchedLoyaltyMemberId}', whose quotes are part of the template. The two join slots
    // sit between FROM and WHERE and must be empty or complete JOIN clauses. The country slot
    // follows an AND condition, so it must be empty or start with AND.
    result.setProperty("memberstubs-by-creation-date",
      """|SELECT TOP ${batchSize}
                          |    m.membership_id AS internalLoyaltyMemberId,
                          |    m.membership_creationDate AS membershipCreated
                          |FROM cognetic_members_membership m WITH (NOLOCK)
                          |${potentialInnerJoinForTransactedMembers}
                          |${potentialJoinForPerson}
                          |WHERE m.membership_clubid IN (${clubId})
                          |  AND m.membership_creationDate >= CONVERT(DATETIME,'${latestKnownMembershipCreationDate}')
                          |  AND m.membership_id > '${lastFetchedLoyaltyMemberId}'
                          |  ${potentialPersonCountryClause}
                          |ORDER BY m.membership_creationDate ASC, m.membership_id ASC
                          |""".stripMargin)
    // Pages by person change time instead of creation time. The person join is INNER here, so
    // memberships without a person row never appear, and there is no ${potentialJoinForPerson}
    // slot because the person table is already joined. The id cursor and the ordering by time and
    // then id work as in memberstubs-by-creation-date.
    result.setProperty("memberstubs-by-person-last-updated",
      """|SELECT TOP ${batchSize}
                          |    m.membership_id AS internalLoyaltyMemberId,
                          |    p.person_lastChangeDate AS personLastUpdated
                          |FROM cognetic_members_membership m WITH (NOLOCK)
                          |INNER JOIN cognetic_core_person p WITH (NOLOCK) ON p.person_id = m.membership_personid
                          |${potentialInnerJoinForTransactedMembers}
                          |WHERE m.membership_clubid IN (${clubId})
                          |    AND p.person_lastChangeDate >= CONVERT(DATETIME,'${latestKnownPersonLastUpdated}')
                          |    AND m.membership_id > '${lastFetchedLoyaltyMemberId}'
                          |    ${potentialPersonCountryClause}
                          |ORDER BY p.person_lastChangeDate ASC, m.membership_id ASC
                          |""".stripMargin)
    // The inner query takes the next ${batchSize} log entries with ids above
    // ${greatestKnownUserLogId}, filtered by club and the optional slots. The outer query
    // collapses them to one row per member that carries the member's highest log id in the batch.
    // For example, ids 101, 102 and 105 for one member and 103 for another give two rows, 105 and
    // 103. The outer result has no ORDER BY, so the next cursor is the greatest userLogId over all
    // rows, not the value in the last row.
    result.setProperty("memberstubs-by-userlog-id",
      """|SELECT
                          |    MAX(l.userLog_id) AS userLogId,
                          |    l.userLog_membershipID AS internalLoyaltyMemberId
                          |FROM (
                          |    SELECT TOP ${batchSize}
                          |        l.userLog_id,
                          |        l.userLog_membershipID
                          |    FROM cognetic_core_userLog l WITH (NOLOCK)
                          |    INNER JOIN cognetic_members_membership m WITH (NOLOCK) ON l.userLog_membershipID = m.membership_id
                          |    ${potentialInnerJoinForTransactedMembers}
                          |    ${potentialJoinForPerson}
                          |    WHERE l.userLog_id > ${greatestKnownUserLogId}
                          |    AND m.membership_clubid IN (${clubId})
                          |    ${potentialPersonCountryClause}
                          |    ORDER BY l.userLog_id ASC
                          |) l
                          |GROUP BY l.userLog_membershipID
                          |""".stripMargin)
    // Returns the highest log id overall. An empty log table still yields one row, holding NULL.
    result.setProperty("max-userlog-id",
      """|SELECT MAX(l.userLog_id) as maxUserLogId
                          |FROM cognetic_core_userLog l with (NOLOCK)
                          |""".stripMargin)
    // Highest log id among entries strictly before the given time. It returns NULL when no entry
    // is earlier, for example when the time precedes every entry.
    result.setProperty("max-userlog-id-capped-by-entry",
      """|SELECT MAX(l.userLog_id) as maxUserLogId
                          |FROM cognetic_core_userLog l with (NOLOCK)
                          |WHERE l.userLog_timeOfAction < CONVERT(DATETIME,'${latestKnownUserlogEntry}')
                          |""".stripMargin)
    // WHERE 1 = 2 is never true, so this always returns an empty result that still carries the
    // internalLoyaltyMemberId and latestUserlogEntry columns. ${batchSize} must still be valid SQL
    // for the statement to parse.
    result.setProperty("memberstubs-by-userlog-time",
      """|SELECT TOP ${batchSize}
                          |    l.userLog_membershipID AS internalLoyaltyMemberId,
                          |    l.userLog_timeOfAction AS latestUserlogEntry
                          |FROM cognetic_core_userLog l WITH (NOLOCK)
                          |WHERE 1 = 2
                          |""".stripMargin)
    // Pairs two activity-log rows: a TR row whose idLink points at a TS row. The TR row's member
    // is returned as internalLoyaltyMemberId and the TS row's member as
    // internalMergedWithLoyaltyMemberId. It pages by TR time at or after the watermark and TR
    // member id above '${lastFetchedMergeLoyaltyMemberId}', ordered the same way, and only for
    // memberships in ${clubId}. None of the three tables has a NOLOCK hint.
    result.setProperty("merged-memberstubs-by-activitylog-time",
      """|SELECT TOP ${batchSize}
                          |    tr.activityLog_membershipid AS internalLoyaltyMemberId,
                          |    ts.activityLog_membershipid AS internalMergedWithLoyaltyMemberId,
                          |    tr.activityLog_time AS latestMergeActivitylogEntry
                          |FROM
                          |    cognetic_members_activityLog tr
                          |INNER JOIN cognetic_members_activityLog ts ON tr.activityLog_idLink = ts.activityLog_id
                          |INNER JOIN cognetic_members_membership m ON tr.activityLog_membershipid = m.membership_id
                          |WHERE tr.activityLog_time >= CONVERT(DATETIME,'${latestKnownMergeActivitylogEntry}')
                          |    AND tr.activityLog_membershipid > '${lastFetchedMergeLoyaltyMemberId}'
                          |    AND tr.activityLog_action = 'TR'
                          |    AND ts.activityLog_action = 'TS'
                          |    AND m.membership_clubid IN (${clubId})
                          |ORDER BY tr.activityLog_time ASC, tr.activityLog_membershipid ASC
                          |""".stripMargin)
    // Cards per member, skipping any card whose number is NULL. The status join converts
    // memberStatus_id to NVARCHAR so it can be compared with card_status as text. A status with no
    // match leaves status NULL but keeps the card row.
    result.setProperty("member-cards",
      """|SELECT
                          |    c.card_membershipid AS internalLoyaltyMemberId,
                          |    c.card_cardNumber AS cardNumber,
                          |    c.card_expires AS cardExpiry,
                          |    s.memberStatus_name AS status
                          |FROM cognetic_members_card c WITH (NOLOCK)
                          |LEFT OUTER JOIN cognetic_setup_memberStatus s WITH (NOLOCK)
                          |    ON CONVERT(NVARCHAR, s.memberStatus_id) = c.card_status
                          |WHERE c.card_membershipid IN ${internalLoyaltyMemberIds}
                          |    AND c.card_cardNumber IS NOT NULL
                          |""".stripMargin)
    // Preference names per member through the person-preference link. Both joins are inner and
    // NULL names are filtered out, so a member with no named preference returns no rows.
    result.setProperty("member-preferences",
      """|SELECT
                          |  m.membership_id AS internalLoyaltyMemberId,
                          |  p.preference_name AS preference,
                          |    p.preference_id as loyaltyId
                          |FROM cognetic_members_personPreference pp WITH (NOLOCK)
                          |  INNER JOIN cognetic_members_membership m WITH (NOLOCK) ON m.membership_personid = pp.person_id
                          |  INNER JOIN cognetic_rules_preference p WITH (NOLOCK) ON p.preference_id = pp.person_preferenceid
                          |WHERE m.membership_id IN ${internalLoyaltyMemberIds}
                          |    AND p.preference_name IS NOT NULL
                          |""".stripMargin)
    // Cinemas linked to each member's person. favourite compares each linked complex with the
    // person's preferred complex: equal gives 1, while a different or NULL preferred id gives 0.
    // The time-zone and person joins are outer, so a missing zone leaves timeZone NULL.
    result.setProperty("member-preferred-cinemas",
      """|SELECT
                          |  m.membership_id AS internalLoyaltyMemberId,
                          |  c.complex_code AS complexCode,
                          |  c.complex_name AS complexName,
                          |  c.complex_id AS loyaltyComplexId,
                          |  t.timeZone_name AS timeZone,
                          |    CASE WHEN p.person_preferredComplexid = c.complex_id THEN 1 ELSE 0 END AS favourite
                          |FROM cognetic_members_personComplex pc WITH (NOLOCK)
                          |  INNER JOIN cognetic_members_membership m WITH (NOLOCK) ON m.membership_personid = pc.person_id
                          |  INNER JOIN cognetic_campaigns_complex c WITH (NOLOCK) ON c.complex_id = pc.person_complexid
                          |  LEFT OUTER JOIN cognetic_configuration_timeZone t WITH (NOLOCK) ON t.timeZone_id = c.complex_timeZoneid
                          |  LEFT OUTER JOIN cognetic_core_person p WITH (NOLOCK) ON p.person_id = m.membership_personid
                          |WHERE m.membership_id IN ${internalLoyaltyMemberIds}
                          |""".stripMargin)
    // Genre names per member via the person-genre link. The inner joins drop any link whose genre
    // row is missing.
    result.setProperty("member-preferred-genres",
      """|SELECT
                          |  m.membership_id AS internalLoyaltyMemberId,
                          |  g.genre_name AS genre
                          |FROM cognetic_members_personGenre pg WITH (NOLOCK)
                          |  INNER JOIN cognetic_members_membership m WITH (NOLOCK) ON m.membership_personid = pg.person_id
                          |  INNER JOIN cognetic_rules_genre g WITH (NOLOCK) ON g.genre_id = pg.person_genreid
                          |WHERE m.membership_id IN ${internalLoyaltyMemberIds}
                          |""".stripMargin)
    // Maps a member's language code to a tblLanguage row through the shared IETF tag. Every join
    // is inner, so a member whose person, language code or tag has no match returns no row.
    result.setProperty("member-preferred-language",
      """|SELECT
                          |  m.membership_id AS internalLoyaltyMemberId,
                          |  vl.Lang_strEnglishDesc AS languageName,
                          |  vl.Lang_strIETF_Tag AS languageCode
                          |FROM cognetic_members_membership m WITH (NOLOCK)
                          |  INNER JOIN cognetic_core_person p WITH (NOLOCK) ON p.person_id = m.membership_personid
                          |  INNER JOIN cognetic_core_language l WITH (NOLOCK) ON l.language_code = p.person_languagecode
                          |  INNER JOIN tblLanguage vl WITH (NOLOCK) ON vl.Lang_strIETF_Tag = l.Lang_strIETF_Tag
                          |WHERE m.membership_id IN ${internalLoyaltyMemberIds}
                          |""".stripMargin)
    // Log entries per member, limited to the actions in ${actionIds}. Like the member list, that
    // list must include its own parentheses. Each entry comes with the old and new level ids
    // recorded on it.
    result.setProperty("member-status-log",
      """|SELECT
                          |  l.userLog_membershipID AS internalLoyaltyMemberId,
                          |  l.userLog_timeOfAction AS timeOfAction,
                          |  l.userLog_action AS action,
                          |  l.userLog_levelIdOld AS oldInternalLoyaltyTierId,
                          |  l.userLog_levelIdNew AS newInternalLoyaltyTierId
                          |FROM cognetic_core_userLog l WITH (NOLOCK)
                          |WHERE l.userLog_membershipID IN ${internalLoyaltyMemberIds}
                          |    AND l.userLog_action IN ${actionIds}
                          |""".stripMargin)
    // For each member and balance type in the clubs of ${clubId}, returns the balance, lifetime
    // earned and redeemed, and expired as a correlated SUM over that member's expiry rows for that
    // type. SUM over no rows is NULL, so expired is NULL rather than 0 when there are none.
    // ${potentialExternalCode} sits between two select items, so it must be empty or items that
    // end with a comma, such as an expression followed by AS name, or the statement will not
    // parse.
    result.setProperty("member-points-balances",
      """|SELECT
                          |  m.membership_id AS internalLoyaltyMemberId,
                          |    bt.balanceType_id AS internalLoyaltyBalanceTypeId,
                          |  bt.balanceType_name AS balanceTypeName,
                          |    bt.balanceType_isDefaultBalanceType AS defaultBalanceType,
                          |  ${potentialExternalCode}
                          |  mb.membershipBalance_balance AS balance,
                          |  mb.membershipBalance_lifetimepoints AS earned,
                          |  mb.membershipBalance_lifetimeredeemed AS spent,
                          |  (SELECT SUM(pointsExpiry_pointsExpiring)
                          |   FROM cognetic_data_pointsExpiry pe WITH (NOLOCK)
                          |   WHERE pe.pointsExpiry_balanceTypeId = bt.balanceType_id AND pe.pointsExpiry_memberId = m.membership_id)
                          |   AS expired
                          |FROM cognetic_members_membership m WITH (NOLOCK)
                          |  INNER JOIN cognetic_members_membershipBalance mb WITH (NOLOCK) ON mb.membershipBalance_membershipid = m.membership_id
                          |  INNER JOIN cognetic_rules_balanceType bt WITH (NOLOCK) ON bt.balanceType_id = mb.membershipBalance_balanceTypeid
                          |WHERE m.membership_id IN ${internalLoyaltyMemberIds}
                          |AND bt.balanceType_clubid IN (${clubId})
                          |""".stripMargin)
    // Positive expiry amounts per member. The balance join only checks that the member has some
    // balance row, but it repeats each expiry row once per balance row, so DISTINCT collapses
    // those copies; it also merges truly identical expiry rows.
    result.setProperty("member-points-expiry",
      """|SELECT DISTINCT
                          |    pe.pointsExpiry_memberId AS internalLoyaltyMemberId,
                          |    pe.pointsExpiry_balanceTypeId AS balanceTypeId,
                          |    pe.pointsExpiry_ExpireOn AS expiryDate,
                          |    pe.pointsExpiry_pointsExpiring AS pointsExpiring
                          |FROM cognetic_data_pointsExpiry pe WITH (NOLOCK)
                          |    INNER JOIN cognetic_members_membershipBalance mb WITH (NOLOCK) ON mb.membershipBalance_membershipid = pe.pointsExpiry_memberId
                          |WHERE pe.pointsExpiry_memberId IN ${internalLoyaltyMemberIds}
                          |AND   pe.pointsExpiry_pointsExpiring > 0
                          |""".stripMargin)
    // GROUP BY folds the one-row-per-member join back into one row per group. numberOfMembers
    // comes from the stored group column, not from counting the joined rows. ${clubId} filters
    // both the group and the memberships, so a group whose members all belong to other clubs is
    // left out.
    result.setProperty("groups-by-clubid",
      """|SELECT
                          |    g.group_id AS id,
                          |    g.group_name AS name,
                          |    g.group_numberOfMembers AS numberOfMembers,
                          |    g.group_lastCalculationTimeFinish AS lastCalculationTimeFinish
                          |    -- count(m.membership_id) AS actualNumberOfMembers
                          |FROM cognetic_rules_group g WITH (NOLOCK)
                          |-- running inner joins to exclude groups without members
                          |INNER JOIN cognetic_members_personGroup pg WITH (NOLOCK)
                          |    ON g.group_id = pg.personGroup_groupid
                          |INNER JOIN cognetic_core_person p WITH (NOLOCK)
                          |    ON pg.personGroup_personid = p.person_id
                          |INNER JOIN cognetic_members_membership m WITH (NOLOCK)
                          |     ON p.person_id = m.membership_personid
                          |     AND m.membership_clubid IN (${clubId})
                          |WHERE g.group_clubid IN (${clubId})
                          |GROUP BY
                          |    g.group_id,
                          |    g.group_name,
                          |    g.group_numberOfMembers,
                          |    g.group_lastCalculationTimeFinish
                          |""".stripMargin)
    // Pages one group's member ids in ascending order after ${greatestKnownMembershipId}. That
    // value has no quotes in the template, so it must be a valid literal for membership_id on its
    // own. Feeding the last returned id back in fetches the next page, and a page shorter than
    // ${batchSize} means nothing else matched at query time.
    result.setProperty("group-memberIds",
      """|SELECT TOP ${batchSize}
                          |    m.membership_id AS id
                          |FROM cognetic_rules_group g WITH (NOLOCK)
                          |INNER JOIN cognetic_members_personGroup pg WITH (NOLOCK)
                          |    ON g.group_id = pg.personGroup_groupid
                          |INNER JOIN cognetic_core_person p WITH (NOLOCK)
                          |    ON pg.personGroup_personid = p.person_id
                          |INNER JOIN cognetic_members_membership m WITH (NOLOCK)
                          |     ON p.person_id = m.membership_personid
                          |     AND m.membership_clubid IN (${clubId})
                          |WHERE g.group_id = ${groupId}
                          |AND m.membership_id > ${greatestKnownMembershipId}
                          |${potentialPersonCountryClause}
                          |ORDER BY m.membership_id ASC
                          |""".stripMargin)
    // Next transactions after ${greatestKnownTransactionId} in the clubs, each with its count of
    // positive-quantity lines. Transactions without a complex or POS transaction id are skipped,
    // and one whose lines all have quantity 0 or less does not appear at all.
    // ${potentialJoinForTimezones} sits between FROM and the item join.
    // ${potentialTimezoneClauses} follows AND conditions, so it must be empty or start with AND.
    result.setProperty("transaction-stubs",
      """|SELECT DISTINCT TOP ${batchSize}
                          |    t.transaction_id AS vistaTransactionId,
                          |    count(ti.transactionItem_itemid) AS transactionItemCount
                          |FROM cognetic_data_transaction t WITH (NOLOCK)
                          |${potentialJoinForTimezones}
                          |INNER JOIN cognetic_data_transactionItem ti WITH (NOLOCK) ON ti.transactionItem_transactionid = t.transaction_id
                          |INNER JOIN cognetic_members_membership m WITH (NOLOCK) ON m.membership_id = t.transaction_membershipid
                          |WHERE t.transaction_id > ${greatestKnownTransactionId}
                          |AND m.membership_clubid IN (${clubId})
                          |AND ti.transactionItem_quantity > 0 -- exclude refunds
                          |AND t.transaction_complexid is NOT null
                          |AND t.transaction_POStransactionId is NOT null
                          |${potentialTimezoneClauses}
                          |GROUP BY t.transaction_id
                          |ORDER BY t.transaction_id ASC
                          |""".stripMargin)
    // Header data per listed transaction. The membership join is inner, so transactions without a
    // membership row are dropped. The operator subquery keeps DISTINCT id and head-office-code
    // pairs, so repeated identical operator rows do not repeat the transaction, but an operator id
    // with two different codes still gives two rows.
    result.setProperty("transactions-by-ids",
      """|SELECT
                          |    t.transaction_id AS vistaTransactionId,
                          |    t.transaction_POStransactionId AS internalPosTransactionId,
                          |    t.transaction_membershipid AS memberId,
                          |    t.transaction_time AS transactionTime,
                          |    c.complex_code AS complexCode,
                          |    c.complex_id AS complexId,
                          |    c.complex_name AS cinemaName,
                          |    co.cinemaOperator_id as cinemaOperatorId,
                          |    co.cinemaOperator_headOfficeCode as cinemaOperatorHeadOfficeCode,
                          |    z.timeZone_name AS timeZoneName,
                          |    sc.salesChannels_id AS transactionSourceId,
                          |    sc.salesChannels_name AS transactionSourceName,
                          |    sc.salesChannels_code AS transactionSourceCode
                          |FROM cognetic_data_transaction t WITH (NOLOCK)
                          |    INNER JOIN cognetic_members_membership m WITH (NOLOCK) ON m.membership_id = t.transaction_membershipid
                          |    LEFT OUTER JOIN cognetic_core_person p WITH (NOLOCK) ON p.person_id = m.membership_personid
                          |    LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK) ON c.complex_id = t.transaction_complexid
                          |    LEFT OUTER JOIN cognetic_configuration_timeZone z WITH (NOLOCK) ON z.timeZone_id = c.complex_timeZoneid
                          |    LEFT OUTER JOIN cognetic_setup_salesChannels sc WITH (NOLOCK) ON sc.salesChannels_id = t.transaction_salesChannel
                          |    LEFT OUTER JOIN (
                          |		   SELECT DISTINCT cinemaOperator_id, cinemaOperator_headOfficeCode
                          |		   FROM cognetic_data_cinemaOperator WITH (NOLOCK)
                          |	   ) co ON t.transaction_cinemaOperator = co.cinemaOperator_id
                          |WHERE t.transaction_id IN ${transactionIds}
                          |""".stripMargin)
    // Every complex with its time-zone name, with no filter, no paging and no NOLOCK on the
    // complex table, so the result grows with the number of complexes.
    result.setProperty("cinemas",
      """|SELECT c.complex_code AS complexCode,
                          |  c.complex_id AS complexId,
                          |  c.complex_name AS cinemaName,
                          |  z.timeZone_name AS timeZoneName
                          |FROM cognetic_campaigns_complex c
                          |LEFT OUTER JOIN cognetic_configuration_timeZone z WITH (NOLOCK) ON z.timeZone_id = c.complex_timeZoneid
                          |""".stripMargin)
    // Transaction lines for a caller-built filter. The outer query has no WHERE keyword of its
    // own, so ${whereClause} must include it, and an empty value returns every line. The balance
    // join can match several rows per line for the member's default balance type, which the
    // correlated TOP 1 picks, and the two SUMs collapse them so each line stays one row.
    // cinemaType is filled only when the line has a session time.
    result.setProperty("transaction-lines-by-transaction-pos-ids",
      """|SELECT
                          |  t.transaction_id AS vistaTransactionId,
                          |  t.transaction_POStransactionId AS internalPosTransactionId,
                          |  i.item_code AS itemCode,
                          |  t.transaction_membershipid AS internalLoyaltyMemberId,
                          |  m.movie_code AS movieCode,
                          |  ti.transactionItem_quantity as quantity,
                          |  ti.transactionItem_sessionTime AS sessionTime,
                          |  ti.transactionItem_spend AS spent,
                          |  ti.transactionItem_tax AS tax,
                          |  ti.transactionItem_discountValue AS discount,
                          |  CASE WHEN ti.transactionItem_sessionTime IS NOT NULL
                          |    THEN ct.cinemaType_name
                          |    ELSE NULL END AS cinemaType,
                          |  ti.transactionItem_redemptionValue AS redemptionValue,
                          |  ti.transactionItem_redemptionTax AS redemptionTax,
                          |  c.complex_code AS complexCode,
                          |  c.complex_id AS complexId,
                          |  sum(mb.transactionMembershipBalance_pointsEarnedApplied) AS pointsEarned,
                          |  sum(mb.transactionMembershipBalance_points_used) AS pointsUsed
                          |FROM cognetic_data_transactionItem ti WITH (NOLOCK)
                          |INNER JOIN cognetic_data_transaction t WITH (NOLOCK) ON ti.transactionItem_transactionid = t.transaction_id
                          |LEFT OUTER JOIN cognetic_data_item i WITH (NOLOCK) ON i.item_id = ti.transactionItem_itemid
                          |LEFT OUTER JOIN cognetic_rules_movie m WITH (NOLOCK) ON m.movie_id = ti.transactionItem_movieid
                          |LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK) ON c.complex_id = t.transaction_complexid
                          |LEFT OUTER JOIN (
                          |	SELECT DISTINCT cinemaOperator_id, cinemaOperator_cinemaTypeID
                          |	FROM cognetic_data_cinemaOperator WITH (NOLOCK)
                          |	) co ON co.cinemaOperator_id = ti.transactionItem_cinemaOperator
                          |LEFT OUTER JOIN cognetic_data_cinemaType ct WITH (NOLOCK) ON ct.cinemaType_id = co.cinemaOperator_cinemaTypeID
                          |LEFT OUTER JOIN cognetic_data_transactionMembershipBalance mb WITH (NOLOCK)
                          |ON mb.transactionMembershipBalance_transaction_id = ti.transactionItem_transactionid
                          |  AND mb.transactionMembershipBalance_lineItemCount = ti.transactionItem_lineItemCount
                          |  AND mb.transactionMembershipBalance_balanceType_id = (SELECT TOP 1 rbt.balanceType_id
                          |                              FROM cognetic_members_membership mm WITH (NOLOCK)
                          |                                INNER JOIN cognetic_members_club mc WITH (NOLOCK) ON mc.club_id = mm.membership_clubid
                          |                                INNER JOIN cognetic_rules_balanceType rbt WITH (NOLOCK) ON rbt.balanceType_clubid = mc.club_id
                          |                                WHERE ISNULL(rbt.balanceType_isDefaultBalanceType, 0) = 1 AND t.transaction_membershipid = mm.membership_id)
                          |${whereClause}
                          |GROUP BY ti.transactionItem_lineItemCount, ti.transactionItem_transactionid, -- the primary keys of cognetic_data_transactionItem
                          |         -- we also need to group by all non-aggregated items from the select clause
                          |         t.transaction_id, t.transaction_POStransactionId, i.item_code, t.transaction_membershipid, m.movie_code,
                          |         ti.transactionItem_quantity, ti.transactionItem_sessionTime, ti.transactionItem_spend, ti.transactionItem_tax, ti.transactionItem_discountValue,
                          |         ti.transactionItem_sessionTime, ct.cinemaType_name, ti.transactionItem_redemptionValue, ti.transactionItem_redemptionTax,
                          |         c.complex_code, c.complex_id
                          |""".stripMargin)
    // Same line query plus internalMovieFormatId from an outer format join. cf.format_code is
    // appended to the GROUP BY list as well, and a line with no matching format keeps a NULL
    // format code.
    result.setProperty("transaction-lines-by-transaction-pos-ids:minVistaProductVersion=4.5.1.8:minConnectorVersion=3.7.1",
      """|SELECT
                          |  t.transaction_id AS vistaTransactionId,
                          |  t.transaction_POStransactionId AS internalPosTransactionId,
                          |  i.item_code AS itemCode,
                          |  t.transaction_membershipid AS internalLoyaltyMemberId,
                          |  m.movie_code AS movieCode,
                          |  ti.transactionItem_quantity as quantity,
                          |  ti.transactionItem_sessionTime AS sessionTime,
                          |  ti.transactionItem_spend AS spent,
                          |  ti.transactionItem_tax AS tax,
                          |  ti.transactionItem_discountValue AS discount,
                          |  CASE WHEN ti.transactionItem_sessionTime IS NOT NULL
                          |    THEN ct.cinemaType_name
                          |    ELSE NULL END AS cinemaType,
                          |  ti.transactionItem_redemptionValue AS redemptionValue,
                          |  ti.transactionItem_redemptionTax AS redemptionTax,
                          |  cf.format_code AS internalMovieFormatId,
                          |  c.complex_code AS complexCode,
                          |  c.complex_id AS complexId,
                          |  sum(mb.transactionMembershipBalance_pointsEarnedApplied) AS pointsEarned,
                          |  sum(mb.transactionMembershipBalance_points_used) AS pointsUsed
                          |FROM cognetic_data_transactionItem ti WITH (NOLOCK)
                          |INNER JOIN cognetic_data_transaction t WITH (NOLOCK) ON ti.transactionItem_transactionid = t.transaction_id
                          |LEFT OUTER JOIN cognetic_data_item i WITH (NOLOCK) ON i.item_id = ti.transactionItem_itemid
                          |LEFT OUTER JOIN cognetic_rules_movie m WITH (NOLOCK) ON m.movie_id = ti.transactionItem_movieid
                          |LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK) ON c.complex_id = t.transaction_complexid
                          |LEFT OUTER JOIN (
                          |	SELECT DISTINCT cinemaOperator_id, cinemaOperator_cinemaTypeID
                          |	FROM cognetic_data_cinemaOperator WITH (NOLOCK)
                          |	) co ON co.cinemaOperator_id = ti.transactionItem_cinemaOperator
                          |LEFT OUTER JOIN cognetic_data_cinemaType ct WITH (NOLOCK) ON ct.cinemaType_id = co.cinemaOperator_cinemaTypeID
                          |LEFT OUTER JOIN cognetic_cinema_format cf WITH (NOLOCK)
                          |  ON cf.format_id = ti.transactionItem_format
                          |LEFT OUTER JOIN cognetic_data_transactionMembershipBalance mb WITH (NOLOCK)
                          |ON mb.transactionMembershipBalance_transaction_id = ti.transactionItem_transactionid
                          |  AND mb.transactionMembershipBalance_lineItemCount = ti.transactionItem_lineItemCount
                          |  AND mb.transactionMembershipBalance_balanceType_id = (SELECT TOP 1 rbt.balanceType_id
                          |                              FROM cognetic_members_membership mm WITH (NOLOCK)
                          |                                INNER JOIN cognetic_members_club mc WITH (NOLOCK) ON mc.club_id = mm.membership_clubid
                          |                                INNER JOIN cognetic_rules_balanceType rbt WITH (NOLOCK) ON rbt.balanceType_clubid = mc.club_id
                          |                                WHERE ISNULL(rbt.balanceType_isDefaultBalanceType, 0) = 1 AND t.transaction_membershipid = mm.membership_id)
                          |${whereClause}
                          |GROUP BY ti.transactionItem_lineItemCount, ti.transactionItem_transactionid, -- the primary keys of cognetic_data_transactionItem
                          |         -- we also need to group by all non-aggregated items from the select clause
                          |         t.transaction_id, t.transaction_POStransactionId, i.item_code, t.transaction_membershipid, m.movie_code,
                          |         ti.transactionItem_quantity, ti.transactionItem_sessionTime, ti.transactionItem_spend, ti.transactionItem_tax, ti.transactionItem_discountValue,
                          |         ti.transactionItem_sessionTime, ct.cinemaType_name, ti.transactionItem_redemptionValue, ti.transactionItem_redemptionTax,
                          |         cf.format_code, c.complex_code, c.complex_id
                          |""".stripMargin)
    // Redemption totals per transaction, recognition and campaign. Each numberOfRedemptions is
    // replaced by '0' when NULL, cast to INT and summed, then the absolute value is taken, so
    // values -1, -2 and NULL give a SUM of -3 and a totalRedemptions of 3. Rows with a NULL
    // campaign are excluded. A missing recognition row leaves its id and code NULL but keeps the
    // total.
    result.setProperty("redemptions-by-transaction-ids",
      """|SELECT
                          |    r.recognition_id AS loyaltyRecognitionId,
                          |    r.recognition_code AS recognitionCode,
                          |    tr.transactionRecognition_transactionid AS vistaTransactionId,
                          |    ABS(SUM(CAST(ISNULL(tr.transactionRecognition_numberOfRedemptions, '0') AS INT))) AS totalRedemptions,
                          |    tr.transactionRecognition_campaign AS campaignId
                          |FROM cognetic_data_transactionRecognition tr WITH (NOLOCK)
                          |LEFT OUTER JOIN cognetic_campaigns_recognition r WITH (NOLOCK) ON r.recognition_id = tr.transactionRecognition_recogid
                          |WHERE tr.transactionRecognition_campaign IS NOT NULL
                          |AND tr.transactionRecognition_transactionid IN ${transactionIds}
                          |GROUP BY tr.transactionRecognition_transactionid,
                          |         r.recognition_id,
                          |         r.recognition_code,
                          |         tr.transactionRecognition_campaign
                          |""".stripMargin)
    // Same product-version lookup as the head-office catalogue but with the loyalty product code,
    // so each catalogue reports its own installed version.
    result.setProperty("product-version",
      """|SELECT
                          |  Product_strVersion AS versionString
                          |FROM
                          |  tblProduct
                          |WHERE
                          |  Product_strCode = 'VISTALOYALTYCENTRAL'
                          |""".stripMargin)
    // Older-tag variant that reads no change time from the person table. lastModifiedDate is built
    // as person_id seconds after a fixed base instant, so id 3600 maps to one hour after the base.
    // allowProfiling and allowContact are constant 0 and legacyBeforeAllowProfiling is 1.
    // ${overrideAllowProfilingByThirdParty} stands alone as a condition, so it must be a full
    // predicate such as 1 = 1, and a false predicate returns no rows.
    result.setProperty("potential-members-by-greatest-known-person-id:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.4",
      """|SELECT TOP ${batchSize}
                          |  p.person_id AS personId,
                          |  p.person_name AS name,
                          |  p.person_email AS email,
                          |  p.person_mobileNumber AS mobileNumber,
                          |  CAST(0 AS BIT) AS allowProfiling,
                          |  CAST(0 AS BIT) AS allowContact,
                          |  DATEADD(second, p.person_id, '2010-01-01 00:00:00') AS lastModifiedDate,
                          |  CAST(1 AS BIT) legacyBeforeAllowProfiling
                          |FROM tblPotentialMember_person p
                          |WHERE ${overrideAllowProfilingByThirdParty} AND p.person_id > ${greatestKnownPersonId}
                          |""".stripMargin)
    // By-id twin of the older potential-member query, with the same built columns. ${personIds}
    // needs its own parentheses, and the override predicate still gates every row.
    result.setProperty("potential-members-by-id:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.4",
      """|SELECT
                          |  p.person_id AS personId,
                          |  p.person_name AS name,
                          |  p.person_email AS email,
                          |  p.person_mobileNumber AS mobileNumber,
                          |  CAST(0 AS BIT) AS allowProfiling,
                          |  CAST(0 AS BIT) AS allowContact,
                          |  DATEADD(second, p.person_id, '2010-01-01 00:00:00') AS lastModifiedDate,
                          |  CAST(1 AS BIT) legacyBeforeAllowProfiling
                          |FROM tblPotentialMember_person p
                          |WHERE ${overrideAllowProfilingByThirdParty} AND p.person_id IN ${personIds}
                          |""".stripMargin)
    // Per-date counts under the older tag. The watermark date is turned back into an id with
    // DATEDIFF in seconds from the same base, so a watermark 100 seconds after the base selects
    // ids above 100. Each id maps to its own second, so every group counts 1 and TOP effectively
    // limits persons. No ten-minute margin applies here.
    result.setProperty("potential-member-last-modified-date-counts:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.4",
      """|SELECT TOP ${batchSize}
                          |    COUNT(*) AS count,
                          |    DATEADD(second, p.person_id, '2010-01-01 00:00:00') AS date
                          |FROM tblPotentialMember_person p
                          |WHERE
                          |    p.person_id > DATEDIFF(second, '2010-01-01 00:00:00', CONVERT(DATETIME, '${greatestLastModifiedDate}'))
                          |AND
                          |    ${overrideAllowProfilingByThirdParty}
                          |GROUP BY DATEADD(second, p.person_id, '2010-01-01 00:00:00')
                          |ORDER BY date ASC
                          |""".stripMargin)
    // Window fetch under the older tag. The min and max dates become an inclusive id range through
    // DATEDIFF, so base plus 100 seconds to base plus 200 seconds covers ids 100 to 200. Ids above
    // ${maxPersonId} are then taken in ascending order, which makes it the cursor inside the
    // window.
    result.setProperty("potential-members-between-last-modified-dates:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.4",
      """|SELECT TOP ${batchSize}
                          |  p.person_id AS personId,
                          |  p.person_name AS name,
                          |  p.person_email AS email,
                          |  p.person_mobileNumber AS mobileNumber,
                          |  CAST(0 AS BIT) AS allowProfiling,
                          |  CAST(0 AS BIT) AS allowContact,
                          |  DATEADD(second, p.person_id, '2010-01-01 00:00:00') AS lastModifiedDate,
                          |  CAST(1 AS BIT) legacyBeforeAllowProfiling
                          |FROM tblPotentialMember_person p
                          |WHERE
                          |    p.person_id >= DATEDIFF(second, '2010-01-01 00:00:00', CONVERT(DATETIME, '${minLastModifiedDate}'))
                          |AND
                          |    p.person_id <= DATEDIFF(second, '2010-01-01 00:00:00', CONVERT(DATETIME, '${maxLastModifiedDate}'))
                          |AND
                          |    p.person_id > ${maxPersonId}
                          |AND
                          |    ${overrideAllowProfilingByThirdParty}
                          |ORDER BY p.person_id ASC
                          |""".stripMargin)
    // Potential-member transactions with ids above the cursor. No person table is joined, so the
    // override predicate is the only condition beyond the id. The complex, time-zone and
    // sales-channel joins are outer, so unknown codes give NULL names.
    result.setProperty("potential-member-transactions-by-greatest-known-id:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.3",
      """|SELECT TOP ${batchSize}
                          |  t.transaction_id AS vistaTransactionId,
                          |  t.transaction_POSTransactionId AS internalPosTransactionId,
                          |  t.transaction_personId AS personId,
                          |  t.transaction_time AS transactionTime,
                          |  t.transaction_importedTime AS vistaImportTime,
                          |  t.transaction_bookingId AS bookingId,
                          |  t.transaction_cardNumber AS cardNumber,
                          |  t.transaction_cardExpiry AS cardExpiry,
                          |  c.complex_code AS complexCode,
                          |  c.complex_id AS complexId,
                          |  c.complex_name AS cinemaName,
                          |  t.transaction_cinemaOperatorCode AS cinemaOperatorCode,
                          |  t.transaction_cinemaOperatorHOCode AS cinemaOperatorHeadOfficeCode,
                          |  z.timeZone_name AS timeZoneName,
                          |  sc.salesChannels_id AS transactionSourceId,
                          |  sc.salesChannels_name AS transactionSourceName,
                          |  sc.salesChannels_code AS transactionSourceCode
                          |FROM tblPotentialMember_transaction t WITH (NOLOCK)
                          |LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK)
                          |    ON c.complex_id = t.transaction_cinemaId
                          |LEFT OUTER JOIN cognetic_configuration_timeZone z WITH (NOLOCK)
                          |    ON z.timeZone_id = c.complex_timeZoneid
                          |LEFT OUTER JOIN cognetic_setup_salesChannels sc WITH (NOLOCK)
                          |    ON sc.salesChannels_code = t.transaction_salesChannel
                          |WHERE t.transaction_id > ${greatestKnownTransactionId}
                          |AND   ${overrideAllowProfilingByThirdParty}
                          |""".stripMargin)
    // By-id transaction fetch under the older tag. The literal starts with a newline before the
    // first margin, so after stripMargin the SQL begins with an empty line, which SQL Server
    // ignores. TOP ${batchSize} still caps how many listed transactions come back.
    result.setProperty("potential-member-transactions-by-id:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.3",
      """
                          |SELECT TOP ${batchSize}
                          |  t.transaction_id AS vistaTransactionId,
                          |  t.transaction_POSTransactionId AS internalPosTransactionId,
                          |  t.transaction_personId AS personId,
                          |  t.transaction_time AS transactionTime,
                          |  t.transaction_importedTime AS vistaImportTime,
                          |  t.transaction_bookingId AS bookingId,
                          |  t.transaction_cardNumber AS cardNumber,
                          |  t.transaction_cardExpiry AS cardExpiry,
                          |  c.complex_code AS complexCode,
                          |  c.complex_id AS complexId,
                          |  c.complex_name AS cinemaName,
                          |  t.transaction_cinemaOperatorCode AS cinemaOperatorCode,
                          |  t.transaction_cinemaOperatorHOCode AS cinemaOperatorHeadOfficeCode,
                          |  z.timeZone_name AS timeZoneName,
                          |  sc.salesChannels_id AS transactionSourceId,
                          |  sc.salesChannels_name AS transactionSourceName,
                          |  sc.salesChannels_code AS transactionSourceCode
                          |FROM tblPotentialMember_transaction t WITH (NOLOCK)
                          |LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK)
                          |    ON c.complex_id = t.transaction_cinemaId
                          |LEFT OUTER JOIN cognetic_configuration_timeZone z WITH (NOLOCK)
                          |    ON z.timeZone_id = c.complex_timeZoneid
                          |LEFT OUTER JOIN cognetic_setup_salesChannels sc WITH (NOLOCK)
                          |    ON sc.salesChannels_code = t.transaction_salesChannel
                          |WHERE t.transaction_id IN ${transactionIds}
                          |AND   ${overrideAllowProfilingByThirdParty}
                          |""".stripMargin)
    // Lines with ids above ${greatestKnownTransactionLineId}. The operator subquery matches on
    // head-office code rather than operator id, and cinemaType is filled only when a session time
    // exists. The inner transaction join drops lines whose transaction row is missing. There is no
    // TOP, so only the cursor bounds the result.
    result.setProperty("potential-member-transaction-lines-by-greatest-known-id:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.3",
      """
                          |SELECT
                          |  ti.transactionItem_id AS transactionLineId,
                          |  ti.transactionItem_transactionId AS vistaTransactionId,
                          |  ti.transactionItem_itemHOCode AS itemCode,
                          |  ti.transactionItem_movieHOCode as movieCode,
                          |  ti.transactionItem_quantity as quantity,
                          |  ti.transactionItem_sessionTime AS sessionTime,
                          |  ti.transactionItem_sessionEndTime AS sessionEndTime,
                          |  ti.transactionItem_cinemaSessionId AS cinemaSessionId,
                          |  ti.transactionItem_format AS format,
                          |  ti.transactionItem_spend AS spent,
                          |  ti.transactionItem_tax AS tax,
                          |  ti.transactionItem_discountValue AS discount,
                          |  ti.transactionItem_redemptionValue AS redemptionValue,
                          |  CASE WHEN ti.transactionItem_sessionTime IS NOT NULL
                          |    THEN ct.cinemaType_name
                          |    ELSE NULL END AS cinemaType
                          |FROM tblPotentialMember_transactionItem ti WITH (NOLOCK)
                          |LEFT OUTER JOIN (
                          |	   SELECT DISTINCT cinemaOperator_headOfficeCode, cinemaOperator_cinemaTypeID
                          |	   FROM cognetic_data_cinemaOperator WITH (NOLOCK)
                          |	) co ON co.cinemaOperator_headOfficeCode = ti.transactionItem_cinemaOperatorHOCode
                          |LEFT OUTER JOIN cognetic_data_cinemaType ct WITH (NOLOCK)
                          |    ON ct.cinemaType_id = co.cinemaOperator_cinemaTypeID
                          |INNER JOIN tblPotentialMember_transaction t WITH (NOLOCK)
                          |    ON t.transaction_id = ti.transactionItem_transactionId
                          |WHERE ti.transactionItem_id > ${greatestKnownTransactionLineId}
                          |AND   ${overrideAllowProfilingByThirdParty}
                          |""".stripMargin)
    // Lines fetched by their own ids (${lineIds}, with its own parentheses), using the same joins
    // and override predicate as the cursor variant.
    result.setProperty("potential-member-transaction-lines-by-id:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.3",
      """
                          |SELECT
                          |  ti.transactionItem_id AS transactionLineId,
                          |  ti.transactionItem_transactionId AS vistaTransactionId,
                          |  ti.transactionItem_itemHOCode AS itemCode,
                          |  ti.transactionItem_movieHOCode as movieCode,
                          |  ti.transactionItem_quantity as quantity,
                          |  ti.transactionItem_sessionTime AS sessionTime,
                          |  ti.transactionItem_sessionEndTime AS sessionEndTime,
                          |  ti.transactionItem_cinemaSessionId AS cinemaSessionId,
                          |  ti.transactionItem_format AS format,
                          |  ti.transactionItem_spend AS spent,
                          |  ti.transactionItem_tax AS tax,
                          |  ti.transactionItem_discountValue AS discount,
                          |  ti.transactionItem_redemptionValue AS redemptionValue,
                          |  CASE WHEN ti.transactionItem_sessionTime IS NOT NULL
                          |    THEN ct.cinemaType_name
                          |    ELSE NULL END AS cinemaType
                          |FROM tblPotentialMember_transactionItem ti WITH (NOLOCK)
                          |LEFT OUTER JOIN (
                          |	   SELECT DISTINCT cinemaOperator_headOfficeCode, cinemaOperator_cinemaTypeID
                          |	   FROM cognetic_data_cinemaOperator WITH (NOLOCK)
                          |	) co ON co.cinemaOperator_headOfficeCode = ti.transactionItem_cinemaOperatorHOCode
                          |LEFT OUTER JOIN cognetic_data_cinemaType ct WITH (NOLOCK)
                          |    ON ct.cinemaType_id = co.cinemaOperator_cinemaTypeID
                          |INNER JOIN tblPotentialMember_transaction t WITH (NOLOCK)
                          |    ON t.transaction_id = ti.transactionItem_transactionId
                          |WHERE ti.transactionItem_id IN ${lineIds}
                          |AND   ${overrideAllowProfilingByThirdParty}
                          |""".stripMargin)
    // Lines for listed transactions. Unlike the other older-tag line queries, it does not join the
    // transaction table, so lines are returned even when their transaction row is absent.
    result.setProperty("potential-member-transaction-lines-by-transaction-id:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.3",
      """
                          |SELECT
                          |  ti.transactionItem_id AS transactionLineId,
                          |  ti.transactionItem_transactionId AS vistaTransactionId,
                          |  ti.transactionItem_itemHOCode AS itemCode,
                          |  ti.transactionItem_movieHOCode as movieCode,
                          |  ti.transactionItem_quantity as quantity,
                          |  ti.transactionItem_sessionTime AS sessionTime,
                          |  ti.transactionItem_sessionEndTime AS sessionEndTime,
                          |  ti.transactionItem_cinemaSessionId AS cinemaSessionId,
                          |  ti.transactionItem_format AS format,
                          |  ti.transactionItem_spend AS spent,
                          |  ti.transactionItem_tax AS tax,
                          |  ti.transactionItem_discountValue AS discount,
                          |  ti.transactionItem_redemptionValue AS redemptionValue,
                          |  CASE WHEN ti.transactionItem_sessionTime IS NOT NULL
                          |    THEN ct.cinemaType_name
                          |    ELSE NULL END AS cinemaType
                          |FROM tblPotentialMember_transactionItem ti WITH (NOLOCK)
                          |LEFT OUTER JOIN (
                          |    SELECT DISTINCT cinemaOperator_headOfficeCode, cinemaOperator_cinemaTypeID
                          |	   FROM cognetic_data_cinemaOperator WITH (NOLOCK)
                          |	) co ON co.cinemaOperator_headOfficeCode = ti.transactionItem_cinemaOperatorHOCode
                          |LEFT OUTER JOIN cognetic_data_cinemaType ct WITH (NOLOCK)
                          |    ON ct.cinemaType_id = co.cinemaOperator_cinemaTypeID
                          |WHERE ti.transactionItem_transactionId IN ${transactionIds}
                          |AND   ${overrideAllowProfilingByThirdParty}
                          |""".stripMargin)
    // Payment rows for listed transactions, each carrying its transaction id and line-item count.
    // The inner transaction join drops payments whose transaction row is missing.
    result.setProperty("potential-member-transaction-payment-types-by-transaction-id:minVistaProductVersion=4.5.8:minConnectorVersion=3.6.3",
      """
                          |SELECT
                          |  tpt.transactionPaymentType_id AS transactionPaymentTypeId,
                          |  tpt.transactionPaymentType_transactionId AS vistaTransactionId,
                          |  tpt.transactionPaymentType_lineItemCount AS lineItemCount,
                          |  tpt.transactionPaymentType_paymentTypeHOCode AS paymentTypeCode,
                          |  tpt.transactionPaymentType_paymentTypeDesc AS paymentTypeDesc,
                          |  tpt.transactionPaymentType_value AS paymentTypeValue,
                          |  tpt.transactionPaymentType_reference AS paymentTypeReference
                          |FROM tblPotentialMember_transactionPaymentType tpt WITH (NOLOCK)
                          |INNER JOIN tblPotentialMember_transaction t WITH (NOLOCK)
                          |    ON t.transaction_id = tpt.transactionPaymentType_transactionId
                          |WHERE tpt.transactionPaymentType_transactionId IN ${transactionIds}
                          |AND   ${overrideAllowProfilingByThirdParty}
                          |""".stripMargin)
    // Newer-tag variant that reads profiling, contact and change time from the person row. A row
    // passes when person_allowProfilingByThirdParty is 1 or the override predicate is true. With
    // an override of 1 = 0, only persons whose flag is 1 are returned; with 1 = 1, every person
    // above the cursor is.
    result.setProperty("potential-members-by-greatest-known-person-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """|SELECT TOP ${batchSize}
                          |  p.person_id AS personId,
                          |  p.person_name AS name,
                          |  p.person_email AS email,
                          |  p.person_mobileNumber AS mobileNumber,
                          |  p.person_allowProfilingByThirdParty AS allowProfiling,
                          |  p.person_wishContactThirdParty AS allowContact,
                          |  p.person_lastChangeDate AS lastModifiedDate
                          |FROM tblPotentialMember_person p
                          |WHERE p.person_id > ${greatestKnownPersonId}
                          |AND (p.person_allowProfilingByThirdParty = 1 OR ${overrideAllowProfilingByThirdParty})
                          |""".stripMargin)
    // By-id twin under the newer tag, with the same flag-or-override rule.
    result.setProperty("potential-members-by-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """|SELECT
                          |  p.person_id AS personId,
                          |  p.person_name AS name,
                          |  p.person_email AS email,
                          |  p.person_mobileNumber AS mobileNumber,
                          |  p.person_allowProfilingByThirdParty AS allowProfiling,
                          |  p.person_wishContactThirdParty AS allowContact,
                          |  p.person_lastChangeDate AS lastModifiedDate
                          |FROM tblPotentialMember_person p
                          |WHERE p.person_id IN ${personIds}
                          |AND (p.person_allowProfilingByThirdParty = 1 OR ${overrideAllowProfilingByThirdParty})
                          |""".stripMargin)
    // Per-date counts of real change times under the newer tag, with the watermark, the ten-minute
    // margin on ${GETDATE} and the flag-or-override rule. TOP limits dates here, and many persons
    // can share one date.
    result.setProperty("potential-member-last-modified-date-counts:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """|SELECT TOP ${batchSize}
                          |  COUNT(*) AS count,
                          |  p.person_lastChangeDate AS date
                          |FROM tblPotentialMember_person p
                          |WHERE
                          |  p.person_lastChangeDate > CONVERT(DATETIME,'${greatestLastModifiedDate}')
                          |AND
                          |  p.person_lastChangeDate <= DATEADD(MINUTE, -10, ${GETDATE})
                          |AND
                          |  (p.person_allowProfilingByThirdParty = 1 OR ${overrideAllowProfilingByThirdParty})
                          |GROUP BY p.person_lastChangeDate
                          |ORDER BY p.person_lastChangeDate ASC
                          |""".stripMargin)
    // Window fetch by real change time, inclusive at both ends, then persons above ${maxPersonId}
    // in ascending id order, all under the flag-or-override rule.
    result.setProperty("potential-members-between-last-modified-dates:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """|SELECT TOP ${batchSize}
                          |  p.person_id AS personId,
                          |  p.person_name AS name,
                          |  p.person_email AS email,
                          |  p.person_mobileNumber AS mobileNumber,
                          |  p.person_allowProfilingByThirdParty AS allowProfiling,
                          |  p.person_wishContactThirdParty AS allowContact,
                          |  p.person_lastChangeDate AS lastModifiedDate
                          |FROM tblPotentialMember_person p
                          |WHERE
                          |  p.person_lastChangeDate >= CONVERT(DATETIME,'${minLastModifiedDate}')
                          |AND
                          |  p.person_lastChangeDate <= CONVERT(DATETIME,'${maxLastModifiedDate}')
                          |AND
                          |  p.person_id > ${maxPersonId}
                          |AND
                          |  (p.person_allowProfilingByThirdParty = 1 OR ${overrideAllowProfilingByThirdParty})
                          |ORDER BY p.person_id ASC
                          |""".stripMargin)
    // Newer transaction cursor query. The inner join to the person table drops transactions
    // without a person row and applies the flag-or-override rule to each transaction's person.
    result.setProperty("potential-member-transactions-by-greatest-known-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """|SELECT TOP ${batchSize}
                          |  t.transaction_id AS vistaTransactionId,
                          |  t.transaction_POSTransactionId AS internalPosTransactionId,
                          |  t.transaction_personId AS personId,
                          |  t.transaction_time AS transactionTime,
                          |  t.transaction_importedTime AS vistaImportTime,
                          |  t.transaction_bookingId AS bookingId,
                          |  t.transaction_cardNumber AS cardNumber,
                          |  t.transaction_cardExpiry AS cardExpiry,
                          |  c.complex_code AS complexCode,
                          |  c.complex_id AS complexId,
                          |  c.complex_name AS cinemaName,
                          |  t.transaction_cinemaOperatorCode AS cinemaOperatorCode,
                          |  t.transaction_cinemaOperatorHOCode AS cinemaOperatorHeadOfficeCode,
                          |  z.timeZone_name AS timeZoneName,
                          |  sc.salesChannels_id AS transactionSourceId,
                          |  sc.salesChannels_name AS transactionSourceName,
                          |  sc.salesChannels_code AS transactionSourceCode
                          |FROM tblPotentialMember_transaction t WITH (NOLOCK)
                          |INNER JOIN tblPotentialMember_person p WITH (NOLOCK)
                          |    ON p.person_id = t.transaction_personId
                          |LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK)
                          |    ON c.complex_id = t.transaction_cinemaId
                          |LEFT OUTER JOIN cognetic_configuration_timeZone z WITH (NOLOCK)
                          |    ON z.timeZone_id = c.complex_timeZoneid
                          |LEFT OUTER JOIN cognetic_setup_salesChannels sc WITH (NOLOCK)
                          |    ON sc.salesChannels_code = t.transaction_salesChannel
                          |WHERE t.transaction_id > ${greatestKnownTransactionId}
                          |AND (p.person_allowProfilingByThirdParty = 1
                          |     OR ${overrideAllowProfilingByThirdParty})
                          |""".stripMargin)
    // By-id form of the newer transaction query. Its SQL also begins with a blank line after
    // stripMargin and keeps TOP ${batchSize} alongside the id list.
    result.setProperty("potential-member-transactions-by-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """
                          |SELECT TOP ${batchSize}
                          |  t.transaction_id AS vistaTransactionId,
                          |  t.transaction_POSTransactionId AS internalPosTransactionId,
                          |  t.transaction_personId AS personId,
                          |  t.transaction_time AS transactionTime,
                          |  t.transaction_importedTime AS vistaImportTime,
                          |  t.transaction_bookingId AS bookingId,
                          |  t.transaction_cardNumber AS cardNumber,
                          |  t.transaction_cardExpiry AS cardExpiry,
                          |  c.complex_code AS complexCode,
                          |  c.complex_id AS complexId,
                          |  c.complex_name AS cinemaName,
                          |  t.transaction_cinemaOperatorCode AS cinemaOperatorCode,
                          |  t.transaction_cinemaOperatorHOCode AS cinemaOperatorHeadOfficeCode,
                          |  z.timeZone_name AS timeZoneName,
                          |  sc.salesChannels_id AS transactionSourceId,
                          |  sc.salesChannels_name AS transactionSourceName,
                          |  sc.salesChannels_code AS transactionSourceCode
                          |FROM tblPotentialMember_transaction t WITH (NOLOCK)
                          |INNER JOIN tblPotentialMember_person p WITH (NOLOCK)
                          |    ON p.person_id = t.transaction_personId
                          |LEFT OUTER JOIN cognetic_campaigns_complex c WITH (NOLOCK)
                          |    ON c.complex_id = t.transaction_cinemaId
                          |LEFT OUTER JOIN cognetic_configuration_timeZone z WITH (NOLOCK)
                          |    ON z.timeZone_id = c.complex_timeZoneid
                          |LEFT OUTER JOIN cognetic_setup_salesChannels sc WITH (NOLOCK)
                          |    ON sc.salesChannels_code = t.transaction_salesChannel
                          |WHERE t.transaction_id IN ${transactionIds}
                          |AND (p.person_allowProfilingByThirdParty = 1
                          |     OR ${overrideAllowProfilingByThirdParty})
                          |""".stripMargin)
    // Newer line cursor query. Lines are joined through their transaction to its person, so a line
    // passes only when both rows exist and the flag-or-override rule holds.
    result.setProperty("potential-member-transaction-lines-by-greatest-known-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """
                          |SELECT
                          |  ti.transactionItem_id AS transactionLineId,
                          |  ti.transactionItem_transactionId AS vistaTransactionId,
                          |  ti.transactionItem_itemHOCode AS itemCode,
                          |  ti.transactionItem_movieHOCode as movieCode,
                          |  ti.transactionItem_quantity as quantity,
                          |  ti.transactionItem_sessionTime AS sessionTime,
                          |  ti.transactionItem_sessionEndTime AS sessionEndTime,
                          |  ti.transactionItem_cinemaSessionId AS cinemaSessionId,
                          |  ti.transactionItem_format AS format,
                          |  ti.transactionItem_spend AS spent,
                          |  ti.transactionItem_tax AS tax,
                          |  ti.transactionItem_discountValue AS discount,
                          |  ti.transactionItem_redemptionValue AS redemptionValue,
                          |  CASE WHEN ti.transactionItem_sessionTime IS NOT NULL
                          |    THEN ct.cinemaType_name
                          |    ELSE NULL END AS cinemaType
                          |FROM tblPotentialMember_transactionItem ti WITH (NOLOCK)
                          |LEFT OUTER JOIN (
                          |	SELECT DISTINCT cinemaOperator_headOfficeCode, cinemaOperator_cinemaTypeID
                          |	FROM cognetic_data_cinemaOperator WITH (NOLOCK)
                          |	) co ON co.cinemaOperator_headOfficeCode = ti.transactionItem_cinemaOperatorHOCode
                          |LEFT OUTER JOIN cognetic_data_cinemaType ct WITH (NOLOCK)
                          |    ON ct.cinemaType_id = co.cinemaOperator_cinemaTypeID
                          |INNER JOIN tblPotentialMember_transaction t WITH (NOLOCK)
                          |    ON t.transaction_id = ti.transactionItem_transactionId
                          |INNER JOIN tblPotentialMember_person p WITH (NOLOCK)
                          |    ON p.person_id = t.transaction_personId
                          |WHERE ti.transactionItem_id > ${greatestKnownTransactionLineId}
                          |AND (p.person_allowProfilingByThirdParty = 1
                          |     OR ${overrideAllowProfilingByThirdParty})
                          |""".stripMargin)
    // Lines by their own ids, using the same transaction join, person join and flag-or-override
    // rule.
    result.setProperty("potential-member-transaction-lines-by-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """
                          |SELECT
                          |  ti.transactionItem_id AS transactionLineId,
                          |  ti.transactionItem_transactionId AS vistaTransactionId,
                          |  ti.transactionItem_itemHOCode AS itemCode,
                          |  ti.transactionItem_movieHOCode as movieCode,
                          |  ti.transactionItem_quantity as quantity,
                          |  ti.transactionItem_sessionTime AS sessionTime,
                          |  ti.transactionItem_sessionEndTime AS sessionEndTime,
                          |  ti.transactionItem_cinemaSessionId AS cinemaSessionId,
                          |  ti.transactionItem_format AS format,
                          |  ti.transactionItem_spend AS spent,
                          |  ti.transactionItem_tax AS tax,
                          |  ti.transactionItem_discountValue AS discount,
                          |  ti.transactionItem_redemptionValue AS redemptionValue,
                          |  CASE WHEN ti.transactionItem_sessionTime IS NOT NULL
                          |    THEN ct.cinemaType_name
                          |    ELSE NULL END AS cinemaType
                          |FROM tblPotentialMember_transactionItem ti WITH (NOLOCK)
                          |LEFT OUTER JOIN (
                          |	SELECT DISTINCT cinemaOperator_headOfficeCode, cinemaOperator_cinemaTypeID
                          |	FROM cognetic_data_cinemaOperator WITH (NOLOCK)
                          |	) co ON co.cinemaOperator_headOfficeCode = ti.transactionItem_cinemaOperatorHOCode
                          |LEFT OUTER JOIN cognetic_data_cinemaType ct WITH (NOLOCK)
                          |    ON ct.cinemaType_id = co.cinemaOperator_cinemaTypeID
                          |INNER JOIN tblPotentialMember_transaction t WITH (NOLOCK)
                          |    ON t.transaction_id = ti.transactionItem_transactionId
                          |INNER JOIN tblPotentialMember_person p WITH (NOLOCK)
                          |    ON p.person_id = t.transaction_personId
                          |WHERE ti.transactionItem_id IN ${lineIds}
                          |AND (p.person_allowProfilingByThirdParty = 1
                          |     OR ${overrideAllowProfilingByThirdParty})
                          |""".stripMargin)
    // Lines by transaction ids. Unlike the older variant, this one joins the transaction and
    // person tables, so a missing row or a failed flag check drops the line.
    result.setProperty("potential-member-transaction-lines-by-transaction-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """
                          |SELECT
                          |  ti.transactionItem_id AS transactionLineId,
                          |  ti.transactionItem_transactionId AS vistaTransactionId,
                          |  ti.transactionItem_itemHOCode AS itemCode,
                          |  ti.transactionItem_movieHOCode as movieCode,
                          |  ti.transactionItem_quantity as quantity,
                          |  ti.transactionItem_sessionTime AS sessionTime,
                          |  ti.transactionItem_sessionEndTime AS sessionEndTime,
                          |  ti.transactionItem_cinemaSessionId AS cinemaSessionId,
                          |  ti.transactionItem_format AS format,
                          |  ti.transactionItem_spend AS spent,
                          |  ti.transactionItem_tax AS tax,
                          |  ti.transactionItem_discountValue AS discount,
                          |  ti.transactionItem_redemptionValue AS redemptionValue,
                          |  CASE WHEN ti.transactionItem_sessionTime IS NOT NULL
                          |    THEN ct.cinemaType_name
                          |    ELSE NULL END AS cinemaType
                          |FROM tblPotentialMember_transactionItem ti WITH (NOLOCK)
                          |LEFT OUTER JOIN (
                          |	SELECT DISTINCT cinemaOperator_headOfficeCode, cinemaOperator_cinemaTypeID
                          |	FROM cognetic_data_cinemaOperator WITH (NOLOCK)
                          |	) co ON co.cinemaOperator_headOfficeCode = ti.transactionItem_cinemaOperatorHOCode
                          |LEFT OUTER JOIN cognetic_data_cinemaType ct WITH (NOLOCK)
                          |    ON ct.cinemaType_id = co.cinemaOperator_cinemaTypeID
                          |INNER JOIN tblPotentialMember_transaction t WITH (NOLOCK)
                          |    ON t.transaction_id = ti.transactionItem_transactionId
                          |INNER JOIN tblPotentialMember_person p WITH (NOLOCK)
                          |    ON p.person_id = t.transaction_personId
                          |WHERE ti.transactionItem_transactionId IN ${transactionIds}
                          |AND (p.person_allowProfilingByThirdParty = 1
                          |     OR ${overrideAllowProfilingByThirdParty})
                          |""".stripMargin)
    // Payment rows by transaction id, which now also require the transaction's person to pass the
    // flag-or-override rule.
    result.setProperty("potential-member-transaction-payment-types-by-transaction-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.3",
      """
                          |SELECT
                          |  tpt.transactionPaymentType_id AS transactionPaymentTypeId,
                          |  tpt.transactionPaymentType_transactionId AS vistaTransactionId,
                          |  tpt.transactionPaymentType_lineItemCount AS lineItemCount,
                          |  tpt.transactionPaymentType_paymentTypeHOCode AS paymentTypeCode,
                          |  tpt.transactionPaymentType_paymentTypeDesc AS paymentTypeDesc,
                          |  tpt.transactionPaymentType_value AS paymentTypeValue,
                          |  tpt.transactionPaymentType_reference AS paymentTypeReference
                          |FROM tblPotentialMember_transactionPaymentType tpt WITH (NOLOCK)
                          |INNER JOIN tblPotentialMember_transaction t WITH (NOLOCK)
                          |    ON t.transaction_id = tpt.transactionPaymentType_transactionId
                          |INNER JOIN tblPotentialMember_person p WITH (NOLOCK)
                          |    ON p.person_id = t.transaction_personId
                          |WHERE tpt.transactionPaymentType_transactionId IN ${transactionIds}
                          |AND (p.person_allowProfilingByThirdParty = 1
                          |     OR ${overrideAllowProfilingByThirdParty})
                          |""".stripMargin)
    // Pages recognitions by id after ${greatestMaxBatchField}, keeping those whose finish date is
    // after today minus 365 days. GETDATE() - 365 subtracts days from a datetime, and
    // CONVERT(date, ...) drops the time. A recognition that finished 100 days ago passes; one that
    // finished 400 days ago does not. The type join is inner, so recognitions without a type row
    // are skipped. The item join is outer, so a missing item leaves internalPosCodeId NULL.
    result.setProperty("all-valid-recognition:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.0",
      """
                          |SELECT TOP ${batchSize}
                          | r.recognition_id AS internalPosRecognitionId,
                          | r.recognition_code AS loyaltyCode,
                          | r.recognition_name AS name,
                          | r.recognition_description AS description,
                          | r.recognition_balanceTypeid internalLoyaltyBalanceTypeId,
                          | r.recognition_accumulate AS accumulate,
                          | r.recognition_recognitionTypeid AS typeId,
                          | t.recognitionType_name AS typeName,
                          | i.item_code AS internalPosCodeId
                          |FROM cognetic_campaigns_recognition r
                          |INNER JOIN cognetic_campaigns_recognitionType t on t.recognitionType_id = r.recognition_recognitionTypeid
                          |LEFT JOIN cognetic_data_item i on i.item_id = r.recognition_itemid
                          |WHERE r.recognition_finishDate > CONVERT(date, GETDATE() - 365)
                          |AND r.recognition_id > ${greatestMaxBatchField}
                          |ORDER BY r.recognition_id
                          |""".stripMargin)
    // Recognitions by id, still subject to the 365-day finish-date cut-off, so an old recognition
    // in the list is left out of the result without any error.
    result.setProperty("all-valid-recognition-by-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.0",
      """
                          |SELECT
                          | r.recognition_id AS internalPosRecognitionId,
                          | r.recognition_code AS loyaltyCode,
                          | r.recognition_name AS name,
                          | r.recognition_description AS description,
                          | r.recognition_balanceTypeid internalLoyaltyBalanceTypeId,
                          | r.recognition_accumulate AS accumulate,
                          | r.recognition_recognitionTypeid AS typeId,
                          | t.recognitionType_name AS typeName,
                          | i.item_code AS internalPosCodeId
                          |FROM cognetic_campaigns_recognition r
                          |INNER JOIN cognetic_campaigns_recognitionType t on t.recognitionType_id = r.recognition_recognitionTypeid
                          |LEFT JOIN cognetic_data_item i on i.item_id = r.recognition_itemid
                          |WHERE r.recognition_finishDate > CONVERT(date, GETDATE() - 365)
                          |AND r.recognition_id IN ${vistaIds}
                          |""".stripMargin)
    // Works in two steps. The subquery picks the next ${batchSize} transaction ids above
    // ${greatestMaxBatchField} in ascending order. The outer query then returns one row per
    // transaction, POS id and movie code, with the smallest session id among those lines. A
    // transaction with lines for two movies yields two rows, and one without lines is dropped
    // because the WHERE tests the item column even though the join is outer.
    result.setProperty("transaction-session-lookup-by-greatest-known-internal-pos-transaction-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.0",
      """
                       |SELECT
                       |  t.transaction_id AS internalPosTransactionId,
                       |  t.transaction_POStransactionId AS internalCinemaTransactionId,
                       |  MIN(ti.transactionItem_cinemaSessionId) AS sessionCode,
                       |  m.movie_code AS internalMovieCode
                       |FROM cognetic_data_transaction t
                       |	LEFT OUTER JOIN cognetic_data_transactionItem ti WITH (NOLOCK) ON t.transaction_id = ti.transactionItem_transactionid
                       |	LEFT OUTER JOIN cognetic_rules_movie m WITH (NOLOCK) ON m.movie_id = ti.transactionItem_movieid
                       |WHERE ti.transactionItem_transactionid IN
                       |		(SELECT TOP ${batchSize} t.transaction_id
                       |			FROM cognetic_data_transaction t
                       |			WHERE t.transaction_id > ${greatestMaxBatchField}
                       |			ORDER BY t.transaction_id)
                       |GROUP BY t.transaction_id, t.transaction_POStransactionId, m.movie_code
                       |ORDER BY t.transaction_id
                       |""".stripMargin)
    // Same lookup for given transaction ids. The id list is compared with the item's transaction
    // id, so a listed transaction with no lines returns nothing.
    result.setProperty("transaction-session-lookup-by-internal-pos-transaction-id:minVistaProductVersion=5.0.2:minConnectorVersion=3.6.0",
      """
                       |SELECT
                       |  t.transaction_id AS internalPosTransactionId, -- beware we call this vistaTransactionId -> transactionId -> internal_pos_transaction_id normally
                       |  t.transaction_POStransactionId AS internalCinemaTransactionId, -- beware we call this internalPosTransactionId -> vendorTransactionId -> internal_cinema_transaction_id normally
                       |  MIN(ti.transactionItem_cinemaSessionId) AS sessionCode,
                       |  m.movie_code AS internalMovieCode
                       |FROM cognetic_data_transaction t
                       |	LEFT OUTER JOIN cognetic_data_transactionItem ti WITH (NOLOCK) ON t.transaction_id = ti.transactionItem_transactionid
                       |	LEFT OUTER JOIN cognetic_rules_movie m WITH (NOLOCK) ON m.movie_id = ti.transactionItem_movieid
                       |WHERE ti.transactionItem_transactionid IN ${vistaIds}
                       |GROUP BY t.transaction_id, t.transaction_POStransactionId, m.movie_code
                       |ORDER BY t.transaction_id
                       |""".stripMargin)
    // All cinema operators with their type and complex, ordered by operator id. Both joins are
    // outer, so an operator without a type or complex keeps its row, with NULL type fields or a
    // NULL complex code.
    result.setProperty("cinema-operators:minVistaProductVersion=4.5.8:minConnectorVersion=3.8.0",
      """
                       |SELECT
                       |	op.cinemaOperator_id AS operatorId,
                       |	cm.complex_code AS complexCode,
                       |	op.cinemaOperator_name AS operatorName,
                       |	op.cinemaOperator_nameAltLang AS operatorAltName,
                       |	op.cinemaOperator_headOfficeCode AS operatorHeadOfficeCode,
                       |	tp.cinemaType_id AS typeId,
                       |	tp.cinemaType_code AS typeCode,
                       |	tp.cinemaType_name AS typeName,
                       |	tp.cinemaType_nameAltLang AS typeAltName
                       |FROM cognetic_data_cinemaOperator op WITH (NOLOCK)
                       |  LEFT OUTER JOIN cognetic_data_cinemaType tp WITH (NOLOCK) ON op.cinemaOperator_cinemaTypeID = tp.cinemaType_id
                       |  LEFT OUTER JOIN cognetic_campaigns_complex cm WITH (NOLOCK) ON cm.complex_id = op.cinemaOperator_complexID
                       |ORDER BY operatorId
                       |""".stripMargin)
    // Returns the populated loyalty catalogue to the lazy val or to a direct caller. A new loyalty
    // key must be added by a setProperty call before this line.
    result
  }
}
