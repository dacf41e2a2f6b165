/*
 * Adapts a Bluetooth connection manager to the Android ViewModel lifecycle so the UI can survive
 * configuration changes without reconnecting. Most state comes straight from the manager's
 * StateFlows, and most commands are passed through to it unchanged. Only the paired-device list is
 * held here, and it changes only when refreshPairedDevices runs. The manager is created with the
 * ViewModel, may auto-connect during construction, and is shut down in onCleared.
 */
package com.example.rollenpruefstand.ui.main

import android.app.Application
import android.bluetooth.BluetoothDevice
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.rollenpruefstand.bluetooth.BluetoothConnectionManager
import com.example.rollenpruefstand.bluetooth.ConnectionState
import com.example.rollenpruefstand.bluetooth.LiveData
import com.example.rollenpruefstand.bluetooth.PendingUpdate
import java.io.InputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainScreenViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The ViewModel owns this manager: it is created once per ViewModel instance and released only
     * in onCleared.
     */
    private val btManager = BluetoothConnectionManager(application)

    // ── State from BluetoothConnectionManager ───────────────────────────────
    val connectionState: StateFlow<ConnectionState> = btManager.connectionState
    /**
     * These properties hand out the manager's own flow objects, so collectors see its updates
     * directly without any copying here.
     */
    val liveData: StateFlow<LiveData> = btManager.liveData
    val statusMessage: StateFlow<String> = btManager.statusMessage
    val scannedDevices: StateFlow<List<BluetoothDevice>> = btManager.scannedDevices
    val isScanning: StateFlow<Boolean> = btManager.isScanning
    val updateProgress: StateFlow<Float> = btManager.updateProgress
    val updateStatus: StateFlow<String> = btManager.updateStatus
    val espChipId: StateFlow<String> = btManager.espChipId
    val espFirmwareVersion: StateFlow<Int> = btManager.espFirmwareVersion
    val isLicensed: StateFlow<Boolean> = btManager.isLicensed
    val hasPendingUpdate: StateFlow<PendingUpdate?> = btManager.hasPendingUpdate

    // Paired (bonded) devices
    private val _pairedDevices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    /**
     * Stays empty until refreshPairedDevices runs with permissions granted.
     */
    val pairedDevices: StateFlow<List<BluetoothDevice>> = _pairedDevices

    /**
     * Auto-connect only runs at construction when permissions are already held; otherwise the UI
     * must call autoConnect after the user grants them.
     */
    init {
        if (btManager.hasPermissions()) {
            btManager.autoConnect()
        }
    }

    /** Check permissions at runtime. */
    fun hasPermissions(): Boolean = btManager.hasPermissions()

    /** Load currently paired (bonded) devices, if permissions are granted. */
    fun refreshPairedDevices() {
        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared; without
        // permissions the previous list is kept.
        viewModelScope.launch {
            if (btManager.hasPermissions()) {
                _pairedDevices.value = btManager.getPairedDevices()
            }
        }
    }

    /** Discovery scan for nearby devices. */
    fun startDiscovery()  { btManager.startDiscovery() }
    fun stopDiscovery()   { btManager.stopDiscovery() }

    /** Pair a device directly from the UI. */
    fun pairDevice(device: BluetoothDevice) { btManager.pairDevice(device) }

    /** Connect to the given device. */
    fun connectToDevice(device: BluetoothDevice) { btManager.connectToDevice(device) }

    fun autoConnect()     { btManager.autoConnect() }
    fun disconnect()      { btManager.disconnect() }

    fun setParameter(id: String, value: String) { btManager.setParameter(id, value) }

    fun updateFirmware(inputStream: InputStream, size: Long) {
        btManager.updateFirmware(inputStream, size)
    }

    fun installPendingUpdate() { btManager.installPendingUpdate() }

    /**
     * Calling onDestroy here ties the manager's teardown to the ViewModel's end.
     */
    override fun onCleared() {
        super.onCleared()
        btManager.onDestroy()
    }
}
