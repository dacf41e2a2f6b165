package com.example.rollenpruefstand

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.rollenpruefstand.stubs.DeviceStandIn
import java.io.File
import java.util.UUID
import org.robolectric.Shadows.shadowOf

// What the runs and tests share: the stand-ins, set up as the app meets them.
const val CHIP_ID = "246F28ABCDEF"

/** The highest firmware on the backend stand-in (version 3). */
val backendFirmware = File("stubs/backend/firmware/moped_dyno-3-v1.3.bin")

val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Before each run: the web backend stand-in, started once per JVM, and the app pointed at it. Tests share
 * one JVM, so the ViewModel factory that AndroidX keeps for the process forgets the last test's app.
 */
fun setUpStandIns() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    if (System.getProperty("WEBSPACE_BASE_URL") != null) return
    val java = ProcessHandle.current().info().command().get()
    val process = ProcessBuilder(java, "stubs/backend/BackendStandIn.java", "0", "stubs/backend/firmware")
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    System.setProperty("WEBSPACE_BASE_URL", process.inputStream.bufferedReader().readLine())
}

/** The dyno as the phone knows it, bonded or only in reach. */
fun dyno(bonded: Boolean = true): BluetoothDevice {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val device = adapter.getRemoteDevice("24:6F:28:AB:CD:EF")
    shadowOf(device).setName("DynoLINK-Device")
    if (bonded) shadowOf(adapter).setBondedDevices(setOf(device))
    return device
}

fun grantBluetooth() = shadowOf(app).grantPermissions(
    android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN
)

/** The ESP32 stand-in on the socket that the app will get for the device. */
fun esp32(device: BluetoothDevice, version: Int = 2) = DeviceStandIn(socketOf(device), CHIP_ID, version)

/** Robolectric's one shadow socket, which the app gets for any device. */
fun socketOf(device: BluetoothDevice): BluetoothSocket =
    device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

/** A device licensed earlier: its chip stands in the app's cache. */
fun licensedBefore() {
    app.getSharedPreferences("licensing_cache", 0).edit().putString(CHIP_ID, "licensed").commit()
}

fun launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

/** The user taps the app's permission button and grants what it asks for. */
fun ComposeTestRule.grantAsUser(scenario: ActivityScenario<MainActivity>) {
    click("Berechtigungen erteilen")
    scenario.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
    }
}

fun ComposeTestRule.click(text: String) = onNodeWithText(text, substring = true).performScrollTo().performClick()

fun ComposeTestRule.awaitText(text: String, timeoutMillis: Long = 15_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun await(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
