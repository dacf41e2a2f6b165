/*
 * Manages a Bluetooth SPP link to test-bench devices that report the name DynoLINK-Device. It
 * covers discovery and bonding through a broadcast receiver, connecting on an IO coroutine, a
 * blocking line reader, and outgoing newline-terminated text commands. A JSON line carrying a chip
 * id and version starts a background HTTP sequence: a license check with a SharedPreferences
 * fallback, registration of unknown chips, an ACTIVATE token sent back over Bluetooth, and a
 * version query that may publish a PendingUpdate. Firmware is streamed over the same socket after
 * a START_UPDATE header, and the device's result line is handled in the parser. The socket and job
 * fields are shared between callers and coroutines, and disconnect clears the socket before
 * closing it so the reader can tell an intended shutdown from a lost link.
 */
package com.example.rollenpruefstand.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Der Bluetooth-Verbindungsmanager des Prüfstands.
 * Dieser Manager kapselt eine serverseitige Lizenz- und Versionsprüfung:
 * - Sobald die Chip-ID des ESP32 vorliegt, wird validiert, ob das Gerät lizenziert ist (Aktivierung via SHA-256 Zweitschlüssel).
 * - Wird eine höhere Version auf dem Webspace gefunden, kann die App die BIN herunterladen und direkt an den ESP32 streamen.
 */
@SuppressLint("MissingPermission")
class BluetoothConnectionManager(private val context: Context) {

    /**
     * Log tag shared by every log call in this class.
     */
    private val TAG = "BT_Manager"
    
    // UUID für die generische Bluetooth SPP-Verbindung (Serial Port Profile)
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Exact name match used to filter discovery results, bond events and the paired list; a device
     * whose name is null or different is ignored everywhere.
     */
    private val DEVICE_NAME = "DynoLINK-Device"

    // Web-Backend Konfiguration
    // Die System-Property WEBSPACE_BASE_URL lenkt das Backend um (z. B. auf den Stand-in in stubs/)
    private val WEBSPACE_BASE_URL = System.getProperty("WEBSPACE_BASE_URL", "https://licensing.example/")
    /**
     * Appended to the normalized chip id as the input to getSHA256, so changing it changes every
     * ACTIVATE token sent to the device.
     */
    private val SECRET_KEY = "YOUR_SECRET_KEY"

    // Einfacher, dauerhafter Cache für bereits validierte Lizenzen
    private val prefs = context.getSharedPreferences("licensing_cache", Context.MODE_PRIVATE)

    /**
     * Resolved on first access; stays null on hardware without a Bluetooth adapter, which is why
     * every use goes through a safe call.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    // StateFlows für die UI
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    /**
     * Besides informing the UI, this value keeps listenData looping and gates both sendCommand and
     * updateFirmware, which only act while it is CONNECTED.
     */
    val connectionState: StateFlow<ConnectionState> = _connectionState

    private val _liveData = MutableStateFlow(LiveData())
    /**
     * Replaced with a fresh LiveData each time an incoming JSON line carries a params array; lines
     * without one leave it unchanged.
     */
    val liveData: StateFlow<LiveData> = _liveData

    private val _statusMessage = MutableStateFlow("")
    val statusMessage: StateFlow<String> = _statusMessage

    private val _scannedDevices = MutableStateFlow<List<BluetoothDevice>>(emptyList())
    /**
     * Always replaced by a new list rather than mutated in place, because StateFlow only emits
     * when the assigned value differs from the current one.
     */
    val scannedDevices: StateFlow<List<BluetoothDevice>> = _scannedDevices

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning

    // Flasher States
    private val _updateProgress = MutableStateFlow(-1f) // -1 = kein Update aktiv, 0 bis 1 = Fortschritt
    /**
     * Computed as bytes sent divided by the announced size; -1 is written back on failure and
     * after the delayed reset following a device result.
     */
    val updateProgress: StateFlow<Float> = _updateProgress

