package com.fentetec.mobile.sdk.internal.notification

import org.json.JSONObject

class UserIdUpdater(private val userId: String?) : ResumableAction() {
    override suspend fun execute() {
        loadDevice().also { storage ->
            storage.userId.set(userId)
            val storedUserId = storage.userId.get()

            val userJson = JSONObject().apply {
                put("user_id", storedUserId ?: JSONObject.NULL)
            }
            val action = JSONObject().apply {
                put("device", userJson)
            }

            updateDevice(storage, action)
        }
    }
}
