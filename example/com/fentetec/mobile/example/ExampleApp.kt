package com.fentetec.mobile.example

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.widget.TextView
import com.fentetec.mobile.sdk.FentetecMobile

/** An app that embeds the SDK: it starts it once, with its app key and backend address. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        FentetecMobile.start(this, "example-app-key", System.getProperty("fentetec.backend", "https://api.fentetec.com/"))
    }
}

/** The app's one screen. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Fentetec Mobile example" })
    }
}
