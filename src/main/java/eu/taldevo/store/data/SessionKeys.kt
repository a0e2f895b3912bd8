/*
 * Declares the old preferences store named "sessione" and the string keys that name each session
 * entry in it. Keys must keep their names, or entries already saved can no longer be found.
 */
package eu.taldevo.store.data

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/** Il vecchio deposito della sessione, letto una volta da SessionStore.travasaDalVecchio. */
internal val Context.dataStore by preferencesDataStore("sessione")

object SessionKeys {
    val BASE_URL = stringPreferencesKey("base_url")
    // The id is stored as a string, so any parsing happens in the code that reads it.
    val WP_USER_ID = stringPreferencesKey("wp_user_id")
    val WP_TOKEN = stringPreferencesKey("wp_token")
    val WP_USER_CODE = stringPreferencesKey("wp_user_code")
    val WP_RENEWAL_KEY = stringPreferencesKey("wp_renewal_key")
    val EMAIL = stringPreferencesKey("email")
    val DISPLAY_NAME = stringPreferencesKey("display_name")
}
