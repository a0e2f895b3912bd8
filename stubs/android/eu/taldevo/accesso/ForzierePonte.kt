// Stand-in for the bridge of the maker's library eu.taldevo.accesso (see Forziere.kt): takes over the WordPress
// session of an installed sister app, read from its ContentProvider "<package>.forziere" (one row, one column a field).
package eu.taldevo.accesso

import android.content.Context
import android.net.Uri

object ForzierePonte {
    fun allineaDalleSorelle(context: Context) {
        val f = Forziere(context)
        if (f.haWordpress()) return
        for (p in context.packageManager.getInstalledPackages(0)) {
            val nome = p.packageName
            if (!nome.startsWith("eu.taldevo.") || nome == context.packageName) continue
            context.contentResolver.query(Uri.parse("content://$nome.forziere"), null, null, null, null)?.use { c ->
                fun campo(colonna: String) = c.getColumnIndex(colonna).takeIf { it >= 0 }?.let { c.getString(it) }
                if (!c.moveToFirst() || campo("wp_token").isNullOrBlank()) return@use
                f.wpToken = campo("wp_token")
                f.wpCodice = campo("wp_codice")
                f.wpChiaveRinnovo = campo("wp_chiave_rinnovo")
                f.wpUserId = campo("wp_user_id")?.toIntOrNull() ?: 0
                f.email = campo("email")
                f.nome = campo("nome")
                f.wpCodiceScadeA = campo("wp_codice_scade_a")?.toLongOrNull() ?: 0L
                return
            }
        }
    }
}
