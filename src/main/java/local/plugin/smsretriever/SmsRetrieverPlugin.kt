/*
 * Runs a one-shot SMS listener on Google Play Services, using either the SMS Retriever API or the
 * SMS User Consent API, and forwards the received text to JavaScript as a "smsReceived" event.
 * start() stores the options and the pending call, then asks Play Services to begin. On success it
 * registers a broadcast receiver and a local timeout. The receiver either reads the message
 * directly or launches the consent screen, whose result returns in handleConsentResult. The
 * message, timeout and error paths end in stopInternals, which clears the shared session state.
 * debugAppHash separately derives 11-character hashes from the app's signing certificates.
 */
package local.plugin.smsretriever

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.core.os.BundleCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.auth.api.phone.SmsRetrieverClient
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.security.MessageDigest
import java.util.regex.Pattern

@CapacitorPlugin(name = "CapacitorSmsRetriever")
class SmsRetrieverPlugin : Plugin() {

    // Runtime config
    private var activeStrategy: String = "user-consent"   // "retriever" | "user-consent"
    /**
     * Pattern whose first capture group is copied to the payload's "code"; null means no
     * extraction. stopInternals clears it.
     */
    private var codeRegex: String? = null
    /**
     * Default is 5 × 60 × 1000 = 300000 ms; start() overwrites it for each session.
     */
    private var timeoutMs: Long = 5 * 60 * 1000L

    // State
    private var isListening = false
    private var receiver: BroadcastReceiver? = null
    private var timeoutHandler: Handler? = null
    /**
     * Holds the start() call from the request until stopInternals. The success listener compares
     * against it by identity, and the consent flow uses it to launch the consent activity.
     */
    private var pendingCall: PluginCall? = null
    /**
     * Null means no sender filter. It is checked only in the consent result path.
     */
    private var allowedSenders: Set<String>? = null