    private val _updateStatus = MutableStateFlow("")
    val updateStatus: StateFlow<String> = _updateStatus

    // Hardware-Identifikation und Lizenz-Validierungs-States
    private val _espChipId = MutableStateFlow("")
    val espChipId: StateFlow<String> = _espChipId

    private val _espFirmwareVersion = MutableStateFlow(0)
    /**
     * 0 means no version has been received yet; the parser compares incoming versions against this
     * value to decide whether the web checks run again.
     */
    val espFirmwareVersion: StateFlow<Int> = _espFirmwareVersion

    // isLicensed standardmäßig true, damit zumindest die Oberfläche vor Onlineabfragen nicht ausgeblendet wird.
    // Sobald das Gerät verbunden und die Server-Prüfung durchgelaufen ist, wird der Wert angepasst.
    private val _isLicensed = MutableStateFlow(true)
    val isLicensed: StateFlow<Boolean> = _isLicensed

    // Wartendes Auto-Update vom Webspace
    private val _hasPendingUpdate = MutableStateFlow<PendingUpdate?>(null)
    /**
     * Non-null only when the server reports a versionCode above the device's and a non-empty url;
     * cleared on disconnect, on a non-newer result, and four seconds after UPDATE_SUCCESS.
     */
    val hasPendingUpdate: StateFlow<PendingUpdate?> = _hasPendingUpdate

    /**
     * Assigned before connect() so that disconnect can close a connection attempt still in
     * progress; listenData compares its own socket against this field by identity.
     */
    private var socket: BluetoothSocket? = null
    /**
     * The connection coroutine; cancelling it does not interrupt blocking socket calls, so
     * disconnect also closes the socket.
     */
    private var job: Job? = null
    /**
     * One IO scope shared by connecting, sending, flashing, web checks and the delayed status
     * resets.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // Broadcast-Receiver für gefundene Geräte, Suchende und Kopplungsstatus
    private val bluetoothReceiver = object : BroadcastReceiver() {
        // Runs on the main thread, so the connectToDevice call for a new bond only starts work
        // there and moves the blocking connect onto scope.
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // From API 33 the typed getParcelableExtra overload is used; older versions
                    // fall back to the deprecated untyped call.
                    val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                    if (device != null) {
                        if (device.name == DEVICE_NAME) {
                            // Vermeide Duplikate in der Suchliste
                            val currentList = _scannedDevices.value.toMutableList()
                            // Discovery can report the same device several times, so entries are
                            // deduplicated by MAC address before the list is republished.
                            if (currentList.none { it.address == device.address }) {
                                currentList.add(device)
                                _scannedDevices.value = currentList
                            }
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Fired both when discovery ends by itself and after cancelDiscovery, so the
                    // scanning flag is cleared in either case.
                    _isScanning.value = false
                    _statusMessage.value = "Suche beendet."
                }
                BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                    val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                    // When the extra is missing the default ERROR matches no branch below, so the
                    // event is ignored.
                    val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                    if (device != null && device.name == DEVICE_NAME) {
                        when (bondState) {
                            BluetoothDevice.BOND_BONDED -> {
                                _statusMessage.value = "Erfolgreich gekoppelt! Verbinde..."
                                // A completed bond connects without any further call, so
                                // pairDevice leads straight to a connection. This only happens
                                // while the receiver is registered, that is, after startDiscovery
                                // has run at least once.
                                connectToDevice(device)
                            }
                            BluetoothDevice.BOND_BONDING -> {
                                _statusMessage.value = "Koppelung mit Prüfstand läuft..."
                            }
                            BluetoothDevice.BOND_NONE -> {
                                _statusMessage.value = "Koppelung failed."
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The receiver is registered only in startDiscovery and unregistered only in onDestroy; this
     * flag prevents a second registration and an unregister without a prior register.
     */
    private var isReceiverRegistered = false

