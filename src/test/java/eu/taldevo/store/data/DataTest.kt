/*
 * Exercises Api and SessionStore against a new SitoNegozio for each test, checking what lands in
 * Forziere's preferences and in DataStore after each step. riavvia plays a cold start: it resets
 * SessionStore's static fields, runs prepara and takes the first connection, so a test sees what a
 * new launch would restore. The cases cover closing a session, taking over a DataStore-only
 * session, adopting a sister app's session, code renewal and its failure, the site's refusals,
 * catalogue, orders, licences and ServicePay calls, and a refused profile save.
 */
package eu.taldevo.store.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import eu.taldevo.accesso.Forziere
import eu.taldevo.store.ProvaConSito
import eu.taldevo.store.salvaModifiche
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The data layer against the site replacement: session, old store, sister apps, renewal, refusals and ids. */
@RunWith(RobolectricTestRunner::class)
class DataTest : ProvaConSito() {
    /**
     * These are getters, so each use builds a new SessionStore or Api. A step sees an earlier
     * step's work only through stored data or SessionStore's static fields.
     */
    private val store get() = SessionStore(context)
    private val api get() = Api(store)

    /**
     * The result is null when nothing is restored. That null is how the tests detect a closed
     * session.
     */
    private fun riavvia(): Connessione? = runBlocking {
        nuovoAvvio()
        store.prepara()
        store.connessione.first()
    }

    @Test
    fun sessioneSalvataRipresaEChiusa() = runBlocking {
        val conn = accedi()
        assertEquals(conn.wpToken, Forziere(context).wpToken)
        assertEquals(conn, riavvia())
        // A stray DataStore key is written so the test can check that esci empties DataStore too,
        // not only Forziere.
        context.dataStore.edit { it[SessionKeys.EMAIL] = "x" }
        store.esci()
        assertNull(Forziere(context).wpToken)
        assertTrue(context.dataStore.data.first().asMap().isEmpty())
        assertNull(riavvia())
    }

    @Test
    fun vecchioDepositoRipresoUnaVolta() = runBlocking {
        // This is a legacy session kept only in DataStore, with the user id as the string "7". The
        // restart must turn it into wpUserId 7 and then clear DataStore.
        context.dataStore.edit { it[SessionKeys.WP_TOKEN] = "vecchio"; it[SessionKeys.WP_USER_ID] = "7" }
        assertEquals(7 to "vecchio", riavvia()!!.let { it.wpUserId to it.wpToken })
        assertTrue(context.dataStore.data.first().asMap().isEmpty())
        // In the second case Forziere already holds "nuovo", so the legacy "vecchio" is not taken
        // over. DataStore is still expected to end up empty.
        Forziere(context).wpToken = "nuovo"
        context.dataStore.edit { it[SessionKeys.WP_TOKEN] = "vecchio" }
        assertEquals("nuovo", riavvia()!!.wpToken)
        assertTrue(context.dataStore.data.first().asMap().isEmpty())
    }