    private var client: SmsRetrieverClient? = null
    override fun load() {
        super.load()
        client = SmsRetriever.getClient(context)
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // pendingCall is set while Play Services has not yet answered an earlier start().
        if (isListening || pendingCall != null) {
            call.reject("Listener is already active. Call stop() first.")
            return
        }

        // Set before the asynchronous Play Services request, so a second start() is rejected
        // meanwhile and stop() can cancel this session.
        pendingCall = call

        // Read options
        activeStrategy = call.getString("strategy") ?: "user-consent"
        codeRegex = call.getString("codeRegex")
        // For example, 60000 from JavaScript becomes 60000L; when the option is absent, the
        // timeout falls back to 300000.
        timeoutMs = call.getInt("timeoutMs")?.toLong() ?: 5 * 60 * 1000L

        allowedSenders = parseAllowedSenders(call)


        // An unknown strategy clears pendingCall before rejecting, so a later start() is not
        // blocked by the guard above.
        val task = when (activeStrategy) {
            "retriever" -> client?.startSmsRetriever()
            "user-consent" -> client?.startSmsUserConsent(null)
            else -> {
                pendingCall = null
                call.reject("Invalid strategy. Use 'retriever' or 'user-consent'.")
                return
            }
        }

        task?.addOnSuccessListener {
            // A stop() or destroy before Play Services answered has already ended this session.
            if (pendingCall !== call) {
                call.reject("Stopped before the listener started.")
                return@addOnSuccessListener
            }
            // Set before the receiver and timer exist, because notifyTimeout and
            // handleConsentResult return early unless it is true.
            isListening = true
            registerDynamicReceiver()
            startTimeout()
            call.resolve(JSObject().put("started", true))
            Log.d(TAG, "Started with strategy=$activeStrategy allowedSenders=$allowedSenders")
        }?.addOnFailureListener { e ->
            isListening = false
            pendingCall = null
            call.reject("Failed to start: ${e.message}")
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        stopInternals()
        call.resolve(JSObject().put("stopped", true))
    }

    @PluginMethod
    fun isListening(call: PluginCall) {
        call.resolve(JSObject().put("listening", isListening))
    }

    /** Register dynamic receiver for SMS broadcasts from Play Services. */
    private fun registerDynamicReceiver() {
        // Prevents registering a second receiver for the same session.
        if (receiver != null) return

        receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION != intent.action) return

                val extras = intent.extras
                val status = extras?.let {
                    BundleCompat.getParcelable(it, SmsRetriever.EXTRA_STATUS, Status::class.java)
                }

                // A missing status gives null and falls to the else branch, which logs and ends
                // the session.
                when (status?.statusCode) {
                    CommonStatusCodes.SUCCESS -> {
                        // Do not force-unwrap; intent extras might be null/missing
                        if (activeStrategy == "user-consent") {
                            val consentIntent = extras?.let {
                                BundleCompat.getParcelable(it, SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                            }
                            if (consentIntent == null) {
                                Log.w(TAG, "Consent intent is null")
                                stopInternals()
                                return
                            }
                            // Ask Capacitor to launch the consent UI
                            pendingCall?.let { pc ->
                                startActivityForResult(pc, consentIntent, "handleConsentResult")
                            } ?: run {
                                Log.w(TAG, "No pending PluginCall for startActivityForResult")
                                stopInternals()
                            }
                        } else {
                            // Retriever strategy path
                            val message = extras?.getString(SmsRetriever.EXTRA_SMS_MESSAGE)
                            if (message != null) {
                                onSmsMessageArrived(message)
                            } else {
                                Log.w(TAG, "SMS message was null in retriever path")
                                stopInternals()
                            }
                        }
                    }
                    // A timeout reported by Play Services goes through the same path as the local
                    // timer.
                    CommonStatusCodes.TIMEOUT -> {
                        notifyTimeout()
                    }
                    else -> {
                        Log.w(TAG, "SMS retrieval failed: ${status?.statusMessage}")
                        stopInternals()
                    }
                }
            }
        }

        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The sender must hold SmsRetriever.SEND_PERMISSION, so only broadcasts from holders
            // of that permission reach the receiver. From Tiramisu on, an explicit exported flag
            // is passed.
            context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter, SmsRetriever.SEND_PERMISSION, null)
        }
    }


    // --------- Consent activity result (user-consent flow) ---------

    @ActivityCallback
    private fun handleConsentResult(call: PluginCall?, result: ActivityResult) {
        // Ignores a consent answer that arrives after stop(), a timeout or destroy has already
        // ended the session.
        if (!isListening) return

        val data = result.data
        if (result.resultCode == Activity.RESULT_OK) {
            val message = data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
            val sender = data?.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_SENDER")

            // Matching is a case-insensitive substring test: allowed "bank" accepts sender
            // "MyBank-Alerts". A null sender fails whenever a filter is set, and a rejected SMS
            // ends the session without any event.
            if (allowedSenders?.isNotEmpty() == true) {
                val ok = sender != null && allowedSenders!!.any { s -> sender.contains(s, ignoreCase = true) }
                if (!ok) {
                    Log.w(TAG, "SMS ignored from sender: $sender")
                    stopInternals()
                    return
                }
            }

            if (message != null) {
                onSmsMessageArrived(message)
                return
            } else {
                Log.w(TAG, "Consent OK but message is null")
            }
        } else {
            Log.w(TAG, "User denied/cancelled consent")
        }
        // A denied or cancelled consent, or a missing message, ends the session without emitting
        // an event.
        stopInternals()
    }



    private fun onSmsMessageArrived(message: String) {
        val payload = JSObject().apply {
            put("message", message)
            put("timestamp", System.currentTimeMillis())
            put("source", activeStrategy)
        }

        // The pattern is compiled for each message. With "(\d{6})" and "Your code is 123456",
        // "code" becomes "123456". A pattern with no group adds no code, and an invalid pattern is
        // logged while the event is still sent.
        codeRegex?.let { pattern ->
            runCatching {
                val matcher = Pattern.compile(pattern).matcher(message)
                if (matcher.find() && matcher.groupCount() >= 1) {
                    matcher.group(1)?.let { code -> if (code.isNotEmpty()) payload.put("code", code) }
                }
            }.onFailure {
                Log.e(TAG, "Invalid codeRegex: ${it.message}")
            }
        }

        // The event is emitted before the reset, so the message is delivered before the listener
        // stops.
        notifyListeners("smsReceived", payload)
        stopInternals()
    }

    private fun startTimeout() {
        // Posted to the main looper; stopInternals cancels it through
        // removeCallbacksAndMessages(null).
        val h = Handler(Looper.getMainLooper())
        h.postDelayed({ notifyTimeout() }, timeoutMs)
        timeoutHandler = h
    }

    private fun notifyTimeout() {
        // Guards against a timer or Play Services timeout firing after the session has already
        // ended.
        if (!isListening) return
        notifyListeners("timeout", JSObject())
        stopInternals()
    }

    private fun stopInternals() {


        // Exceptions from unregistering are ignored so that the rest of the reset still runs.
        try {
            receiver?.let { context.unregisterReceiver(it) }
        } catch (_: Exception) {
        }
        receiver = null

        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler = null

        // Restores the defaults. A null pendingCall also makes any in-flight start success
        // listener reject its call.
        isListening = false
        codeRegex = null
        activeStrategy = "user-consent"
        pendingCall = null
        allowedSenders = null
        Log.d(TAG, "Stopped.")
    }

    /**
     * Removes the receiver and cancels the timer before Capacitor destroys the plugin.
     */
    override fun handleOnDestroy() {
        stopInternals()
        super.handleOnDestroy()
    }

    // Returns a Set of phrases to filter by; null means "do not filter".
    private fun parseAllowedSenders(call: PluginCall): Set<String>? {
        // If 'sender' is absent or null, do not filter at all
        if (!call.data.has("sender")) return null

        // String form: " BANK " becomes {"BANK"}. A blank string falls through to the array check
        // and then to null.
        call.getString("sender")?.let { s ->
            val one = s.trim()
            if (one.isNotEmpty()) return setOf(one)
        }

        // Array form: blank or null entries are dropped. An array with no usable entries gives
        // null, meaning no filter.
        call.getArray("sender")?.let { arr ->
            val out = mutableSetOf<String>()
            for (i in 0 until arr.length()) {
                arr.getString(i)?.let { valStr ->
                    val t = valStr.trim()
                    if (t.isNotEmpty()) out.add(t)
                }
            }
            if (out.isNotEmpty()) return out
        }

        // Explicitly return null so callers can treat null as "no filter"
        return null
    }

    @PluginMethod
    fun debugAppHash(call: PluginCall) {
        try {
            val packageName = context.packageName
            // Uses the signing-certificate API from P onward and the deprecated signatures field
            // before P. Tiramisu adds the PackageInfoFlags overload.
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val flags = PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                val pkgInfo = context.packageManager.getPackageInfo(packageName, flags)
                // Missing signing info gives an empty array, so the call resolves with an empty
                // hashes list.
                pkgInfo.signingInfo?.apkContentsSigners ?: emptyArray()
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                pkgInfo.signingInfo?.apkContentsSigners ?: emptyArray()
            } else {
                @Suppress("DEPRECATION")
                val pkgInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                pkgInfo.signatures ?: emptyArray()
            }

            val hashes = signatures.map { sig: Signature ->
                val appInfo = "$packageName ${sig.toCharsString()}"
                val md = MessageDigest.getInstance("SHA-256")
                val digest = md.digest(appInfo.toByteArray(Charsets.UTF_8))
                // 9 bytes -> Base64 -> first 11 chars, no padding
                val base64 = Base64.encodeToString(digest.copyOfRange(0, 9), Base64.NO_PADDING or Base64.NO_WRAP)
                // Nine bytes of digest encode to exactly 12 Base64 characters, so no padding is
                // needed. The first 11 are kept.
                base64.substring(0, 11)
            }

            call.resolve(JSObject().put("hashes", JSArray(hashes)))
        } catch (e: Exception) {
            // Any failure, such as a package lookup or digest error, rejects the call with its
            // message.
            call.reject("Failed to compute app hash: ${e.message}")
        }
    }
    companion object {
        private const val TAG = "CapacitorSmsRetriever"
    }
}
