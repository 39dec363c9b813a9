/*
 * Tests the SMS retriever plug-in end to end under Robolectric by posting JSON messages to the
 * androidBridge interface of a real BridgeActivity, the same way the web side does. The loopers
 * are then run, and every fromNative answer the plug-in evaluates in the web view is collected
 * into answers. Results and errors are found by the callbackId of their call, and events by the
 * callbackIds that startApp got back from addListener. SMS arrival and Play Services status are
 * simulated with the SMS_RETRIEVED broadcast, the consent screen with an activity result, and
 * timers through the main looper's schedule and the shadow clock.
 */
package local.plugin.smsretriever

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.os.SystemClock
import com.getcapacitor.BridgeActivity
import com.getcapacitor.MessageHandler
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/** Runs the plug-in in Capacitor's real BridgeActivity and calls it through the bridge, as the web side does. */
@RunWith(RobolectricTestRunner::class)
class SmsRetrieverPluginTest {
    /**
     * Built lazily, so the activity exists but is not created until startApp calls setup().
     */
    private val controller by lazy { Robolectric.buildActivity(BridgeActivity::class.java) }
    private val webView by lazy { controller.get().bridge.webView }
    /**
     * Holds every decoded answer of the whole test, including events, in the order they arrived.
     */
    private val answers = mutableListOf<JSONObject>()
    /**
     * Compared by reference, so a script left over from an earlier task is not decoded twice, but
     * a new evaluation with the same text still is.
     */
    private var lastScript: String? = null
    /**
     * Pre-incremented, so callbackIds run "1", "2" and so on, and the two addListener calls take
     * "1" and "2".
     */
    private var nextId = 0
    /**
     * Maps each event name to the callbackId of its addListener call, since events are answered
     * under that id.
     */
    private lateinit var listeners: Map<String, String>

    @Before
    fun startApp() {
        // Set before setup(), which builds the bridge and its web view.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120" })
        controller.setup()
        // Play Services holds the permission that the plug-in's receiver asks of the sender.
        shadowOf(controller.get().application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        // Registered before any test call, so events from every later start reach answers.
        listeners = listOf("smsReceived", "timeout").associateWith { call("addListener", "eventName" to it) }
    }

    /** Posts a call to the androidBridge interface, runs it and returns its callbackId. */
    private fun call(method: String, vararg options: Pair<String, Any>): String {
        val id = "${++nextId}"
        // options becomes a JSONObject built from the pairs, so a JSONArray value reaches the
        // plug-in as an array.
        val message = JSONObject().put("callbackId", id).put("pluginId", "CapacitorSmsRetriever")
            .put("methodName", method).put("options", JSONObject(mapOf(*options))).put("type", "message")
        (shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler).postMessage(message.toString())
        // postMessage only hands the call to the bridge, so idle() runs it to make its answer
        // available before the id is returned.
        idle()
        return id
    }

    /** Runs the plug-in thread and the main looper, keeping each answer that reaches the web view. */
    private fun idle() = repeat(3) {
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        val main = shadowOf(Looper.getMainLooper())
        // Runs one task at a time because lastEvaluatedJavascript keeps only the newest script, so
        // answers from several tasks would otherwise be lost.
        while (!main.isIdle) {
            main.runOneTask()
            val script = shadowOf(webView).lastEvaluatedJavascript
            // Strips the prefix and the closing parenthesis: "window.Capacitor.fromNative({...})"
            // becomes "{...}".
            if (script !== lastScript && script?.startsWith(FROM_NATIVE) == true) answers += JSONObject(script.removePrefix(FROM_NATIVE).dropLast(1))
            lastScript = script
        }
    }

    /**
     * single() fails when the call got no answer or more than one.
     */
    private fun answer(id: String) = answers.single { it.getString("callbackId") == id }

    /**
     * Fails with the whole answer as its message when success is false, and otherwise returns
     * data.
     */
    private fun result(method: String, vararg options: Pair<String, Any>) =
        answer(call(method, *options)).also { assertTrue(it.toString(), it.getBoolean("success")) }.getJSONObject("data")

    private fun error(vararg options: Pair<String, Any>) = answer(call("start", *options)).getJSONObject("error").getString("message")

    private fun events(name: String) = answers.filter { it.getString("callbackId") == listeners[name] }.map { it.getJSONObject("data") }

    private fun start(vararg options: Pair<String, Any>) = assertTrue(result("start", *options).getBoolean("started"))

    private fun listening() = result("isListening").getBoolean("listening")

    /** Play Services' broadcast when an SMS arrives or the request ends. */
    private fun broadcast(status: Int, extras: Intent = Intent()) {
        // Intent(extras) keeps the given extras, and the status is wrapped in a Status object.
        // Delivery to the plug-in's receiver relies on the permission granted in startApp.
        controller.get().sendBroadcast(Intent(extras).setAction(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, Status(status)))
        idle()
    }

    /**
     * Passing a null sender still puts the key, with a null value.
     */
    private fun sms(message: String, sender: String? = null) = Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message)
        .putExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_SENDER", sender)