    /**
     * Prüft, ob alle nötigen Bluetooth-Berechtigungen (insbesondere Location und Nearby Devices für Android 12+) freigegeben sind.
     */
    fun hasPermissions(): Boolean {
        // From API 31 scanning and connecting need the Nearby Devices permissions; older versions
        // need fine location for discovery. Every listed permission must be granted.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Listet die bereits gekoppelten Bluetooth-Geräte mit dem Namen des Prüfstands auf.
     */
    fun getPairedDevices(): List<BluetoothDevice> {
        // Without permissions, or with no adapter, the result is an empty list rather than an
        // exception.
        if (!hasPermissions()) return emptyList()
        val bonded = bluetoothAdapter?.bondedDevices
        return bonded?.filter { it.name == DEVICE_NAME } ?: emptyList()
    }

    /**
     * Startet die aktive Bluetooth-Suche in der Umgebung.
     */
    fun startDiscovery() {
        // Returns silently without permissions or an adapter, so isScanning stays false and the
        // status message is unchanged.
        if (!hasPermissions() || bluetoothAdapter == null) return

        // Falls bereits ein Scan läuft, stoppe ihn
        stopDiscovery()

        _scannedDevices.value = emptyList()
        _isScanning.value = true
        _statusMessage.value = "Suche nach Geräten..."

        // BroadcastReceiver registrieren (falls noch nicht geschehen)
        if (!isReceiverRegistered) {
            val filter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
                addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            }
            // After this line the receiver stays active beyond the scan, which is what lets
            // bond-state events reach connectToDevice later.
            context.registerReceiver(bluetoothReceiver, filter)
            isReceiverRegistered = true
        }

        // The Boolean result is ignored; devices arrive only through ACTION_FOUND broadcasts.
        bluetoothAdapter?.startDiscovery()
    }

    /**
     * Stoppt die Bluetooth-Suche.
     */
    fun stopDiscovery() {
        if (bluetoothAdapter?.isDiscovering == true) {
            bluetoothAdapter?.cancelDiscovery()
        }
        // Cleared even when no discovery was running, so the UI flag always ends up false after
        // this call.
        _isScanning.value = false
    }

    /**
     * Koppelt den ausgewählten Prüfstand mit der App.
     */
    fun pairDevice(device: BluetoothDevice) {
        // Discovery is stopped first because an ongoing inquiry competes with bonding and
        // connecting for the radio.
        stopDiscovery()
        _statusMessage.value = "Kopple mit ${device.name}..."
        try {
            // Bonding completes asynchronously; the outcome arrives as ACTION_BOND_STATE_CHANGED
            // in the receiver above, not as a return value here.
            device.createBond()
        } catch (e: Exception) {
            Log.e(TAG, "Koppelungsfehler", e)
            _statusMessage.value = "Koppelungsfehler: ${e.localizedMessage}"
        }
    }

    /**
     * Baut manuell eine Datenverbindung zu einem spezifischen Prüfstand auf.
     */
    fun connectToDevice(device: BluetoothDevice) {
        // Bestehende Verbindung trennen, bevor eine neue aufgebaut wird
        disconnect()
        // Called after disconnect, so the previous job, socket and device identity are already
        // cleared before the new attempt starts.
        stopDiscovery()

        // Set synchronously before the coroutine launches, so the UI shows CONNECTING immediately
        // and sendCommand refuses to write during the attempt.
        _connectionState.value = ConnectionState.CONNECTING
        _statusMessage.value = "Verbinde mit ${device.name}..."

        job = scope.launch {
            var tempSocket: BluetoothSocket? = null
            try {
                // Checked inside the coroutine, so a missing permission reports ERROR instead of
                // throwing from createRfcommSocketToServiceRecord.
                if (!hasPermissions()) {
                    _connectionState.value = ConnectionState.ERROR
                    _statusMessage.value = "Bluetooth-Berechtigung fehlt!"
                    return@launch
                }

                tempSocket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // Published before the blocking connect so a concurrent disconnect can close this
                // socket and abort the attempt.
                socket = tempSocket
                tempSocket.connect()
                
                _connectionState.value = ConnectionState.CONNECTED
                _statusMessage.value = "Verbunden mit ${device.name}"

                // Blocks this coroutine for the lifetime of the connection; the job only ends when
                // the read loop exits.
                listenData(tempSocket)
            } catch (e: Exception) {
                Log.e(TAG, "Verbindungsfehler", e)
                _connectionState.value = ConnectionState.ERROR
                _statusMessage.value = "Verbindungsfehler: ${e.localizedMessage}"
                // Closes the local socket on any failure, including when the socket was created
                // but connect threw.
                closeSocket(tempSocket)
            }
        }
    }

