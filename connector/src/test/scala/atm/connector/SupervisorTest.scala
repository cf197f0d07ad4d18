/*
 * ConnectorController counts the connector as healthy only while SupervisorConsts.MonitorFile
 * exists and was modified recently.
 */
package atm.connector

import java.io.File

import org.junit.Assert._
import org.junit.Test

class SupervisorTest {

  @Test def connectorIsHealthyOnlyWithAMonitorFileTouchedInTheLastTenMinutes(): Unit = {
    val monitorFile = new File(SupervisorConsts.MonitorFile)
    val controller = new ConnectorController
    // Leftovers from earlier runs are removed so the first check sees no file.
    monitorFile.delete()
    try {
      assertFalse(controller.isConnectorHealthy)
      monitorFile.createNewFile()
      // At 11 minutes old the file is stale, and at 9 minutes it is fresh, so the limit lies
      // between them.
      monitorFile.setLastModified(System.currentTimeMillis - 11 * 60 * 1000)
      assertFalse(controller.isConnectorHealthy)
      monitorFile.setLastModified(System.currentTimeMillis - 9 * 60 * 1000)
      assertTrue(controller.isConnectorHealthy)
    } finally monitorFile.delete()
  }
}
