/*
 * Tests push notifications end to end. This covers display through NotificationDisplayer on a
 * channel and the silencer. It covers taps routed through NotificationActivity to listeners, the
 * session tracker and MessageActivity, the ordered choice of content intent, and action buttons in
 * foreground and background. Each notification comes from a Bundle payload wrapped in a
 * NotificationBundle. Its generated Android id finds it in the shadow NotificationManager.
 * Robolectric records the intents inside PendingIntents and the activities started, so a tap is
 * replayed by reading the saved intent and launching it.
 */
package com.fentetec.mobile.sdk

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import com.fentetec.mobile.sdk.enums.NotificationActionState
import com.fentetec.mobile.sdk.internal.NotificationActivity
import com.fentetec.mobile.sdk.internal.notification.NotificationDisplayer
import com.fentetec.mobile.sdk.internal.notification.NotificationPendingIntents
import com.fentetec.mobile.sdk.internal.push.fetchNotificationImage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule
    val rule = SdkRule()

    private val manager
        get() = rule.app.getSystemService(NotificationManager::class.java)!!

    /**
     * Builds a payload the way push data arrives, with every pair as a string extra.
     */
    private fun payload(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    /**
     * Wraps the payload and displays it with an extender built on the same bundle. It returns the
     * wrapper so tests can look up the notification's id.
     */
    private fun show(bundle: Bundle): NotificationBundle = NotificationBundle(bundle).also {
        NotificationDisplayer.showNotification(rule.app, it, NotificationExtender(rule.app, it))
    }

    @Test
    fun notificationsAreShownOnTheirChannelOrTheDefaultOneAndSilencedAsConfigured() {
        manager.createNotificationChannel(NotificationChannel("promo", "Promotions", NotificationManager.IMPORTANCE_HIGH))
        val promo = show(payload("notification_id" to "1", "title" to "Sale", "channel_id" to "promo", "image_url" to rule.backend.imageUrl("big")))
        val other = show(payload("notification_id" to "2", "alert" to "Hi", "channel_id" to "missing"))
        // A payload with neither title nor alert shows nothing, so only two notifications are
        // posted.
        show(payload("notification_id" to "3"))

        assertEquals(2, shadowOf(manager).size())
        val shown = shadowOf(manager).getNotification(promo.generateAndroidNotificationID())
        assertEquals("promo", shown.channelId)
        // The image_url from the payload is fetched and set as the large icon.
        assertNotNull(shown.getLargeIcon())
        // An unknown channel_id falls back to channel_default.
        assertEquals("channel_default", shadowOf(manager).getNotification(other.generateAndroidNotificationID()).channelId)

        // The silencer decides from the payload; here any bundle holding a quiet key is silenced.
        val config = NotificationConfig().apply { silencer = NotificationConfig.Silencer { _, b -> b.containsKey("quiet") } }
        FentetecMobile.setNotificationConfig(config)
        assertTrue(NotificationDisplayer.isSilenced(rule.app, payload("quiet" to "1"), config))
        assertFalse(NotificationDisplayer.isSilenced(rule.app, payload(), config))
    }

    @Test
    fun aTapTellsTheListenersAndCollectorsAndLaunchesTheMessage() {
        var tapped: Bundle? = null
        FentetecMobile.addNotificationTappedListener { _, bundle -> tapped = bundle }
        val shown = show(payload("notification_id" to "n1", "title" to "New", "category" to "promo", "message_id" to "m1"))
        // The saved intent of the content PendingIntent is what Android would deliver on a tap.
        val tap = shadowOf(shadowOf(manager).getNotification(shown.generateAndroidNotificationID()).contentIntent).savedIntent

        // Starting NotificationActivity with that intent runs the whole tap path.
        Robolectric.buildActivity(NotificationActivity::class.java, tap).setup()

        assertEquals("n1", tapped?.getString("notification_id"))
        // The tap leaves the notification id as a pending ref for the session tracker. The message
        // ref is the category and the event name joined by an ampersand.
        assertEquals("n1", rule.sdk.sessionTracker!!.pendingNotificationRef.get())
        assertEquals("promo&notification_tapped", rule.sdk.sessionTracker!!.pendingMessageRef.get())
        val launched = shadowOf(rule.app).nextStartedActivity
        assertEquals(MessageActivity::class.java.name, launched.component?.className)
        assertEquals("m1", launched.getStringExtra("com.fentetec.mobile.sdk.MESSAGE_ID"))
    }

    @Test
    fun theContentIntentIsChosenInOrder() {
        val config = NotificationConfig()
        fun chosen(vararg pairs: Pair<String, String>): Intent? =
            NotificationPendingIntents(rule.app, config).createContentPendingIntent(NotificationBundle(payload(*pairs)))
                ?.let { shadowOf(it).savedIntent }

        // With no launcher activity and no message id, no content intent is created.
        assertNull(chosen())
        // Registering a launcher activity makes it the default target.
        shadowOf(rule.app.packageManager).addActivityIfNotPresent(android.content.ComponentName(rule.app, Activity::class.java))
        shadowOf(rule.app.packageManager).addIntentFilterForActivity(
            android.content.ComponentName(rule.app, Activity::class.java),
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        assertEquals(Activity::class.java.name, chosen()?.component?.className)
        // A message_id switches the target to MessageActivity.
        assertEquals(MessageActivity::class.java.name, chosen("message_id" to "m")?.component?.className)
        // A configured raw content intent wins over the message.
        config.rawContentIntent = Intent(rule.app, NotificationActivity::class.java)
        assertEquals(NotificationActivity::class.java.name, chosen("message_id" to "m")?.component?.className)
        val built = PendingIntent.getActivity(rule.app, 7, Intent("built"), PendingIntent.FLAG_IMMUTABLE)
        // A content intent builder wins over the raw intent, and the PendingIntent it returns is
        // used as it is.
        config.contentIntentBuilder = NotificationConfig.ContentIntentBuilder { _, _ -> built }
        assertEquals("built", chosen("message_id" to "m")?.action)
        // A deep_link wins over all of these and opens as ACTION_VIEW with the link as its data.
        val link = chosen("message_id" to "m", "deep_link" to "https://example.com/a")
        assertEquals(Intent.ACTION_VIEW to "https://example.com/a", link?.action to link?.dataString)
    }

    @Test
    fun anAppsActionButtonFiredAsAndroidWouldReachesItsListenerLaunchesItsIntentAndCancelsTheNotification() {
        // A category with one action whose intent opens MessageActivity; the title Open and the id
        // reply come back to the listener.
        val chat = NotificationCategory("chat").apply { addAction("Open", "reply", Intent(rule.app, MessageActivity::class.java)) }
        FentetecMobile.setNotificationConfig(NotificationConfig().apply { categories["chat"] = chat })
        val heard = mutableListOf<Any>()
        FentetecMobile.addNotificationActionTappedListener { _, _, title, category, state -> heard.addAll(listOf(title, category, state)) }
        val shown = show(payload("notification_id" to "n2", "title" to "Chat", "category" to "chat"))
        val button = shadowOf(manager).getNotification(shown.generateAndroidNotificationID()).actions.single()

        // Sending the button's PendingIntent starts NotificationActivity as Android would, and the
        // next line runs that activity.
        button.actionIntent.send()
        Robolectric.buildActivity(NotificationActivity::class.java, shadowOf(rule.app).nextStartedActivity).setup()

        // An action with an activity intent is reported as foreground. It records id and title as
        // the pending message ref, launches its intent and cancels the notification.
        assertEquals(listOf("Open", "reply", NotificationActionState.ACTION_STATE_FOREGROUND), heard)
        assertEquals("reply&Open", rule.sdk.sessionTracker!!.pendingMessageRef.get())
        assertEquals(MessageActivity::class.java.name, shadowOf(rule.app).nextStartedActivity.component?.className)
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun aBackgroundActionThatTakesAReplyLeavesTheNotificationAndThePendingStateAlone() {
        val chat = NotificationCategory("chat").apply {
            // This action targets a broadcast receiver and carries a RemoteInput for a typed
            // reply.
            addAction("Reply", "answer", Intent(rule.app, NotificationTapReceiverStub::class.java), androidx.core.app.RemoteInput.Builder("text").build())
        }
        FentetecMobile.setNotificationConfig(NotificationConfig().apply { categories["chat"] = chat })
        val states = mutableListOf<NotificationActionState>()
        FentetecMobile.addNotificationActionTappedListener { _, _, _, _, state -> states.add(state) }
        val shown = show(payload("notification_id" to "n3", "title" to "Chat", "category" to "chat"))

        // The tap intent carries the notification payload, and action_title picks which action was
        // tapped.
        val tap = Intent("com.fentetec.mobile.sdk.NOTIFICATION_ACTION_TAPPED").putExtras(shown.bundle)
        // A title matching no action in the category is ignored, so the listener is called only
        // once.
        rule.sdk.notificationActionHandler.handleIntent(Intent(tap).putExtra("action_title", "Other"))
        rule.sdk.notificationActionHandler.handleIntent(Intent(tap).putExtra("action_title", "Reply"))

        // A receiver-targeted action counts as background: no pending message ref is set and the
        // notification stays posted.
        assertEquals(listOf(NotificationActionState.ACTION_STATE_BACKGROUND), states)
        assertNull(rule.sdk.sessionTracker!!.pendingMessageRef.get())
        assertEquals(1, shadowOf(manager).size())
    }

    @Test
    fun aNotificationImageIsFetchedWithinTheTimeoutAndNotAfterIt() = runBlocking {
        // The slow image answers only after 6000 ms, past the fetch timeout, so the fetch gives up
        // and returns null.
        assertNotNull(fetchNotificationImage(rule.backend.imageUrl("fast")))
        assertNull(fetchNotificationImage(rule.backend.imageUrl("slow", delayMs = 6000)))
    }
}

/**
 * A receiver that does nothing, for a background action to target.
 */
class NotificationTapReceiverStub : android.content.BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
