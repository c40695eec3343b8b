/*
 * Sends the stored session events and custom events to the API as one JSON payload, and puts them
 * back into storage if sending fails. execute reads both lists, builds the body with
 * buildSessionJson and posts it. On any throwable it saves both lists back and rethrows, so the
 * events are kept for a later attempt and the caller still sees the failure.
 */
package com.fentetec.mobile.sdk.internal.notification

import com.fentetec.mobile.sdk.internal.api.ApiClient
import com.fentetec.mobile.sdk.internal.events.CustomEvent
import com.fentetec.mobile.sdk.internal.events.SessionEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class EventSessionSender(
  private val storageManager: StorageManager
) : ResumableAction() {
  override suspend fun execute() {
    val sessionEvents = storageManager.getSessionEvents()
    val customEvents = storageManager.getCustomEvents()

    // A null apiKey makes the !! throw inside this try, so that case also saves the events back.
    try {
      val payload = buildSessionJson(sessionEvents, customEvents)

      ApiClient(FentetecSdk.instance.apiKey!!).service
        .post(
          endpoint = getEndpoint(),
          payload = payload
        )

      if (AndroidVersions.isDebug()) {
        FentetecSdk.instance.logger.d(TAG, "Events Sent: $payload")
      }
    } catch (t: Throwable) {
      if (AndroidVersions.isDebug()) {
        FentetecSdk.instance.logger
          .e(TAG, "Failed to send Events, saving back to cache...: ${t.localizedMessage}")
      }
      storageManager.saveSessionEvents(sessionEvents)
      storageManager.saveCustomEvents(customEvents)
      throw t
    }
  }

  companion object {
    private const val TAG = "l1"

    /**
     * Produces {"session": {"events": [...], "custom_events": [...]}} and leaves out either array
     * when its list is empty; with both lists empty the session object is {}.
     */
    private fun buildSessionJson(
      sessionEvents: List<SessionEvent>,
      customEvents: List<CustomEvent>
    ): JSONObject =
      JSONObject().apply outer@{
        try {
          JSONObject().apply {
            if (sessionEvents.isNotEmpty()) {
              val sessionEventJsonArray = JSONArray()

              for (sessionEvent in sessionEvents) {
                sessionEventJsonArray.put(sessionEvent.toJson())
              }

              put("events", sessionEventJsonArray)
            }

            if (customEvents.isNotEmpty()) {
              val customEventJsonArray = JSONArray()

              for (customEvent in customEvents) {
                customEventJsonArray.put(customEvent.toJson())
              }

              put("custom_events", customEventJsonArray)
            }

            // Attached last, so a JSONException thrown while the arrays are added leaves the outer
            // object without a "session" key. That empty object is still returned and posted.
            this@outer.put("session", this)
          }
        } catch (e: JSONException) {
          if (AndroidVersions.isDebug()) {
            FentetecSdk.instance.logger
              .e(TAG, "Error building event session JSON: ${e.localizedMessage}")
          }
        }
      }
  }
}
