/*
 * Each test prepares state on sito or in Forziere, starts the app with avvia, then waits for texts
 * and clicks through the screens. accedi signs in beforehand and returns a connection. Some tests
 * use that connection to call Api directly, creating or paying orders while the app runs, and then
 * check the screens and the site's records.
 */
package eu.taldevo.store

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import eu.taldevo.accesso.Forziere
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.SessionStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's jobs as a user meets them, through MainActivity against the site replacement, on a tall screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class AppTest : ProvaConSito() {
    @Test
    fun accessoConGoogle() {
        avvia()
        aspetta("Accedi con Google")
        clicca("Accedi con Google")
        // The first tap has no account configured, so sign-in fails; setting the system property
        // lets the second tap succeed.
        aspetta("Login Google fallito")
        System.setProperty("accesso.google.account", "anna.bianchi@example.com")
        clicca("Accedi con Google")
        aspetta("Ciao, Anna Bianchi!")
        // A newly created user starts without the servicepay right.
        aspetta("ServicePay: assente")
    }

    @Test
    fun sessioneSalvataPortaAllaHome() {
        // The session is stored before launch, so the start route leads straight to home.
        accedi()
        avvia()
        aspetta("Ciao, Mario Rossi!")
    }

    @Test
    fun rinnovoRifiutatoMostraLaSessioneScaduta() {
        // durataCodice set to 0, together with a revoked renewal key, produces the refused renewal
        // that AppNav reports as an expired session; the stored token must be cleared as well.
        sito.durataCodice = 0
        accedi()
        Forziere(context).wpChiaveRinnovo = "chiave-revocata"
        avvia()
        aspetta("Sessione scaduta: accedi di nuovo.")
        assertEquals(null, Forziere(context).wpToken)
    }

    @Test
    fun ilMenuRaggiungeOgniSchermata() {
        accedi()
        avvia()
        aspetta("Ciao, Mario Rossi!")
        // Each menu label is paired with a text that only its screen shows. The last steps check
        // that the information page's button reaches the creator area.
        for ((voce, titolo) in listOf("Prodotti" to "Agenda Facile", "Licenze" to "Nessuna licenza.", "Account" to "I miei ordini",
            "Creator" to "Diventa creator", "Home" to "Ciao, Mario Rossi!", "Informazioni" to "Digital Product Store:")) {
            dalMenu(voce)
            aspetta(titolo)
        }
        clicca("Area creator")
        aspetta("Diventa creator")
    }

    @Test
    fun prodottiEAcquisti() {
        accedi()
        avvia()
        aspetta("Ciao")
        dalMenu("Prodotti")
        for (testo in listOf("Apri su Google Play", "Gratis", "Prezzo: 19.90 (invece di 29.90)")) aspetta(testo)
        // The first Acquista is the sale-priced product and the variation button follows. Both
        // orders stay pending because no payment step runs in the app.
        clicca("Acquista")
        aspetta("19.90 EUR")
        aspetta("Esaurito")
        clicca("Acquista a 9.00")
        aspetta("9.00 EUR")
        val ordini = sito.utente("mario.rossi@example.com").ordini
        // Orders are recorded in the same sequence as the purchases.
        assertEquals(listOf("19.90", "9.00"), ordini.map { it.getString("total") })
        assertTrue(ordini.all { it.getString("status") == "pending" })
        aspetta("Ordine n. ${ordini[0].getInt("id")}: 19.90 EUR")
    }

    @Test
    fun licenzeDiUnOrdinePagato() {
        val conn = accedi()
        avvia()
        aspetta("Ciao")
        dalMenu("Licenze")
        aspetta("Nessuna licenza.")
        // Product 103 is paid on the site after the first visit. Leaving and reopening Licenze
        // creates a new composition, so carica loads the list again.
        sito.paga(runBlocking { Api(SessionStore(context)).checkout(conn, 103) }.wpOrderId)
        dalMenu("Home")
        dalMenu("Licenze")
        aspetta("Plugin Pro")
        aspetta("Tipo: annuale")
        aspetta("Chiave: LIC-")
    }

    @Test
    fun accountOrdiniEIndirizzi() {
        val conn = accedi()
        val api = Api(SessionStore(context))
        // An order with a variation exists before launch, so the account page lists it with its
        // 9.00 total.
        val ordine = runBlocking { api.checkout(conn, 105, variationId = 1052) }.wpOrderId
        avvia()
        aspetta("Ciao")
        dalMenu("Account")
        // The first Nome node is the profile field; each address form below has its own Nome
        // field.
        rule.onAllNodesWithText("Nome")[0].performTextReplacement("Marietto")
        clicca("Salva")
        aspetta("Salvato.")
        assertEquals("Marietto", sito.utente("mario.rossi@example.com").nome)
        aspetta("Ordine n. $ordine")
        aspetta("totale 9.00")
        aspetta("Indirizzo di fatturazione")
        // The first Città node belongs to the billing form, which is placed before the shipping
        // form.
        rule.onAllNodesWithText("Città")[0].performTextReplacement("Trieste")
        clicca("Salva indirizzo")
        aspetta("Indirizzo salvato.")
        assertEquals("Trieste", runBlocking { api.mieiIndirizzi(conn) }.billing.city)
    }

    @Test
    fun creatorEServicePay() {
        accedi()
        avvia()
        aspetta("Ciao")
        dalMenu("Creator")
        aspetta("Diventa creator")
        clicca("Diventa creator")
        val utente = sito.utente("mario.rossi@example.com")
        aspetta("Il tuo sito: ${sito.indirizzo}/creator/${utente.id}")
        // Becoming a creator replaces the stored token with the user's new token.
        assertEquals(utente.token, Forziere(context).wpToken)
        aspetta("ServicePay non è attivo per questo account.")

        // Paying product 106 turns on the servicepay right; reopening Creator reloads the rights,
        // and the link form appears.
        sito.paga(runBlocking { Api(SessionStore(context)).checkout(SessionStore(context).connessione.first()!!, 106) }.wpOrderId)
        dalMenu("Home")
        dalMenu("Creator")
        aspetta("Crea collegamento")
        rule.onNodeWithText("Prodotto").performTextReplacement("Consulenza")
        // The amount is typed with a decimal comma, and the list shows it as 49.50.
        rule.onNodeWithText("Importo").performTextReplacement("49,50")
        clicca("Crea collegamento")
        aspetta("Consulenza · 49.50 EUR · active")
        sito.registraPagamento(utente.links[0].getString("id"), "49.50")
        // The link button's text includes the URL on a second line, so the full text must match
        // for the click to find it.
        clicca("Consulenza · 49.50 EUR · active\n${utente.links[0].getJSONObject("overview").getString("url")}")
        aspetta("Pagamenti di Consulenza")
        aspetta("49.50 · succeeded")

        clicca("Coupon")
        rule.onNodeWithText("Nome del coupon").performTextReplacement("ESTATE")
        rule.onNodeWithText("Sconto in percentuale").performTextReplacement("20")
        clicca("Crea coupon")
        // The percentage is parsed to a Double, which is why it shows as 20.0%.
        aspetta("ESTATE · 20.0% · attivo")
    }
}
