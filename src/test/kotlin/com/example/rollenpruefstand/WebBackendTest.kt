/*
 * Tests licensing and firmware updates on a MainScreenViewModel built directly, with no activity
 * or screen, against the backend program and a DeviceStandIn. Because nothing composes, the Rig's
 * await polls each condition and idles the main looper itself. The backend refuses every licence
 * check, so the outcome rests on what the licensing_cache preferences held beforehand.
 */
package com.example.rollenpruefstand

import com.example.rollenpruefstand.bluetooth.PendingUpdate
import com.example.rollenpruefstand.ui.main.MainScreenViewModel
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBluetoothDevice

/** Jobs 8 and 9 through the ViewModel's manager, against the web backend stand-in, which refuses every licence. */
@RunWith(RobolectricTestRunner::class)
class WebBackendTest {
    private val cache get() = app.getSharedPreferences("licensing_cache", 0)

    @Before fun setUp() {
        setUpStandIns()
        grantBluetooth()
    }

    /** The ViewModel auto-connects to the bonded dyno as at the app's start. */
    private fun connect(version: Int = 2) = esp32(dyno(), version).let { MainScreenViewModel(app) to it }

    /**
     * Nothing is cached and the check is refused, so the device stays unlicensed and nothing is
     * written to the cache.
     */
    @Test fun refusedLicenceWithNothingCachedKeepsTheDeviceUnlicensed() {
        val (viewModel, _) = connect()
        await { viewModel.statusMessage.value == "Erstmalige Aktivierung erfordert Internet." }
        assertFalse(viewModel.isLicensed.value)
        assertTrue(cache.all.isEmpty())
    }

    @Test fun cacheDecidesWhenTheCheckIsRefused() {
        for ((status, message) in mapOf("pending" to "Offline: Registrierung steht noch aus.", "blocked" to "Offline: Gerät gesperrt!")) {
            cache.edit().putString(CHIP_ID, status).commit()
            // The reset makes socketOf hand out a new shadow socket, so each pass gets an unused
            // link.
            ShadowBluetoothDevice.reset()
            val (viewModel, _) = connect()
            await { viewModel.statusMessage.value == message }
            assertFalse(viewModel.isLicensed.value)
        }
    }

    @Test fun licensedDeviceIsActivatedAndFlashedWithTheHigherVersion() {
        licensedBefore()
        val (viewModel, esp32) = connect(version = 2)
        await { viewModel.hasPendingUpdate.value != null }
        val url = System.getProperty("WEBSPACE_BASE_URL") + "firmware/moped_dyno-3-v1.3.bin"
        assertEquals(PendingUpdate(3, "v1.3", url), viewModel.hasPendingUpdate.value)
        // The expected command carries the uppercase hex SHA-256 of the chip id followed by a
        // fixed suffix; DeviceStandIn never answers ACTIVATE, so the test sends the success line.
        val token = MessageDigest.getInstance("SHA-256").digest("${CHIP_ID}YOUR_SECRET_KEY".toByteArray())
            .joinToString("") { "%02X".format(it) }
        assertTrue(esp32.received.contains("ACTIVATE:$token"))
        esp32.send("ACTIVATION_SUCCESS") // what a real ESP32 answers to the right token
        await { viewModel.statusMessage.value == "Prüfstand erfolgreich aktiviert!" }

        viewModel.installPendingUpdate()
        await { esp32.firmware != null }
        // 3000 is the size of the backend's version 3 file, which the app streams in full.
        assertTrue(esp32.received.contains("START_UPDATE:3000"))
        assertArrayEquals(backendFirmware.readBytes(), esp32.firmware)
        await { viewModel.hasPendingUpdate.value == null } // UPDATE_SUCCESS ends it
        // -1f is the idle value, the one that hides MainScreen's progress bar.
        assertEquals(-1f, viewModel.updateProgress.value)
    }

    @Test fun noUpdateWhenTheDeviceHasTheHighestVersion() {
        licensedBefore()
        // Version 3 already equals the backend's highest, so no update may be offered.
        val (viewModel, esp32) = connect(version = 3)
        await { esp32.received.any { it.startsWith("ACTIVATE:") } }
        Thread.sleep(1000) // get_version follows the activation
        assertNull(viewModel.hasPendingUpdate.value)
    }

    @Test fun updateEndingShortShowsTheDevicesError() {
        val (viewModel, _) = connect()
        await { viewModel.espChipId.value == CHIP_ID }
        // The stream holds 100 bytes but claims 500; DeviceStandIn gives up after about three
        // seconds without data, and its reason reaches updateStatus.
        viewModel.updateFirmware(ByteArrayInputStream(ByteArray(100)), 500)
        await { viewModel.updateStatus.value == "Fehler: Datenstrom endete nach 100 von 500 Bytes" }
    }
}
