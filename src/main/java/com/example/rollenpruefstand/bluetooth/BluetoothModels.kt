package com.example.rollenpruefstand.bluetooth

enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

/** One value of the dyno's telemetry line, as the device sends it. */
data class DashboardParameter(
    val id: String,
    val label: String,
    val value: String,
    val unit: String,
    val type: String
)

data class LiveData(val params: List<DashboardParameter> = emptyList())

/** A firmware version on the web backend that is higher than the device's. */
data class PendingUpdate(val versionCode: Int, val versionName: String, val downloadUrl: String)
