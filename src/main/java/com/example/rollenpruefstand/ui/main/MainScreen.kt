/*
 * Draws the whole app as one scrolling column that reads every piece of state from
 * MainScreenViewModel's flows and sends each button press back to it. Content unlocks in stages:
 * without Bluetooth permissions only the grant button shows, then the device lists, then the
 * connection details, and only with a licence the update offer, live parameters and file flashing.
 * Two activity-result launchers feed the permission answer and a picked firmware file back into
 * the ViewModel.
 */
package com.example.rollenpruefstand.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.rollenpruefstand.R
import com.example.rollenpruefstand.bluetooth.ConnectionState
import com.example.rollenpruefstand.bluetooth.DashboardParameter

/**
 * Hauptbildschirm: Verbindung, Geräteliste, Lizenzhinweis, Live-Dashboard und Firmware-Update.
 */
@SuppressLint("MissingPermission")
@Composable
fun MainScreen(viewModel: MainScreenViewModel) {
    val context = LocalContext.current
    val connectionState by viewModel.connectionState.collectAsState()
    val statusMessage by viewModel.statusMessage.collectAsState()
    val pairedDevices by viewModel.pairedDevices.collectAsState()
    val scannedDevices by viewModel.scannedDevices.collectAsState()
    val isScanning by viewModel.isScanning.collectAsState()
    val liveData by viewModel.liveData.collectAsState()
    val chipId by viewModel.espChipId.collectAsState()
    val firmwareVersion by viewModel.espFirmwareVersion.collectAsState()
    val isLicensed by viewModel.isLicensed.collectAsState()
    val pendingUpdate by viewModel.hasPendingUpdate.collectAsState()
    val updateProgress by viewModel.updateProgress.collectAsState()
    val updateStatus by viewModel.updateStatus.collectAsState()
    // Held as local Compose state and re-read from the ViewModel only in the permission callback,
    // so the grant button goes away once that callback sees the permissions.
    var hasPermissions by remember { mutableStateOf(viewModel.hasPermissions()) }

    // The result map is ignored and the check goes through viewModel.hasPermissions() again; only
    // on success does the app connect and list paired devices, so a refused request leaves the
    // grant button in place.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        hasPermissions = viewModel.hasPermissions()
        if (hasPermissions) {
            viewModel.autoConnect()
            viewModel.refreshPairedDevices()
        }
    }
    // Die Firmware-Datei wird nicht kopiert, sondern als Stream direkt an den ESP32 gegeben
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            val resolver = context.contentResolver
            // The size comes from the file descriptor's statSize and is -1 when no descriptor
            // opens; a picked 1500-byte file thus reaches updateFirmware with size 1500.
            val size = resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
            // Nothing happens when the resolver gives no stream, so updateFirmware only receives a
            // stream that opened.
            resolver.openInputStream(uri)?.let { viewModel.updateFirmware(it, size) }
        }
    }
    // Runs once when the screen enters composition, not on each recomposition, so the paired list
    // loads at start even when permissions were granted earlier.
    LaunchedEffect(Unit) { viewModel.refreshPairedDevices() }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Image(painterResource(R.drawable.logo), contentDescription = "Logo")
        Text(statusMessage)
        Text("Status: $connectionState")

        // Until permissions are granted, return@Column ends the column here, so none of the
        // controls below are on screen.
        if (!hasPermissions) {
            Button(onClick = {
                permissionLauncher.launch(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                    } else {
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    }
                )
            }) { Text("Berechtigungen erteilen") }
            return@Column
        }

        Text("Gekoppelte Geräte", style = MaterialTheme.typography.titleMedium)
        pairedDevices.forEach { DeviceButton("Verbinden", it) { viewModel.connectToDevice(it) } }
        Button(onClick = { if (isScanning) viewModel.stopDiscovery() else viewModel.startDiscovery() }) {
            Text(if (isScanning) "Suche stoppen" else "Geräte suchen")
        }
        scannedDevices.forEach { DeviceButton("Koppeln", it) { viewModel.pairDevice(it) } }

        // Disconnect and the chip's identity show only while connected.
        if (connectionState == ConnectionState.CONNECTED) {
            Button(onClick = { viewModel.disconnect() }) { Text("Trennen") }
            Text("Chip-ID: $chipId, Firmware: $firmwareVersion")
        }
        // Ohne Lizenz bleiben Dashboard und Bedienelemente ausgeblendet
        if (!isLicensed) {
            // This return also hides the update offer, the live parameters and the flash button,
            // so an unlicensed device can be connected but not driven.
            Text("Gerät $chipId ist nicht lizenziert.", color = MaterialTheme.colorScheme.error)
            return@Column
        }
        if (connectionState == ConnectionState.CONNECTED) {
            pendingUpdate?.let {
                Text("Neue Firmware: ${it.versionName}")
                Button(onClick = { viewModel.installPendingUpdate() }) { Text("Update installieren") }
            }
            // Each row sends its raw typed text with the parameter's id to setParameter; the value
            // beside it comes from liveData, not from the typed text.
            liveData.params.forEach { ParameterRow(it) { value -> viewModel.setParameter(it.id, value) } }
        }
        Button(onClick = { fileLauncher.launch(arrayOf("*/*")) }) { Text("Firmware-Datei flashen") }
        // The bar shows only for progress from 0 to 1, so a value such as -1f hides it together
        // with its status text.
        if (updateProgress in 0f..1f) {
            LinearProgressIndicator(progress = { updateProgress }, modifier = Modifier.fillMaxWidth())
            Text(updateStatus)
        }
    }
}

@SuppressLint("MissingPermission")
@Composable
private fun DeviceButton(action: String, device: BluetoothDevice, onClick: () -> Unit) {
    Button(onClick = onClick) { Text("$action: ${device.name} (${device.address})") }
}

@Composable
private fun ParameterRow(parameter: DashboardParameter, onSet: (String) -> Unit) {
    // Keyed by parameter.id, so each row keeps its own text across the frequent liveData
    // recompositions and starts empty for a different parameter.
    var input by remember(parameter.id) { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("${parameter.label}: ${parameter.value} ${parameter.unit}", modifier = Modifier.weight(1f))
        OutlinedTextField(input, { input = it }, label = { Text("Neuer Wert") }, modifier = Modifier.weight(1f))
        Button(onClick = { onSet(input) }) { Text("Setzen") }
    }
}
