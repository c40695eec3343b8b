package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.internal.api.ApiClient
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * A request to the backend that can be run again: [execute] does the work and [nextDelay] says
 * how long to wait before the next try.
 */
abstract class ResumableAction {
    internal var apiService: ApiClient? = null
    private var attempt = 0

    abstract suspend fun execute(): Any?

    /** The work of a request that has nothing of its own to send. */
    open suspend fun performAction(): Any? = null

    /**
     * Milliseconds to wait before the next try: 1, 2 and 4 seconds, then -1 to stop.
     */
    open fun nextDelay(): Long = if (attempt < MAX_RETRIES) 1000L shl attempt++ else -1L

    /** The current device store, created and published on first use. */
    internal fun loadDevice(): DeviceStore = DeviceStore.instance.get()
        ?: synchronized(DeviceStore.instance) {
            DeviceStore.instance.get() ?: DeviceStore().apply { setAppKey(FentetecSdk.instance.apiKey) }.register()
        }

    /**
     * The backend's id for this device. A device that has none yet is registered first, once
     * however many requests ask at the same time.
     */
    internal suspend fun deviceId(): String = registration.withLock {
        DeviceStore.loadDeviceId() ?: client().post("devices", JSONObject().put("device", JSONObject()))
            .getJSONObject("device").getString("id")
            .also { loadDevice().saveDeviceId(it) }
    }

    /** The path of this device on the backend. */
    internal suspend fun getEndpoint(): String = "devices/${deviceId()}"

    /** Sends the {"device": {...}} payload as an update of this device and returns the store. */
    internal suspend fun updateDevice(store: DeviceStore, payload: JSONObject): DeviceStore {
        client().put(getEndpoint(), payload)
        return store
    }

    /** The cached client, built on first use. */
    internal fun client(): ApiClient = apiService ?: ApiClient(FentetecSdk.instance.apiKey!!).also { apiService = it }

    private companion object {
        const val MAX_RETRIES = 3
        val registration = Mutex()
    }
}
