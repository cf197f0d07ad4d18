/*
 * Routee counts the messages each instance handled and announces itself in preStart. The test
 * deploys RoundRobinRouterConfigured from configuration with three instances and the "restart"
 * supervisor. It then checks turn order, that a failing routee is restarted with a fresh count,
 * and that an unknown supervisor value escalates.
 */
package atm.core.akka

import akka.actor.{Actor, ActorRef, ActorSystem, Props, SupervisorStrategy}
import akka.routing.FromConfig
import akka.testkit.TestProbe
import com.typesafe.config.ConfigFactory
import org.junit.Assert._
import org.junit.Test

import scala.concurrent.duration._

class Routee(probe: ActorRef) extends Actor {
  var handled = 0
  override def preStart(): Unit = probe ! "started"
  def receive = {
    case "fail" => throw new IllegalStateException("failing on purpose")
    // The count lives in the actor instance, so a restart, which creates a new instance, starts it
    // again from zero.
    case message => handled += 1; probe ! ((self, handled))
  }
}

class RoundRobinRouterConfiguredTest {

  @Test def routesInTurnAndRestartsAFailingRoutee(): Unit = {
    implicit val system = ActorSystem("router-test", ConfigFactory.parseString(
      """akka.actor.deployment./handler {
        |  router = "atm.core.akka.RoundRobinRouterConfigured"
        |  nr-of-instances = 3
        |  supervisor = "restart"
        |}""".stripMargin).withFallback(ConfigFactory.load()))
    try {
      val probe = TestProbe()
      val router = system.actorOf(FromConfig.props(Props(new Routee(probe.ref))), "handler")
      // All three routees must have started before routing, or the start messages would mix with
      // the replies.
      probe.receiveN(3, 5.seconds)
      val firstRound = (1 to 3).map { _ => router ! "m"; probe.expectMsgType[(ActorRef, Int)](5.seconds) }
      assertEquals(3, firstRound.map(_._1).distinct.size)
      assertEquals(Seq(1, 1, 1), firstRound.map(_._2))
      // Three messages have gone round once, so "fail" lands on the first routee, which restarts
      // and sends "started" again.
      router ! "fail"
      assertEquals("started", probe.expectMsgType[String](5.seconds))
      val secondRound = (1 to 3).map { _ => router ! "m"; probe.expectMsgType[(ActorRef, Int)](5.seconds) }
      // The failure used the first routee's turn, so the next round begins at the second routee:
      // order shifted by one, with counts 2, 2 and 1 for the restarted one.
      assertEquals(firstRound.map(_._1).drop(1) :+ firstRound.head._1, secondRound.map(_._1))
      assertEquals(Seq(2, 2, 1), secondRound.map(_._2))
    } finally system.shutdown()
  }

  @Test def unknownSupervisorValueEscalates(): Unit = {
    // A supervisor value other than the known ones gives a decider that escalates every exception.
    val strategy = RoundRobinRouterConfigured.getSupervisorStrategy(ConfigFactory.parseString("supervisor = bounce"))
    assertEquals(SupervisorStrategy.Escalate, strategy.decider(new RuntimeException))
  }
}
