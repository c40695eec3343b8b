package com.fentetec.mobile.sdk.internal.migration

import com.fentetec.mobile.sdk.internal.database.SdkDatabase

/** Hands LegacyMigrator the open database. */
internal fun interface DatabaseHolder {
    fun sdkDatabase(): SdkDatabase
}