    /** The plug-in launches the consent screen from the broadcast, and the user answers it. */
    private fun consentAnswered(resultCode: Int, data: Intent?) {
        // The consent intent's action "consent" is what the next assertion expects the plug-in to
        // start for a result.
        broadcast(CommonStatusCodes.SUCCESS, Intent().putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, Intent("consent")))
        val activity = shadowOf(controller.get())
        // Reading nextStartedActivityForResult takes that entry off the shadow's list.
        val launched = activity.nextStartedActivityForResult.intent
        assertEquals("consent", launched.action)
        activity.receiveResult(launched, resultCode, data)
        idle()
    }

    /**
     * Counts only receivers on the application that listen for SMS_RETRIEVED.
     */
    private fun receivers() = shadowOf(controller.get().application).registeredReceivers.count { it.intentFilter.hasAction(SmsRetriever.SMS_RETRIEVED_ACTION) }

    /** Whether the main looper still holds a task due in an hour: the plug-in's timer. */
    private fun timerPending() = shadowOf(Looper.getMainLooper()).lastScheduledTaskTime.toMillis() >= SystemClock.uptimeMillis() + HOUR

    @Test
    fun retrieverDeliversTheMessageAndItsCode() {
        // Group 1 of "code (\d{6})" takes "123456" out of "Your code 123456".
        start("strategy" to "retriever", "codeRegex" to "code (\\d{6})")
        broadcast(CommonStatusCodes.SUCCESS, sms("Your code 123456"))
        val sms = events("smsReceived").single()
        assertEquals(listOf("Your code 123456", "123456", "retriever"), listOf("message", "code", "source").map(sms::getString))
        assertTrue(sms.getLong("timestamp") > 0)
        assertFalse(listening())
    }

    @Test
    fun userConsentIsTheDefaultAndDeliversTheApprovedMessage() {
        // No strategy is given, so the source must come out as "user-consent".
        start()
        consentAnswered(RESULT_OK, sms("Code 4321"))
        val sms = events("smsReceived").single()
        assertEquals(listOf("Code 4321", "user-consent"), listOf("message", "source").map(sms::getString))
        assertFalse(listening())
    }

    @Test
    fun timeoutFiresOnceWhenItIsDue() {
        start("timeoutMs" to 1000)
        // At 999 ms, one short of the 1000 ms timeout, the session must still be listening.
        ShadowSystemClock.advanceBy(Duration.ofMillis(999))
        idle()
        assertTrue(listening())
        // Two more seconds puts the clock at 2999 ms, past the deadline, and exactly one timeout
        // event must result.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        idle()
        assertEquals(1, events("timeout").size)
        assertFalse(listening())
    }

    @Test
    fun stopUnregistersTheReceiverAndCancelsTheTimer() {
        // An hour-long timeout puts the timer task far enough ahead for timerPending() to tell it
        // apart from other tasks.
        start("timeoutMs" to HOUR)
        assertTrue(receivers() == 1 && timerPending())
        assertTrue(result("stop").getBoolean("stopped"))
        assertTrue(receivers() == 0 && !timerPending() && !listening())
        // start succeeding again shows that stop cleared the session.
        start("strategy" to "retriever")
    }

    @Test
    fun isListeningFollowsTheSession() {
        assertFalse(listening())
        start()
        assertTrue(listening())
    }

    @Test
    fun debugAppHashGivesOneHashPerSigningCertificate() {
        // Before any signing info is set, the package has none, so the list is empty.
        assertEquals(0, result("debugAppHash").getJSONArray("hashes").length())
        val app = controller.get().application
        val signingInfo = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signingInfo).setSignatures(arrayOf(Signature("cafe")))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
        // printf 'local.plugin.smsretriever.app cafe' | openssl dgst -sha256 -binary | head -c 9 | base64 | cut -c1-11
        assertEquals("[\"csAH4FBvPIE\"]", result("debugAppHash").getJSONArray("hashes").toString())
    }

    @Test
    fun destroyingTheActivityLeavesNoReceiverOrTimer() {
        start("timeoutMs" to HOUR)
        // Runs the activity's lifecycle all the way down to destroy without calling stop.
        controller.pause().stop().destroy()
        assertTrue(receivers() == 0 && !timerPending())
    }

    @Test
    fun startIsRejectedWhileListeningAndForAnUnknownStrategy() {
        start()
        assertEquals("Listener is already active. Call stop() first.", error())
        // The answer is not checked; this call only ends the session.
        call("stop")
        assertEquals("Invalid strategy. Use 'retriever' or 'user-consent'.", error("strategy" to "sms"))
    }

    @Test
    fun aFailureStatusOrACancelledConsentEndsTheSessionWithNoEvent() {
        start("strategy" to "retriever")
        // A status that is neither success nor timeout must drop the receiver.
        broadcast(CommonStatusCodes.API_NOT_CONNECTED)
        assertEquals(0, receivers())
        start()
        consentAnswered(RESULT_CANCELED, null)
        assertTrue(receivers() == 0 && !listening() && events("smsReceived").isEmpty())
    }

    @Test
    fun aCodeRegexWithNoGroupOrThatDoesNotCompileStillDeliversTheMessage() {
        // The first pattern has no group and the second does not compile, since its parenthesis is
        // never closed.
        for (regex in listOf("\\d{6}", "(\\d{6}")) {
            start("strategy" to "retriever", "codeRegex" to regex)
            broadcast(CommonStatusCodes.SUCCESS, sms("Your code 123456"))
        }
        assertEquals(listOf("Your code 123456", "Your code 123456"), events("smsReceived").map { it.getString("message") })
        assertTrue(events("smsReceived").none { it.has("code") })
    }

    @Test
    fun theSenderFilterTakesAStringOrAnArrayAndMatchesPartsCaseInsensitively() {
        start("sender" to "bank")
        // "MyBANK-01" contains "bank" when case is ignored, so this message is delivered.
        consentAnswered(RESULT_OK, sms("From the bank", "MyBANK-01"))
        start("sender" to "bank")
        consentAnswered(RESULT_OK, sms("From a shop", "SHOP"))
        // A non-matching sender sends no event but still ends the session.
        assertFalse(listening())
        start("sender" to JSONArray().put(" ").put("shop"))
        consentAnswered(RESULT_OK, sms("From a shop", "the-shop"))
        start("sender" to JSONArray().put("shop"))
        // With a sender filter set, a message with no sender is not delivered.
        consentAnswered(RESULT_OK, sms("No sender"))
        assertEquals(listOf("From the bank", "From a shop"), events("smsReceived").map { it.getString("message") })
    }

    @Test
    fun aPlayServicesTimeoutSendsOnlyOneTimeout() {
        start("timeoutMs" to 1000)
        // The Play Services timeout ends the session, so the local timer due at 1000 ms must not
        // send a second event.
        broadcast(CommonStatusCodes.TIMEOUT)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        idle()
        assertEquals(1, events("timeout").size)
        assertFalse(listening())
    }

    private companion object {
        /**
         * One hour in milliseconds: 60 × 60 × 1000.
         */
        const val HOUR = 3_600_000
        const val FROM_NATIVE = "window.Capacitor.fromNative("
    }
}
