/*
 * Loads the stored device, applies this attribute map to it according to its merge rule, and
 * returns what updateDevice returns after sending the device's full set of custom attributes.
 * RULE_UPDATE merges the new entries into the existing map while holding that map's lock.
 * RULE_REPLACE goes through device.setAttributes. Both rules then build the same body, {"device":
 * {"custom": {...}}}, from a snapshot of device.attributes. Any other rule sends nothing and
 * returns the loaded device.
 */
package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.model.AttributeMap
import org.json.JSONObject

/**
 * Applies the given attributes to the stored device according to their merge rules and sends
 * the resulting device attributes.
 */
internal class AttributeUpdate(private val attributes: AttributeMap) : ResumableAction() {

    /**
     * The result is updateDevice's return value for the two known rules, and otherwise the device
     * object itself.
     */
    override suspend fun execute(): Any {
        val device = loadDevice()

        when (attributes.mergeRules) {
            // Merge the new attributes into the existing ones
            AttributeMap.RULE_UPDATE -> {
                // This locks the same monitor as the snapshot copy below, so a copy never sees a
                // half-applied merge. putAll overwrites keys that are already present.
                synchronized(device.attributes) {
                    device.attributes.putAll(attributes.attributes)
                }
                val params = JSONObject()

                val deviceParams = JSONObject().apply {
                    // toMap copies the map inside the lock, so the loop iterates over a snapshot
                    // and not the live map.
                    val deviceAttributes = synchronized(device.attributes) { device.attributes.toMap() }
                    // With no attributes, "custom" is left out and "device" is sent as an empty
                    // object.
                    if (deviceAttributes.isNotEmpty()) {
                        val attrs = if (has("custom")) getJSONObject("custom") else JSONObject()
                        // Null values are mapped to JSONObject.NULL, because org.json's put with a
                        // null value removes the key instead of sending null.
                        deviceAttributes.forEach { attrs.put(it.key, it.value?.raw() ?: JSONObject.NULL) }
                        put("custom", attrs)
                    }
                }
                params.put("device", deviceParams)

                return updateDevice(device, params)
            }
            AttributeMap.RULE_REPLACE -> {
                device.setAttributes(attributes)
                val params = JSONObject()

                val deviceParams = JSONObject().apply {
                    // The snapshot reflects whatever setAttributes left on the device, so the
                    // replaced set is sent in full.
                    val deviceAttributes = synchronized(device.attributes) { device.attributes.toMap() }
                    if (deviceAttributes.isNotEmpty()) {
                        val attrs = if (has("custom")) getJSONObject("custom") else JSONObject()
                        deviceAttributes.forEach { attrs.put(it.key, it.value?.raw() ?: JSONObject.NULL) }
                        put("custom", attrs)
                    }
                }
                params.put("device", deviceParams)

                return updateDevice(device, params)
            }
        }

        // This is reached only when mergeRules matches neither rule, and no request is made.
        return device
    }
}
