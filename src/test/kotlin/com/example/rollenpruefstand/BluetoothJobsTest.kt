/*
 * Drives MainActivity through its Compose screen under Robolectric while a DeviceStandIn answers
 * on the shadow Bluetooth socket. Each test first shapes what the phone knows (bonded dyno,
 * permissions, device, licence cache) and only then calls launchApp, because the app looks for and
 * connects to the dyno as it starts. Waits use awaitText, since the link runs on other threads.
 */
package com.example.rollenpruefstand

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/** Jobs 1-7 from the main screen, with the ESP32 stand-in on the shadow socket. */
@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    /**
     * Empty rule: the activity comes from launchApp's ActivityScenario, and the rule only finds
     * nodes and waits for them.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = setUpStandIns()

    /**
     * No grantBluetooth here, so the grant button appears; answering the request runs the screen's
     * callback, which connects.
     */
    @Test fun startAsksForPermissionsThenConnectsToTheBondedDyno() {
        esp32(dyno())
        val scenario = launchApp()
        rule.grantAsUser(scenario)
        rule.awaitText("Status: CONNECTED")
        rule.onNodeWithText("Verbinden: DynoLINK-Device", substring = true).assertExists()
    }

    @Test fun failingConnectGivesError() {
        val device = dyno()
        grantBluetooth()
        // The shared shadow socket is set to throw on connect, so the app's connect attempt fails
        // with this message.
        socketOf(device).apply { shadowOf(this).setConnectException(IOException("keine Antwort")) }.close()
        launchApp()
        rule.awaitText("Verbindungsfehler: keine Antwort")
        rule.onNodeWithText("Status: ERROR").assertExists()
    }

    @Test fun disconnectThenConnectToThePairedDyno() {
        val device = dyno()
        grantBluetooth()
        esp32(device)
        launchApp()
        rule.awaitText("Chip-ID: $CHIP_ID")
        rule.click("Trennen")
        rule.awaitText("Getrennt")
        rule.onNodeWithText("Status: DISCONNECTED").assertExists()
        rule.onNodeWithText("Chip-ID: $CHIP_ID", substring = true).assertDoesNotExist()

        ShadowBluetoothDevice.reset() // the closed shadow socket is not reused: a new link gets a new one
        esp32(device)
        rule.click("Verbinden: DynoLINK-Device")
        rule.awaitText("Chip-ID: $CHIP_ID")
        rule.onNodeWithText("Status: CONNECTED").assertExists()

        // Verbinden while connected: the old link's read ends after the new link is up and must leave it alone
        val oldLink = socketOf(device)
        ShadowBluetoothDevice.reset()
        // Version 1 marks the new link, so 'Firmware: 1' shows that the app reads from the new
        // socket.
        esp32(device, version = 1)
        rule.click("Verbinden: DynoLINK-Device")
        rule.awaitText("Firmware: 1")
        shadowOf(oldLink).inputStreamFeeder.close() // as the phone ends the read of a closed socket
        // Gives the old link's reader time to react before checking that the state stays
        // CONNECTED.
        Thread.sleep(500)
        rule.onNodeWithText("Status: CONNECTED").assertExists()
    }

    @Test fun scanListsTheDynoOncePairsItAndConnectsWhenBonded() {
        val device = dyno(bonded = false)
        val other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(other).setName("Kopfhörer")
        grantBluetooth()
        esp32(device)
        val scenario = launchApp()
        rule.awaitText("Gerät 'DynoLINK-Device' nicht gekoppelt")

        rule.click("Geräte suchen")
        // The dyno is found twice and a second device once; exactly one 'Koppeln:' button must
        // follow.
        for (found in listOf(device, other, device)) {
            app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        }
        rule.click("Suche stoppen")
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering)
        // The test sends the end of discovery itself; 'Suche beendet.' and the restored button
        // label follow from it.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        rule.awaitText("Suche beendet.")
        rule.onNodeWithText("Geräte suchen").assertExists()
        assertEquals(1, rule.onAllNodesWithText("Koppeln:", substring = true).fetchSemanticsNodes().size)

        rule.click("Koppeln: DynoLINK-Device")
        // Pairing completes only with this BONDED broadcast, after which the app connects without
        // another tap.
        app.sendBroadcast(
            Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
        )
        rule.awaitText("Status: CONNECTED")

        scenario.close() // leaving the screen for good releases the receiver
        assertEquals(0, shadowOf(app).registeredReceivers.size)
    }

    @Test fun dashboardShowsTheDeviceLineSkipsBadOnesAndSetsAParameter() {
        licensedBefore()
        grantBluetooth()
        val esp32 = esp32(dyno())
        launchApp()
        rule.awaitText("Rollenmasse: 25.0 kg")
        rule.onNodeWithText("Drehzahl: 0 U/min").assertExists()

        // A broken JSON line must be skipped without dropping the link or the values on screen.
        esp32.send("{\"chip_id\": kaputt")
        // Index 2 is roller_kg, the third row in DeviceStandIn's ordered parameters.
        rule.onAllNodesWithText("Neuer Wert")[2].performTextInput("30.5")
        rule.onAllNodesWithText("Setzen")[2].performClick()
        rule.awaitText("Rollenmasse: 30.5 kg")
        assertTrue(esp32.received.contains("SET:roller_kg:30.5"))
    }

    @Test fun lostLinkDisconnects() {
        grantBluetooth()
        val esp32 = esp32(dyno())
        launchApp()
        rule.awaitText("Chip-ID: $CHIP_ID")
        // Stops DeviceStandIn's worker; the app must then report the lost link and fall back to
        // DISCONNECTED.
        esp32.powerOff()
        rule.awaitText("Verbindung verloren")
        rule.onNodeWithText("Status: DISCONNECTED").assertExists()
    }
}
