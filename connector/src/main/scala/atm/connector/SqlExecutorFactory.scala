/*
 * Lets an actor start the SqlExecutor child on "thread-pool-dispatcher", with
 * sqlExecutionTimeoutSeconds as its default query timeout, under the fixed name "SqlExecutor".
 */
package atm.connector

import akka.actor.{Actor, ActorRef, Props}

trait SqlExecutorFactory {
  this: Actor =>

  def createSqlExecutor(queries: java.util.Properties, dbConnector: DbConnector, enableSqlQueryLog: Boolean, sqlExecutionTimeoutSeconds: Int): ActorRef = {
    context.actorOf(
      Props(new SqlExecutor(queries, dbConnector, enableSqlQueryLog, sqlExecutionTimeoutSeconds))
        .withDispatcher("thread-pool-dispatcher"),
      name = "SqlExecutor")
  }

}
