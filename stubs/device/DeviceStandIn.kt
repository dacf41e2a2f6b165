// Stand-in for the dyno's ESP32 (a device, not rebuilt): it answers on the two streams of Robolectric's
// shadow Bluetooth socket. It sends the device's JSON line (chip_id, version, params) and sends it again
// after each change; it applies "SET:id:value"; it takes "START_UPDATE:<size>" and that many bytes, then
// answers "UPDATE_SUCCESS", or "UPDATE_ERROR:<reason>" when the stream ends short. It has no key, so it
// does not answer "ACTIVATE:".
package com.example.rollenpruefstand.stubs

import android.bluetooth.BluetoothSocket
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class DeviceStandIn(socket: BluetoothSocket, private val chipId: String, private val version: Int) {
    private val toApp = shadowOf(socket).inputStreamFeeder
    private val fromApp = shadowOf(socket).outputStreamSink

    /** The command lines that the app has sent, and the last firmware it flashed. */
    val received = CopyOnWriteArrayList<String>()
    @Volatile var firmware: ByteArray? = null

    // id to label, value, unit, type
    private val params = linkedMapOf(
        "rpm" to arrayOf("Drehzahl", "0", "U/min", "number"),
        "power" to arrayOf("Leistung", "0.0", "PS", "number"),
        "roller_kg" to arrayOf("Rollenmasse", "25.0", "kg", "number")
    )
    @Volatile private var running = true
    private val worker = thread(isDaemon = true, name = "esp32-stand-in") { run() }

    /** The device goes off: its end of the link dies without a word. */
    fun powerOff() {
        running = false
        worker.interrupt()
        worker.join()
    }

    private fun run() {
        sendState()
        while (running) {
            val line = readLine() ?: return
            received += line
            when {
                line.startsWith("SET:") -> {
                    val (id, value) = line.removePrefix("SET:").split(":", limit = 2)
                    params[id]?.set(1, value)
                    sendState()
                }
                line.startsWith("START_UPDATE:") -> receiveFirmware(line.substringAfter(':').toInt())
            }
        }
    }

    private fun sendState() {
        val array = JSONArray()
        params.forEach { (id, p) ->
            array.put(JSONObject().put("id", id).put("label", p[0]).put("val", p[1]).put("unit", p[2]).put("type", p[3]))
        }
        send(JSONObject().put("chip_id", chipId).put("version", version).put("params", array).toString())
    }

    fun send(line: String) {
        toApp.write("$line\n".toByteArray(Charsets.UTF_8))
        toApp.flush()
    }

    /** Reads up to '\n' byte by byte, so that firmware bytes after a command stay in the stream. */
    private fun readLine(): String? {
        val line = ByteArrayOutputStream()
        while (running) {
            val b = try {
                fromApp.read()
            } catch (e: IOException) { // the app's writing thread has ended; a later write starts a new one
                if (running) sleep() else return null
                continue
            }
            when (b) {
                -1 -> return null
                '\n'.code -> return line.toString(Charsets.UTF_8)
                else -> line.write(b)
            }
        }
        return null
    }

    private fun receiveFirmware(size: Int) {
        val data = ByteArrayOutputStream()
        var idle = 0
        while (data.size() < size) {
            val available = fromApp.available()
            if (available > 0) {
                val chunk = ByteArray(minOf(available, size - data.size()))
                data.write(chunk, 0, fromApp.read(chunk))
                idle = 0
            } else if (++idle > 150 || !running) {
                send("UPDATE_ERROR:Datenstrom endete nach ${data.size()} von $size Bytes")
                return
            } else {
                sleep()
            }
        }
        firmware = data.toByteArray()
        Thread.sleep(300) // like the ESP32, which verifies and writes the image before it answers
        send("UPDATE_SUCCESS")
    }

    private fun sleep() = try { Thread.sleep(20) } catch (e: InterruptedException) { running = false }
}
