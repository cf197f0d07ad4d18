/*
 * Lets an actor spawn an SSLClient child with default factory, reader and buffer size, logging on
 * each instantiation.
 */
package atm.connector.comm

import akka.actor._
import org.slf4j.LoggerFactory

trait SSLClientActorFactory {
  this: Actor =>
  def createSSLClientActor(connectionContext: SSLConnectionContext, connector: ActorRef): ActorRef = {
    val log = LoggerFactory.getLogger(this.getClass)
    context.actorOf(Props {
      log.debug("creating sslClient")
      new SSLClient(connectionContext, connector)
    })
  }
}
