/*
 * Builds an Akka pool router from a config: the config constructor reads the routee count and a
 * supervision directive, and each router it creates hands messages to the routees in turn. Pool
 * size is fixed, since there is no resizer.
 */
package atm.core.akka

import akka.actor._
import akka.dispatch.Dispatchers
import akka.routing.{Pool, Resizer, RoundRobinRoutingLogic, Router}
import com.typesafe.config.Config

class RoundRobinRouterConfigured(override val nrOfInstances: Int, override val supervisorStrategy: SupervisorStrategy) extends Pool {

  override val resizer: Option[Resizer] = None
  override val routerDispatcher: String = Dispatchers.DefaultDispatcherId
  override val usePoolDispatcher: Boolean = false

  /**
   * Both "nr-of-instances" and "supervisor" must be present, or the Typesafe Config getters throw.
   */
  def this(config: Config) =
    this(config.getInt("nr-of-instances"), RoundRobinRouterConfigured.getSupervisorStrategy(config))

  override def createRouter(system: ActorSystem): Router = new Router(RoundRobinRoutingLogic())

}

object RoundRobinRouterConfigured extends Serializable {

  // Every routee failure gets the directive named by "supervisor"; unknown values escalate.
  def getSupervisorStrategy(config: Config): SupervisorStrategy = {
    import SupervisorStrategy._
    val strategy = config.getString("supervisor") match {
      case "resume" => Resume
      case "restart" => Restart
      case "stop" => Stop
      case _ => Escalate
    }
    // Matches every Throwable, and the directive applies to the failing routee alone.
    OneForOneStrategy() { case _ => strategy }
  }

}