    /**
     * Sucht automatisch in den Systemeinstellungen nach einem gekoppelten Prüfstand und verbindet sich.
     */
    fun autoConnect() {
        val pairedDevices = getPairedDevices()
        // With several bonded devices of that name, the first one in the adapter's bonded set is
        // chosen.
        val targetDevice = pairedDevices.firstOrNull { it.name == DEVICE_NAME }
        if (targetDevice != null) {
            connectToDevice(targetDevice)
        } else {
            _statusMessage.value = "Gerät '$DEVICE_NAME' nicht gekoppelt. Bitte Taster 5s halten und koppeln."
        }
    }

    fun disconnect() {
        // Cancelling alone does not stop the blocked readLine in listenData; closing the socket
        // below is what ends it.
        job?.cancel()
        // Erst freigeben, dann schließen: der Lese-Thread erkennt so, dass die Trennung gewollt war
        val oldSocket = socket
        socket = null
        // Closing makes the blocked read throw; because the field is already null, listenData then
        // skips its own disconnect and does not overwrite the messages set here.
        closeSocket(oldSocket)
        _connectionState.value = ConnectionState.DISCONNECTED
        _statusMessage.value = "Getrennt"
        
        // Zurücksetzen von Hardware- und Lizenz-Attributen bei Trennung
        _espChipId.value = ""
        _espFirmwareVersion.value = 0
        // Reset to true so the UI is not locked before the next device has been checked.
        _isLicensed.value = true
        // Clearing the chip id and version here means a reconnect to the same device runs the web
        // checks again.
        _hasPendingUpdate.value = null
    }

    /**
     * Gibt globale Bluetooth BroadcastReceivers wieder frei.
     */
    fun onDestroy() {
        stopDiscovery()
        if (isReceiverRegistered) {
            try {
                // Unregistering can throw when the receiver is no longer registered; the error is
                // logged and the flag is cleared anyway.
                context.unregisterReceiver(bluetoothReceiver)
            } catch (e: Exception) {
                Log.e(TAG, "Fehler beim Unregister", e)
            }
            isReceiverRegistered = false
        }
    }

    /**
     * Accepts null and only logs IOException, so callers can close in cleanup paths without their
     * own handling.
     */
    private fun closeSocket(s: BluetoothSocket?) {
        try {
            s?.close()
        } catch (e: IOException) {
            Log.e(TAG, "Fehler beim Schließen des Sockets", e)
        }
    }

    /**
     * Schickt einen Text-Befehl an den ESP32 Prüfstand.
     */
    fun sendCommand(command: String) {
        // Snapshots the field so a concurrent disconnect that nulls it cannot affect the write
        // after the check.
        val currentSocket = socket
        if (_connectionState.value == ConnectionState.CONNECTED && currentSocket != null) {
            scope.launch {
                try {
                    val output = currentSocket.outputStream
                    // Each command is UTF-8 text followed by a newline; for example
                    // setParameter("rpm", "3000") writes "SET:rpm:3000\n".
                    output.write("$command\n".toByteArray(Charsets.UTF_8))
                    output.flush()
                } catch (e: IOException) {
                    // Only IOException is caught; a failed write changes the status message but
                    // does not change the connection state.
                    _statusMessage.value = "Fehler beim Senden"
                }
            }
        }
    }

    fun setParameter(id: String, value: String) {
        // Builds the colon-separated SET command; for example id "gear" and value "2" become
        // "SET:gear:2".
        sendCommand("SET:$id:$value")
    }

