// Stand-in for the maker's credential vault library eu.taldevo.accesso (no registry serves it): only the members
// that SessionStore uses, kept for real in the app's SharedPreferences.
package eu.taldevo.accesso

import android.content.Context

class Forziere(context: Context) {
    private val prefs = context.getSharedPreferences("forziere", Context.MODE_PRIVATE)

    var wpToken: String? get() = prefs.getString("wp_token", null); set(v) = prefs.edit().putString("wp_token", v).apply()
    var wpCodice: String? get() = prefs.getString("wp_codice", null); set(v) = prefs.edit().putString("wp_codice", v).apply()
    var wpChiaveRinnovo: String?
        get() = prefs.getString("wp_chiave_rinnovo", null)
        set(v) = prefs.edit().putString("wp_chiave_rinnovo", v).apply()
    var email: String? get() = prefs.getString("email", null); set(v) = prefs.edit().putString("email", v).apply()
    var nome: String? get() = prefs.getString("nome", null); set(v) = prefs.edit().putString("nome", v).apply()
    var wpUserId: Int get() = prefs.getInt("wp_user_id", 0); set(v) = prefs.edit().putInt("wp_user_id", v).apply()
    var wpCodiceScadeA: Long get() = prefs.getLong("wp_codice_scade_a", 0L); set(v) = prefs.edit().putLong("wp_codice_scade_a", v).apply()

    fun haWordpress() = !wpToken.isNullOrBlank()

    fun svuota() = prefs.edit().clear().apply()
}