    /**
     * Answers every query with one fixed row and ignores projection, selection and sort. Email,
     * renewal key and expiry are absent, so ForzierePonte reads null for the strings and 0 for the
     * expiry. Writes change nothing.
     */
    class ForziereSorella : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("wp_token", "wp_codice", "wp_user_id", "nome")).apply { addRow(arrayOf("t-sorella", "c", "12", "Ada")) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    @Test
    fun sessioneDiUnAppSorella() {
        // ForzierePonte only queries packages starting with "eu.taldevo." other than the app
        // itself, at the authority package plus ".forziere". Both this name and the provider below
        // match that.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "eu.taldevo.sorella" })
        Robolectric.buildContentProvider(ForziereSorella::class.java).create("eu.taldevo.sorella.forziere")
        // With nothing stored locally, the restart adopts the sister's row, and the string "12"
        // becomes the Int 12.
        val conn = riavvia()!!
        assertEquals(listOf("t-sorella", "c", "Ada"), listOf(conn.wpToken, conn.wpUserCode, conn.displayName))
        assertEquals(12, conn.wpUserId)
    }

    @Test
    fun codiceScadutoRinnovatoOppureSessioneChiusa() = runBlocking {
        // With a lifetime of 0, the code from login is already expired, because the site refuses
        // when now >= expiry. The first call must therefore renew it. The lifetime is raised first
        // so that the rotated code gets 60 s.
        sito.durataCodice = 0
        val conn = accedi()
        sito.durataCodice = 60_000
        assertEquals("mario.rossi@example.com", api.ilMioAccount(conn).email)
        val utente = sito.utente("mario.rossi@example.com")
        // After renewal, Forziere must hold the site's new code and its new renewal key. The code
        // must differ from the one login returned.
        assertEquals(listOf(utente.codice, utente.chiave), listOf(Forziere(context).wpCodice, Forziere(context).wpChiaveRinnovo))
        assertNotEquals(conn.wpUserCode, utente.codice)

        // The code is expired and a wrong renewal key is sent, so the site refuses both the call
        // and the renewal with 401. The test expects SessioneScaduta and a wiped session.
        utente.codiceScadeA = 0
        assertThrows(SessioneScaduta::class.java) { runBlocking { api.ilMioAccount(store.connessione.first()!!.copy(wpRenewalKey = "no")) } }
        assertNull(Forziere(context).wpToken)
        assertNull(store.connessione.first())
    }

    @Test
    fun rifiutiDelSito() = runBlocking {
        val conn = accedi()
        // This user never paid for ServicePay. The site's 403 extras, codice and
        // livello_richiesto, must surface as fields of PermessoNegato.
        val rifiuto = assertThrows(PermessoNegato::class.java) { runBlocking { api.elencoLinkPagamento(conn) } }
        assertEquals(listOf("ServicePay non è attivo per questo account.", "servicepay_assente", 1), listOf(rifiuto.message, rifiuto.codice, rifiuto.livelloRichiesto))
        // The site answers 409 with "<name> è esaurito." when the checked item has in_stock false.
        // The message must come through verbatim.
        val esaurito = assertThrows(RuntimeException::class.java) { runBlocking { api.checkout(conn, 104) } }
        assertEquals("Tema Studio è esaurito.", esaurito.message)
        // The middle segment "un" does not decode to JSON with an email, so the site refuses with
        // 401.
        val login = assertThrows(RuntimeException::class.java) { runBlocking { api.loginConGoogle(sito.indirizzo, "non.un.token") } }
        assertEquals("Token Google non valido.", login.message)
    }

    @Test
    fun ogniChiamataLeggeCiòCheIlSitoServe() = runBlocking {
        // A trailing slash is added to the base URL, and every call below must still reach the
        // right path.
        val conn = accedi().copy(baseUrl = sito.indirizzo + "/")
        val prodotti = api.prodotti(conn)
        assertEquals(listOf(101, 102, 103, 104, 105, 106), prodotti.map { it.id })
        // Index 4 is product 105, the one with three variations.
        assertEquals(listOf(1051, 1052, 1053), prodotti[4].variations.map { it.id })
        // The site filters on the query "type=app", which leaves only 101.
        assertEquals(listOf(101), api.prodotti(conn, "app").map { it.id })
        val ordine = api.checkout(conn, 103).wpOrderId
        val servicePay = api.checkout(conn, 106).wpOrderId
        // Both checkouts create pending orders, and mieiOrdini is expected to list them in
        // creation order.
        assertEquals(listOf(ordine, servicePay), api.mieiOrdini(conn).map { it.id })
        // Payment is marked only here. After it, 103 yields its licence and 106 grants the
        // ServicePay entitlement.
        sito.paga(ordine)
        sito.paga(servicePay)
        // Only product 103 is expected to yield a licence, of type "annuale".
        assertEquals(listOf("annuale" to 103), api.mieLicenze(conn).map { it.licType to it.productId })
        assertTrue(api.mieLicenze(conn)[0].id > 0)
        assertTrue(api.mieiDiritti(conn).servicepay)
        // The site refuses ServicePay POSTs without the nonce from GET /wp-nonce, so Api must
        // fetch it first. The lowercase "eur" is uppercased by the site.
        val link = api.creaLinkPagamento(conn, "Corso", 30.0, "eur")
        assertEquals(listOf(link.id), api.elencoLinkPagamento(conn).map { it.id })
        sito.registraPagamento(link.id, "30.00")
        assertEquals(listOf("30.00"), api.pagamentiDiLink(conn, link.id).map { it.amount })
        // The site needs exactly one of percent or fixed discount. Here the discount is fixed at
        // 5.00 and the percent is null.
        val coupon = api.creaCoupon(conn, "BENVENUTO", null, "5.00")
        assertEquals(listOf(coupon.id to "5.00"), api.elencoCoupon(conn).map { it.id to it.amountOff })
        assertTrue(coupon.id.isNotEmpty())
    }

    @Test
    fun salvataggioRifiutatoTieneLaPassword() = runBlocking {
        val conn = accedi()
        val password = mutableStateOf("segreta1")
        val esito = mutableStateOf<String?>(null)
        val salvando = mutableStateOf(true)
        // The blank " " email makes the site answer 400. The error must be shown, the typed
        // password kept and salvando set back to false.
        salvaModifiche(api, conn, mutableStateOf("Mario"), mutableStateOf("Rossi"), mutableStateOf(" "), password, mutableStateOf(null), esito, salvando)
        assertEquals(listOf("L'email non può essere vuota.", "segreta1", false), listOf(esito.value, password.value, salvando.value))
    }
}
