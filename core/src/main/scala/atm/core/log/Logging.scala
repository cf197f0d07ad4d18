/*
 * Mixins giving a lazily fetched log named after the runtime class.
 */
package atm.core.log

trait Logging {
  lazy val log = LoggerFactory.getLogger(this.getClass)
}

trait LoggingNoSchema {
  lazy val log = LoggerFactory.getLogger(this.getClass, false)
}
