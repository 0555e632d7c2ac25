/*
 * Copies five known data fields of each push into the "app" preferences, writing an empty string
 * for any field the message lacks. Every push therefore replaces the whole previous promo,
 * clearing the fields it omits.
 */
package tj.yoqubjon.sarguzashti_p

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the promo pushed on the app's topic and stores it in the "app" preferences, where
 * MainActivity.onBackPressed shows it. A message without "title" stores no promo.
 */
class MessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val editor = getSharedPreferences("app", MODE_PRIVATE).edit()
        for (key in listOf("title", "message", "bottom_title", "app_url", "type")) {
            editor.putString(key, remoteMessage.data[key] ?: "")
        }
        editor.apply()
    }
}
