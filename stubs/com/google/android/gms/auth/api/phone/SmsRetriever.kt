// Stand-in for Play Services' SMS Retriever client (play-services-auth-api-phone), which only talks to
// the Play Services app that no test device has. It holds only what the plug-in calls: the constants,
// with Play Services' own values, and a client whose start requests Play Services accepts at once.
// An SMS arriving is the SMS_RETRIEVED broadcast that Play Services would send.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object SmsRetriever {
    const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
    const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
    const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"
    const val EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT"
    const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"

    @JvmStatic
    fun getClient(context: Context) = SmsRetrieverClient()
}

class SmsRetrieverClient internal constructor() {
    fun startSmsRetriever(): Task<Void> = Tasks.forResult(null)

    fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void> = Tasks.forResult(null)
}
