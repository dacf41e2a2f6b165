/*
 * Checks the licence gate and both firmware paths from the screen. Every test starts with
 * permissions granted and the backend program running. Since that backend refuses every licence
 * check, a device counts as licensed only when licensedBefore has put its chip in the cache first.
 * Files are picked by answering the document-picker intent directly.
 */
package com.example.rollenpruefstand

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 8-10 from the main screen: the licence notice, the update from the backend and a picked firmware file. */
@RunWith(RobolectricTestRunner::class)
class LicenceAndFirmwareScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() {
        setUpStandIns()
        grantBluetooth()
    }

    @Test fun licenceNoticeHidesTheDashboard() {
        esp32(dyno())
        launchApp()
        // With nothing cached and the check refused, only the notice shows, and the dashboard and
        // flash button stay hidden.
        rule.awaitText("Gerät $CHIP_ID ist nicht lizenziert.")
        rule.onNodeWithText("Erstmalige Aktivierung erfordert Internet.").assertExists()
        rule.onNodeWithText("Drehzahl", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Firmware-Datei flashen").assertDoesNotExist()
    }

    @Test fun licensedDeviceShowsTheDashboardAndInstallsTheUpdate() {
        licensedBefore()
        val esp32 = esp32(dyno())
        launchApp()
        rule.awaitText("Drehzahl: 0 U/min")
        // DeviceStandIn reports version 2 by default and the backend's highest is 3, so an update
        // is offered.
        rule.awaitText("Neue Firmware: v1.3")
        rule.click("Update installieren")
        rule.awaitText("Erfolgreich geflasht!")
        // After success the bar stays full, at 1f in the range 0 to 1.
        rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..1f))).assertExists()
        assertArrayEquals(backendFirmware.readBytes(), esp32.firmware)
    }

    @Test fun pickedFileIsStreamedToTheDevice() {
        licensedBefore()
        val esp32 = esp32(dyno())
        val scenario = launchApp()
        rule.awaitText("Drehzahl: 0 U/min")
        // 1500 bytes counting up and wrapping, so misordered bytes show in the comparison;
        // START_UPDATE must carry the file's own size.
        val bytes = ByteArray(1500) { it.toByte() }
        pick(scenario, bytes)
        rule.waitUntil(15_000) { esp32.firmware != null }
        assertTrue(esp32.received.contains("START_UPDATE:1500"))
        assertArrayEquals(bytes, esp32.firmware)
    }

    @Test fun pickingAFileWhileNotConnectedShowsNichtVerbunden() {
        dyno(bonded = false)
        pick(launchApp(), ByteArray(10))
        rule.awaitText("Nicht verbunden!")
    }

    /** The user picks a file in the system's document picker. */
    private fun pick(scenario: ActivityScenario<MainActivity>, bytes: ByteArray) {
        val file = File.createTempFile("firmware", ".bin").apply { writeBytes(bytes) }
        rule.click("Firmware-Datei flashen")
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }
}
