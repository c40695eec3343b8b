/*
 * Exercises messages against the test backend under Robolectric. It covers fetching a message by
 * id, the unread count and impressions, and the in-app overlay shown when an activity starts. It
 * also covers a display listener that can veto the overlay, tap handling through InAppTapReceiver,
 * and MessageActivity. SdkRule starts the SDK before each test. rule.await polls a condition while
 * running the main looper, so asynchronous requests and UI posts get the chance to finish.
 */
package com.fentetec.mobile.sdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.fentetec.mobile.sdk.enums.ImpressionType
import com.fentetec.mobile.sdk.internal.events.EventType
import com.fentetec.mobile.sdk.internal.notification.InAppTapReceiver
import com.fentetec.mobile.sdk.internal.util.SuccessHandler
import com.fentetec.mobile.sdk.model.Message
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MessagesTest {
    @get:Rule
    val rule = SdkRule()

    @Test
    fun aMessageIsFetchedByIdAndAMissingIdIsAnError() = runBlocking {
        val id = rule.backend.addMessage("Title", "Text").getString("id")

        val message = MessageStream().getMessageResult(id).getOrThrow()
        assertEquals(listOf(id, "Title", "Text"), listOf(message.messageID, message.title, message.text))
        // A missing id comes back as a failed Result whose HttpError carries the backend's 404.
        assertEquals(404, (MessageStream().getMessageResult("missing").exceptionOrNull() as HttpError).code)
    }

    /**
     * Asks for the unread count through the callback API and blocks until the handler has stored a
     * non-null value.
     */
    private fun unreadCount(): Any? {
        var count: Any? = null
        MessageStream().fetchUnreadMessageCount(object : SuccessHandler {
            override suspend fun onSuccess(value: Any?) {
                count = value
            }
        })
        rule.await { count != null }
        return count
    }

    @Test
    fun anImpressionMarksTheMessageReadAndTheUnreadCountIsKept() {
        val first = Message(rule.backend.addMessage("One", "1"))
        rule.backend.addMessage("Two", "2")
        // Two new messages give an unread count of 2, both in the reply and in the static
        // unreadMessageCount.
        assertEquals(2 to 2, unreadCount() to MessageStream.unreadMessageCount)

        // An in-app view impression sends one event and marks the message read, so both counts
        // drop to 1.
        MessageStream().registerMessageImpression(ImpressionType.IMPRESSION_TYPE_IN_APP_VIEW, first)
        rule.await { rule.backend.events.isNotEmpty() }
        assertEquals("in_app_view", rule.backend.events.single().getString("impression_type"))
        assertEquals(1 to 1, unreadCount() to MessageStream.unreadMessageCount)
    }

    @Test
    fun anInAppMessageIsShownAtSessionStartAndATapOpensItAndHidesTheOverlay() {
        val id = rule.backend.addMessage("Hello", "World", inApp = true, imageUrl = rule.backend.imageUrl("pic")).getString("id")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)

        // The overlay is the LinearLayout added to the activity's window manager. Its first child
        // is the image, and its second is a group holding the title and then the text.
        val overlays = { windows.views.filterIsInstance<LinearLayout>() }
        rule.await { overlays().isNotEmpty() }
        val overlay = overlays().single()
        val texts = overlay.getChildAt(1) as ViewGroup
        assertEquals(listOf("Hello", "World"), (0..1).map { (texts.getChildAt(it) as TextView).text.toString() })
        val image = overlay.getChildAt(0) as ImageView
        // The image is loaded asynchronously from the backend URL, so the view only becomes
        // visible later.
        rule.await { image.visibility == View.VISIBLE }
        assertNotNull(image.drawable)
        // Showing the overlay also sends an event tied to this message id.
        rule.await { rule.backend.events.any { it.optString("message_id") == id } }

        // A tap removes the overlay and starts MessageActivity with the message id extra. It also
        // stores a MESSAGE_IN_APP_TAP session event for this message.
        overlay.performClick()
        rule.await { overlays().isEmpty() }
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, opened.component?.className)
        assertEquals(id, opened.getStringExtra("com.fentetec.mobile.sdk.MESSAGE_ID"))
        rule.await {
            runBlocking { rule.sdk.database().sessionEventDao().readSessionEvents() }
                .any { it.code == EventType.MESSAGE_IN_APP_TAP && it.message_id == id }
        }
    }

    @Test
    fun aDisplayListenerCanKeepAnInAppMessageHidden() {
        rule.backend.addMessage("Hidden", "x", inApp = true)
        var asked = false
        // Returning false keeps the message hidden; the flag records that the listener was
        // consulted.
        FentetecMobile.setInAppDisplayListener { asked = true; false }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        rule.await { asked }
        // Idles the main looper once more after the listener ran, so any overlay post would have
        // landed before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.none { it is LinearLayout })
    }

    @Test
    fun anInAppTapLaunchesAConfiguredContentIntentByItsKind() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val config = NotificationConfig().apply { rawContentIntent = Intent(rule.app, SessionService::class.java) }
        // With a raw content intent naming a Service, launchAction starts it as a service and
        // copies the bundle's extras into it.
        InAppTapReceiver.launchAction(activity, Bundle().apply { putString("k", "v") }, config, "m")
        val started = shadowOf(activity).nextStartedService
        assertEquals(SessionService::class.java.name to "v", started.component?.className to started.getStringExtra("k"))

        // An intent naming a class that is not an Android component is rejected with
        // IllegalArgumentException.
        config.rawContentIntent = Intent().setClassName(rule.app, String::class.java.name)
        assertThrows(IllegalArgumentException::class.java) { InAppTapReceiver.launchAction(activity, null, config, "m") }
    }

    @Test
    fun messageActivityShowsTheMessage() {
        val id = rule.backend.addMessage("Title", "Text").getString("id")
        // intentForMessage builds the launch intent from the id. The activity then loads the
        // message and fills its title and text views.
        val activity = Robolectric.buildActivity(
            MessageActivity::class.java, MessageActivity.intentForMessage(rule.app, null, id)
        ).setup().get()
        rule.await { activity.textView.text.toString() == "Text" }
        assertTrue(activity.titleView.text.toString() == "Title")
    }
}

/**
 * A minimal service for the content-intent test to target.
 */
class SessionService : android.app.Service() {
    override fun onBind(intent: Intent?): android.os.IBinder? = null
}