    // Berechnet den SHA-256 Hash für den Zweitschlüssel-Algorithmus
    private fun getSHA256(payload: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
        // Formats each byte as two uppercase hex digits, so the 32-byte digest becomes 64
        // characters; a byte of -1 formats as "FF" and 10 as "0A".
        return bytes.joinToString("") { "%02X".format(it) }
    }

    /**
     * Startet den direkten Flash-Prozess.
     * Die Datei muss nicht gespeichert werden: Sie wird aus dem inputStream an den ESP32 gestreamt.
     */
    fun updateFirmware(inputStream: InputStream, size: Long) {
        // The caller hands over ownership of the stream, so it is closed on this early return as
        // well as in the finally block below.
        if (_connectionState.value != ConnectionState.CONNECTED) {
            _statusMessage.value = "Nicht verbunden!"
            try {
                inputStream.close()
            } catch (e: IOException) {
                // Ignoriere Schließfehler
            }
            return
        }

        scope.launch(Dispatchers.IO) {
            try {
                _updateProgress.value = 0f
                _updateStatus.value = "Bereite Update vor..."

                // A null socket becomes an IOException, so it is reported through the same catch
                // path as write failures.
                val output = (socket ?: throw IOException("Socket ist null")).outputStream
                
                // Wir starten den Updatevorgang auf dem ESP32 mit der Byte-Größe
                output.write("START_UPDATE:$size\n".toByteArray(Charsets.UTF_8))
                // Announces the exact byte count before any data; the device is expected to read
                // that many bytes after this header line.
                output.flush()

                // Kurz warten, bevor die Firmware-Daten gesendet werden
                delay(800)

                _updateStatus.value = "Übertrage Firmware..."
                // Sends 1024-byte chunks, flushing and pausing 15 ms after each; a 1,048,576-byte
                // image takes 1024 chunks and therefore at least about 15 seconds of pauses alone.
                val buffer = ByteArray(1024)
                var bytesRead: Int
                var totalBytesSent = 0L

                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    output.flush()
                    totalBytesSent += bytesRead
                    // For example, after 524,288 of 1,048,576 bytes the progress is 0.5;
                    // installPendingUpdate only calls this with a size above zero.
                    _updateProgress.value = totalBytesSent.toFloat() / size
                    // Kurze Pause zwischen den Blöcken
                    delay(15)
                }

                _updateStatus.value = "Verifiziere Update am ESP32..."
                // Reaching 1.0 only means everything was written; success or failure arrives later
                // as a line handled by parseReceivedLine.
                _updateProgress.value = 1.0f

                // Nach dem Absenden meldet der ESP32 UPDATE_SUCCESS oder UPDATE_ERROR
                // Das Empfangen dieser Signale erledigen wir in listenData()

            } catch (e: Exception) {
                Log.e(TAG, "Update-Fehler", e)
                _updateStatus.value = "Fehler: ${e.localizedMessage}"
                // Resets progress to -1 so the UI leaves its progress state right away on a local
                // error.
                _updateProgress.value = -1f
            } finally {
                try {
                    // When called from installPendingUpdate this closes the HTTP download stream,
                    // which ends that connection.
                    inputStream.close()
                } catch (e: IOException) {
                    // Ignoriere Schließfehler
                }
            }
        }
    }

    /**
     * Runs the license step first, with its online result or cache fallback, and reaches the
     * version check only for a licensed or unrecognized status. Every pending, blocked, unknown or
     * uncached outcome returns before any update is offered.
     */
    private fun performWebspaceChecks(chipId: String, currentVersion: Int) {
        scope.launch(Dispatchers.IO) {
            _updateStatus.value = "Prüfe Lizenz..."
            var isLicenseOk = false
            // Normalizes the id once so the URL, cache key and token input all match; for example
            // " ab12cd " becomes "AB12CD".
            val cleanChipId = chipId.trim().uppercase()
            val encodedChipId = URLEncoder.encode(cleanChipId, "UTF-8")

            // 1. Lizenz-Prüfung (Online-Abfrage mit Cache Fallback)
            try {
                // The chip id is sent in the parameter named mac.
                val checkUrl = URL("${WEBSPACE_BASE_URL}api.php?action=check&mac=$encodedChipId&product=moped_dyno")
                val conn = checkUrl.openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                // Any non-200 response leaves isLicenseOk false, so the cached status decides.
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // A missing status field defaults to "unknown" and triggers registration. Any
                    // other unlisted value matches no branch, so isLicensed stays as it was and
                    // the version check still runs.
                    val status = json.optString("status", "unknown")
                    // Set before the branch so any parsed 200 response skips the cache; a JSON
                    // parse failure throws before this line and therefore still falls back to the
                    // cache.
                    isLicenseOk = true // Online bestätigt

                    when (status) {
                        "licensed" -> {
                            _isLicensed.value = true
                            _statusMessage.value = "Lizenz verifiziert."
                            prefs.edit().putString(cleanChipId, "licensed").apply() // Lokaler Cache
                            
                            // Zweitschlüssel berechnen und an den ESP32 übermitteln
                            val expectedToken = getSHA256("$cleanChipId$SECRET_KEY")
                            // The licensed branch continues past the when block, so the version
                            // check runs afterwards.
                            sendCommand("ACTIVATE:$expectedToken")
                        }
                        "pending" -> {
                            _isLicensed.value = false
                            _statusMessage.value = "Lizenz ausstehend (Aktivierung ausstehend)."
                            prefs.edit().putString(cleanChipId, "pending").apply()
                            // Returning ends the coroutine, which also skips the version check.
                            return@launch
                        }
                        "blocked" -> {
                            _isLicensed.value = false
                            _statusMessage.value = "Gerät wurde gesperrt!"
                            prefs.edit().putString(cleanChipId, "blocked").apply()
                            return@launch
                        }
                        "unknown" -> {
                            _statusMessage.value = "Gerät wird registriert..."
                            val regUrl = URL("${WEBSPACE_BASE_URL}api.php?action=register&mac=$encodedChipId&product=moped_dyno")
                            val regConn = regUrl.openConnection() as HttpURLConnection
                            regConn.connectTimeout = 5000
                            regConn.readTimeout = 5000
                            // Only the status code is read; the registration response body is
                            // ignored.
                            val regStatus = regConn.responseCode
                            if (regStatus == 200) {
                                _isLicensed.value = false
                                _statusMessage.value = "Registriert! Warte auf Freigabe..."
                                prefs.edit().putString(cleanChipId, "pending").apply()
                            } else {
                                _isLicensed.value = false
                                _statusMessage.value = "Registrierungsfehler am Server."
                            }
                            return@launch
                        }
                    }
                }
            } catch (e: Exception) {
                // Network and parse errors are only logged; the cache fallback below handles them.
                Log.e(TAG, "Lizenz-Netzwerkfehler beim Online-Check", e)
            }

            // 2. Fallback auf den lokalen Gerätespeicher (Cache)
            if (!isLicenseOk) {
                // A chip never seen before has no entry and defaults to "unknown", which takes the
                // else branch.
                val cachedStatus = prefs.getString(cleanChipId, "unknown")
                when (cachedStatus) {
                    "licensed" -> {
                        _isLicensed.value = true
                        _statusMessage.value = "Offline: Lizenz aus Cache geladen."
                        // Zweitschlüssel berechnen und an den ESP32 übermitteln
                        val expectedToken = getSHA256("$cleanChipId$SECRET_KEY")
                        // Offline licensed devices still go on to the version check, which usually
                        // fails without a network and is only logged.
                        sendCommand("ACTIVATE:$expectedToken")
                    }
                    "pending" -> {
                        _isLicensed.value = false
                        _statusMessage.value = "Offline: Registrierung steht noch aus."
                        return@launch
                    }
                    "blocked" -> {
                        _isLicensed.value = false
                        _statusMessage.value = "Offline: Gerät gesperrt!"
                        return@launch
                    }
                    else -> {
                        _isLicensed.value = false
                        _statusMessage.value = "Erstmalige Aktivierung erfordert Internet."
                        return@launch
                    }
                }
            }

            // 3. Hintergrund-Update-Prüfung (Falls lizenziert und Internet da ist)
            try {
                val checkUrl = URL("${WEBSPACE_BASE_URL}api.php?action=get_version&product=moped_dyno")
                val conn = checkUrl.openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)
                    // A missing versionCode defaults to 0, which is never above a current version
                    // of 0 or more. For example, remote 12 against current 10 with a url set
                    // publishes an update.
                    val remoteCode = json.optInt("versionCode", 0)
                    val remoteName = json.optString("versionName", "v1.0")
                    val remoteUrl = json.optString("url", "")

                    if (remoteCode > currentVersion && remoteUrl.isNotEmpty()) {
                        _hasPendingUpdate.value = PendingUpdate(remoteCode, remoteName, remoteUrl)
                        _statusMessage.value = "Update $remoteName verfügbar!"
                    } else {
                        // Clears any update offered earlier once the server no longer reports a
                        // newer version.
                        _hasPendingUpdate.value = null
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Update-Prüfung fehlgeschlagen", e)
            }
        }
    }

    /**
     * Lädt das Update-Paket im Hintergrund vom Webspace herunter und schiebt es direkt in den ESP32.
     */
    fun installPendingUpdate() {
        // Does nothing when no update is pending; the PendingUpdate is captured now, so later
        // changes to the flow do not affect this download.
        val update = _hasPendingUpdate.value ?: return
        scope.launch(Dispatchers.IO) {
            _updateProgress.value = 0f
            _updateStatus.value = "Lade Update herunter..."
            try {
                val downloadUrl = URL(update.downloadUrl)
                val conn = downloadUrl.openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                if (conn.responseCode == 200) {
                    // Unknown length is reported as -1, as with chunked transfer, so it takes the
                    // empty-file branch below just like a zero length does.
                    val fileSize = conn.contentLengthLong
                    val input = conn.inputStream
                    if (fileSize > 0) {
                        _updateStatus.value = "Flashe Firmware..."
                        // updateFirmware starts its own coroutine and takes ownership of the
                        // stream, closing it when finished, so this coroutine ends right away.
                        updateFirmware(input, fileSize)
                    } else {
                        _updateStatus.value = "Fehler: Leere Update-Datei."
                        _updateProgress.value = -1f
                    }
                } else {
                    _updateStatus.value = "Fehler: HTTP ${conn.responseCode}"
                    _updateProgress.value = -1f
                }
            } catch (e: Exception) {
                Log.e(TAG, "Auto-Update Fehler", e)
                _updateStatus.value = "Download-Fehler: ${e.localizedMessage}"
                _updateProgress.value = -1f
            }
        }
    }

    /**
     * Stetiges Auslesen von eingehenden Sensordaten und Telemetriedaten über den InputStream von BluetoothSocket.
     */
    private fun listenData(currentSocket: BluetoothSocket) {
        // Lines are decoded with the platform default charset, which is UTF-8 on Android.
        val reader = BufferedReader(InputStreamReader(currentSocket.inputStream))
        var line: String?
        var lost = false

        // The state is only checked between lines, because readLine blocks; closing the socket is
        // what ends a wait for data.
        while (_connectionState.value == ConnectionState.CONNECTED) {
            try {
                line = reader.readLine()
                // Empty lines are skipped; null means the remote side ended the stream, which
                // exits the loop without marking the link as lost.
                if (line != null && line.isNotEmpty()) {
                    parseReceivedLine(line)
                } else if (line == null) {
                    break
                }
            } catch (e: IOException) {
                // Also thrown when disconnect closes the socket, but in that case the identity
                // check below is false and nothing more happens.
                lost = true
                break
            }
        }
        // Nur die eigene, noch aktuelle Verbindung abbauen (nicht nach disconnect() oder einer neuen Verbindung)
        if (socket === currentSocket) {
            // Only the reader of the current socket tears down the connection, so a stale reader
            // cannot disconnect a newer link or repeat an intended disconnect.
            disconnect()
            // Set after disconnect because disconnect overwrites the message with its own text.
            if (lost) _statusMessage.value = "Verbindung verloren"
        }
    }

    /**
     * Checks the fixed result lines first, then treats any line starting with a brace as JSON.
     * Other lines are ignored, and any exception is logged so that one bad line cannot end the
     * read loop.
     */
    private fun parseReceivedLine(line: String) {
        try {
            // Verarbeite Nachrichten, die das Ende des Firmware-Flashvorgangs des ESP32 signalisieren
            if (line == "UPDATE_SUCCESS") {
                _updateStatus.value = "Erfolgreich geflasht! ESP32 startet neu..."
                // The delayed reset runs on scope so the reader thread is not held up for four
                // seconds.
                scope.launch {
                    // Status nach 4 Sekunden zurücksetzen
                    delay(4000)
                    _updateProgress.value = -1f
                    _updateStatus.value = ""
                    _hasPendingUpdate.value = null
                }
                return
            } else if (line.startsWith("UPDATE_ERROR:")) {
                // 13 is the length of "UPDATE_ERROR:", so "UPDATE_ERROR:CRC" is shown as "Fehler:
                // CRC".
                _updateStatus.value = "Fehler: ${line.substring(13)}"
                scope.launch {
                    // After five seconds only the progress is hidden; the error text stays until
                    // the next update status is written.
                    delay(5000)
                    _updateProgress.value = -1f
                }
                return
            } else if (line == "ACTIVATION_SUCCESS") {
                _statusMessage.value = "Prüfstand erfolgreich aktiviert!"
                return
            }

            // JSON-Daten parsen (Dyno Telemetrie und Identitäts-Daten)
            if (line.startsWith("{")) {
                // Malformed JSON throws here and the line is dropped by the catch below.
                val json = JSONObject(line)
                
                // 1. Chip-ID und Firmware-Version übernehmen
                val incomingVersion = json.optInt("version", 0)
                val incomingChipId = json.optString("chip_id", "")

                // The web checks run only when the chip id or the version changes, so repeated
                // telemetry lines from the same device do not query the server again.
                if (incomingChipId.isNotEmpty() && (incomingChipId != _espChipId.value || incomingVersion != _espFirmwareVersion.value)) {
                    _espChipId.value = incomingChipId
                    _espFirmwareVersion.value = incomingVersion
                    // Sofort Lizenz- und Update-Abfrage auslösen
                    performWebspaceChecks(incomingChipId, incomingVersion)
                }

                // 2. Telemetrie-Sensordaten (für das Dashboard extrahieren)
                val paramsArray = json.optJSONArray("params")
                // Without a params array the dashboard keeps its previous values.
                if (paramsArray != null) {
                    val list = mutableListOf<DashboardParameter>()
                    for (i in 0 until paramsArray.length()) {
                        // A missing id or label throws and drops the whole parameter list, but any
                        // chip-id handling above has already happened.
                        val obj = paramsArray.getJSONObject(i)
                        list.add(
                            DashboardParameter(
                                id = obj.getString("id"),
                                label = obj.getString("label"),
                                value = obj.optString("val", "0.0"),
                                unit = obj.optString("unit", ""),
                                type = obj.optString("type", "text")
                            )
                        )
                    }
                    // Replaces the whole dashboard list, so parameters absent from this line
                    // disappear from the display.
                    _liveData.value = LiveData(params = list)
                }
            }
        } catch (e: Exception) {
            // The whole line is logged together with the exception, and reading continues with the
            // next line.
            Log.w(TAG, "Fehler beim Parsen der Zeile: $line", e)
        }
    }
}
