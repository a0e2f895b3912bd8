package eu.taldevo.store

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import eu.taldevo.store.auth.GoogleAuth
import eu.taldevo.store.data.Api
import eu.taldevo.store.data.Connessione
import eu.taldevo.store.data.SessionStore
import eu.taldevo.stubs.SitoNegozio
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowServiceManager

/** Each test: a new site replacement on loopback, the Google sign-in stand-in, and a new start of the app's state. */
abstract class ProvaConSito {
    /**
     * The empty rule launches no activity; avvia starts MainActivity through ActivityScenario.
     */
    @get:Rule
    val rule: ComposeTestRule = createEmptyComposeRule()
    lateinit var sito: SitoNegozio
    val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun avviaSito() {
        sito = SitoNegozio()
        // Port 0 makes each site take a free port, so the address changes per test and must be set
        // before the app starts.
        SessionStore.indirizzoSito = sito.indirizzo
        // No framework Credential Manager here: androidx.credentials takes the provider that the manifest names.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        // Clearing the property keeps the app signed out; without an account, Google sign-in fails
        // as if cancelled. accedi sets one.
        System.clearProperty("accesso.google.account")
        nuovoAvvio()
    }

    /**
     * Private static fields are set by reflection, so renaming them in SessionStore fails here
     * only at run time.
     */
    fun nuovoAvvio() {
        // SessionStore keeps its state for the whole process; each test is a new start of the app.
        SessionStore::class.java.getDeclaredField("preparato").apply { isAccessible = true }.setBoolean(null, false)
        @Suppress("UNCHECKED_CAST")
        (SessionStore::class.java.getDeclaredField("stato").apply { isAccessible = true }.get(null) as MutableStateFlow<Connessione?>).value = null
    }

    @After
    fun fermaSito() = sito.close()

    /** Signs in through the stand-in and the site, as the login screen does; the session is saved. */
    fun accedi(email: String = "mario.rossi@example.com"): Connessione = runBlocking {
        System.setProperty("accesso.google.account", email)
        Api(SessionStore(context)).loginConGoogle(sito.indirizzo, GoogleAuth(context, "id").idToken())
    }

    fun avvia(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Matches a substring and throws if nothing shows within 10 s.
     */
    fun aspetta(testo: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(testo, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Clicks the first match only; with none, the index throws.
     */
    fun clicca(testo: String) = rule.onAllNodesWithText(testo)[0].performClick()

    fun dalMenu(voce: String) {
        rule.onNodeWithContentDescription("Menu").performClick()
        // Menu items are not on screen until the menu opens.
        aspetta(voce)
        clicca(voce)
        rule.waitForIdle()
    }
}
