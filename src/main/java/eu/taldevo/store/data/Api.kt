/*
 * Wraps two JSON REST namespaces under one site base URL, turning each response into the app's
 * model objects and keeping the stored session in step through sessionStore. Public suspend
 * methods build a URL with radice or radiceServicePay, then send it either through chiama and
 * chiamaConMetodo (catalogue, account, orders) or straight through grezza (login, ServicePay).
 * Fields are read with opt getters, so missing keys become 0, empty strings, defaults or null
 * instead of failing. grezza moves each request onto Dispatchers.IO and hands it to rawRequest,
 * which throws Api.Scaduta on a 401 for authenticated calls. chiamaConMetodo answers that
 * exception by renewing the user code once through rinnova; if that fails, it clears the session
 * and throws SessioneScaduta.
 */
package eu.taldevo.store.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client REST verso l'endpoint wwwstore/v1 di WordPress.
 *
 * Base: {schema}://{host}/wp-json/wwwstore/v1
 */

class Api(private val sessionStore: SessionStore) {

    private fun radice(base: String) = base.trimEnd('/') + "/wp-json/wwwstore/v1"

    /** Scambia l'ID token Google con lo snapshot credenziali dell'utente WWWStore. */
    suspend fun loginConGoogle(baseUrl: String, googleIdToken: String): Connessione {
        val json = JSONObject().put("id_token", googleIdToken)
        // Sent with conn = null, so rawRequest adds no Authorization or X-User-Code header and
        // turns a 401 or 403 into a plain RuntimeException; login therefore never enters the
        // renewal path.
        val risposta = grezza(baseUrl, "${radice(baseUrl)}/auth/google", "POST", json, conn = null)
        val o = JSONObject(risposta)
        // The result is saved as the active session before it is returned.
        return Connessione(
            baseUrl        = baseUrl,
            wpUserId       = o.optInt("wp_user_id"),
            wpToken        = o.optString("wp_token"),
            wpUserCode     = o.optString("wp_user_code"),
            wpRenewalKey   = o.optString("wp_renewal_key"),
            email          = o.optString("email"),
            displayName    = o.optString("display_name"),
        ).also { sessionStore.salva(it) }
    }

    /** Catalogo, con filtro di tipo opzionale. */
    suspend fun prodotti(conn: Connessione, tipo: String? = null): List<Product> {
        // Without tipo no query string is added and the full catalogue is requested.
        val qs = if (tipo != null) "?type=$tipo" else ""
        // The products sit under "items"; a missing or non-array value yields an empty list.
        val arr = JSONObject(chiama(conn, "${radice(conn.baseUrl)}/products$qs"))
            .optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).map {
            val p = arr.getJSONObject(it)
            val variazioni = p.optJSONArray("variations")
            // Arguments are positional here, so their order must match the Product constructor;
            // in_stock defaults to true when absent.
            Product(
                p.optInt("id"),
                p.optString("name"),
                p.optString("slug"),
                p.optStringOrNull("type"),
                p.optString("short_description"),
                p.optStringOrNull("image_url"),
                p.optStringOrNull("play_store_url"),
                p.optStringOrNull("download_url"),
                p.optStringOrNull("license_type"),
                p.optStringOrNull("price"),
                p.optStringOrNull("regular_price"),
                p.optStringOrNull("sale_price"),
                p.optBoolean("in_stock", true),
                if (variazioni != null) {
                    (0 until variazioni.length()).map { i ->
                        val v = variazioni.getJSONObject(i)
                        // A variation missing in_stock is treated as available; price uses
                        // optString, so a missing price is an empty string, not null.
                        ProductVariation(v.optInt("id"), v.optString("price"), v.optBoolean("in_stock", true))
                    }
                } else {
                    // A product with no variations array gets an empty list, never null.
                    emptyList()
                }
            )
        }
    }

    /** Il mio profilo WWWStore + URL operativo del sito personale. */
    suspend fun ilMioAccount(conn: Connessione): Account {
        // A GET through chiama, so an expired session is renewed and retried before this parses.
        val json = JSONObject(chiama(conn, "${radice(conn.baseUrl)}/me/account"))
        return json.toAccount()
    }

    /** Aggiorna il profilo utente WWWStore e restituisce il nuovo account. */
    suspend fun aggiornaAccount(
        conn: Connessione,
        firstName: String? = null,
        lastName: String? = null,
        email: String? = null,
        nuovaPassword: String? = null
    ): Account {
        // Only arguments that are not null go into the body; a call with every argument null sends
        // the empty object "{}".
        val body = JSONObject().apply {
            firstName?.let { put("first_name", it) }
            lastName?.let { put("last_name", it) }
            email?.let { put("email", it) }
            nuovaPassword?.let { put("new_password", it) }
        }
        val json = JSONObject(chiamaConMetodo(conn, "${radice(conn.baseUrl)}/me/account", "PUT", body))
        return json.toAccount()
    }

    /**
     * Shared by the read and the update, so both produce the same Account; creator defaults to
     * false and siteUrl is null when absent or blank.
     */
    private fun JSONObject.toAccount(): Account = Account(
        wpUserId    = optInt("wp_user_id"),
        email       = optString("email"),
        firstName   = optString("first_name"),
        lastName    = optString("last_name"),
        displayName = optString("display_name"),
        creator     = optBoolean("creator", false),
        siteUrl     = optStringOrNull("site_url")
    )

    /** Diritti dell'utente sui prodotti (ServicePay attivo/assente). */
    suspend fun mieiDiritti(conn: Connessione): Entitlements {
        val json = JSONObject(chiama(conn, "${radice(conn.baseUrl)}/me/entitlements"))
        // A missing servicepay flag counts as not active.
        return Entitlements(servicepay = json.optBoolean("servicepay", false))
    }

    /**
     * Diventa creator: il backend restituisce nuove credenziali, che vengono
     * salvate come sessione attiva.
     */
    suspend fun diventaCreator(conn: Connessione): CreatorCredentials {
        // An empty object still makes rawRequest send a JSON body with Content-Type set.
        val body = JSONObject()
        val json = JSONObject(chiamaConMetodo(conn, "${radice(conn.baseUrl)}/me/creator", "POST", body))
        // siteUrl is returned to the caller but is not stored in the session.
        val creds = CreatorCredentials(
            wpUserId = json.optInt("wp_user_id"),
            wpToken = json.optString("wp_token"),
            wpUserCode = json.optString("wp_user_code"),
            wpRenewalKey = json.optString("wp_renewal_key"),
            siteUrl = json.optStringOrNull("site_url")
        )
        // Only the four credential fields change; baseUrl, email and displayName carry over. The
        // conn passed in is not modified, so later calls need the saved copy.
        val aggiornata = conn.copy(
            wpUserId       = creds.wpUserId,
            wpToken        = creds.wpToken,
            wpUserCode     = creds.wpUserCode,
            wpRenewalKey   = creds.wpRenewalKey
        )
        sessionStore.salva(aggiornata)
        return creds
    }

    /** Crea l'ordine WooCommerce e ritorna il client_secret Stripe PaymentSheet. */
    suspend fun checkout(conn: Connessione, productId: Int, quantity: Int = 1, variationId: Int? = null): CheckoutResult {
        // quantity defaults to 1; variation_id is sent only when a variation was chosen.
        val body = JSONObject().put("product_id", productId).put("quantity", quantity)
        if (variationId != null) body.put("variation_id", variationId)
        val json = JSONObject(chiamaConMetodo(conn, "${radice(conn.baseUrl)}/me/checkout", "POST", body))
        // Missing fields become 0 or empty strings; clientSecret and publishableKey are handed
        // back as received.
        return CheckoutResult(
            wpOrderId       = json.optInt("wp_order_id"),
            amount          = json.optString("amount"),
            currency        = json.optString("currency"),
            paymentIntentId = json.optString("payment_intent_id"),
            clientSecret    = json.optString("client_secret"),
            publishableKey  = json.optString("publishable_key")
        )
    }

    /** Licenze dell'utente. */
    suspend fun mieLicenze(conn: Connessione): List<License> {
        // Licences are wrapped in "items" like the catalogue; active defaults to true, and
        // productName and domain are null when absent or blank.
        val arr = JSONObject(chiama(conn, "${radice(conn.baseUrl)}/me/licenses"))
            .optJSONArray("items") ?: JSONArray()
        return (0 until arr.length()).map {
            val li = arr.getJSONObject(it)
            License(
                id          = li.optInt("id"),
                licenseKey  = li.optString("license_key"),
                productId   = li.optInt("product_id"),
                productName = li.optStringOrNull("product_name"),
                domain      = li.optStringOrNull("domain"),
                licType     = li.optString("license_type"),
                active      = li.optBoolean("active", true),
                expiryDate  = li.optString("expiry_date"),
                created     = li.optString("created")
            )
        }
    }

    // --- ServicePay (collegamenti di pagamento) ---
    // Le richieste di scrittura richiedono un nonce, ottenuto da /wp-nonce.

    private suspend fun nonceServicePay(conn: Connessione): String {
        // Fetched through chiama, so this GET can itself trigger a renewal; both ServicePay writes
        // ask for a fresh nonce first.
        val json = JSONObject(chiama(conn, "${radice(conn.baseUrl)}/wp-nonce"))
        return json.optString("nonce")
    }

    /**
     * Same trimming rule as radice, under the servicepay/v1 namespace.
     */
    private fun radiceServicePay(base: String) = base.trimEnd('/') + "/wp-json/servicepay/v1"

    /** Crea un collegamento di pagamento. */
    suspend fun creaLinkPagamento(
        conn: Connessione, productName: String, amount: Double, currency: String = "",
        coupon: String? = null, customerEmail: String? = null,
        successUrl: String? = null, cancelUrl: String? = null
    ): PaymentLink {
        // The nonce is requested before the body is built, so creating a link costs two HTTP
        // calls.
        val nonce = nonceServicePay(conn)
        // methods is always the single entry "card"; currency is sent as given, including the
        // default empty string.
        val body = JSONObject()
            .put("product_name", productName)
            .put("currency", currency)
            .put("amount", amount)
            .put("methods", JSONArray().put("card"))
        coupon?.let { body.put("coupon", it) }
        customerEmail?.let { body.put("customer_email", it) }
        successUrl?.let { body.put("success_url", it) }
        cancelUrl?.let { body.put("cancel_url", it) }
        // Goes straight to grezza with the nonce, so a 401 here reaches the caller as Api.Scaduta
        // without a renewal attempt.
        val json = JSONObject(
            grezza(conn.baseUrl, "${radiceServicePay(conn.baseUrl)}/links", "POST", body, conn, nonce = nonce)
        )
        // The created link is expected under "link"; if it is absent, !! throws
        // NullPointerException.
        return json.optJSONObject("link")!!.toPaymentLink()
    }

    /** Elenco collegamenti di pagamento creati. */
    suspend fun elencoLinkPagamento(conn: Connessione): List<PaymentLink> {
        // Same direct grezza path as the writes, so there is no renewal on 401; a missing "links"
        // array gives an empty list.
        val arr = JSONObject(chiamaServicePay(conn, "/links")).optJSONArray("links") ?: JSONArray()
        return (0 until arr.length()).map { arr.getJSONObject(it).toPaymentLink() }
    }

    /** Pagamenti ricevuti su un collegamento (con stato). */
    suspend fun pagamentiDiLink(conn: Connessione, linkId: String): List<PaymentEvent> {
        // linkId is placed into the path as given, and refresh=1 is always sent with this request.
        val arr = JSONObject(chiamaServicePay(conn, "/links/$linkId/payments?refresh=1"))
            .optJSONArray("payments") ?: JSONArray()
        return (0 until arr.length()).map {
            val p = arr.getJSONObject(it)
            PaymentEvent(
                id = p.optString("id"),
                status = p.optString("status"),
                amount = p.optString("amount"),
                date = p.optString("date")
            )
        }
    }

    /** Elenco coupon creati. */
    suspend fun elencoCoupon(conn: Connessione): List<Coupon> {
        val arr = JSONObject(chiamaServicePay(conn, "/coupons")).optJSONArray("coupons") ?: JSONArray()
        return (0 until arr.length()).map {
            val c = arr.getJSONObject(it)
            // percentOff is null both when the key is absent and when it is JSON null, since
            // optDouble alone would return NaN.
            Coupon(
                id = c.optString("id"), name = c.optString("name"),
                percentOff = if (c.has("percent_off") && !c.isNull("percent_off")) c.optDouble("percent_off") else null,
                amountOff = c.optStringOrNull("amount_off"), active = c.optBoolean("active", true)
            )
        }
    }

    /** Crea un coupon (percentuale oppure importo fisso). */
    suspend fun creaCoupon(conn: Connessione, name: String, percentOff: Double?, amountOff: String?): Coupon {
        // Either of percentOff and amountOff, both, or neither may be sent; only the non-null ones
        // go into the body.
        val nonce = nonceServicePay(conn)
        val body = JSONObject().put("name", name)
        percentOff?.let { body.put("percent_off", it) }
        amountOff?.let { body.put("amount_off", it) }
        val c = JSONObject(
            grezza(conn.baseUrl, "${radiceServicePay(conn.baseUrl)}/coupons", "POST", body, conn, nonce = nonce)
        )
        // The reply is the coupon object itself, not wrapped, and is parsed with the same rules as
        // elencoCoupon.
        return Coupon(
            id = c.optString("id"), name = c.optString("name"),
            percentOff = if (c.has("percent_off") && !c.isNull("percent_off")) c.optDouble("percent_off") else null,
            amountOff = c.optStringOrNull("amount_off"), active = c.optBoolean("active", true)
        )
    }

    /**
     * Always a GET with the stored credentials but no nonce; it bypasses chiamaConMetodo, so
     * expired credentials are not renewed here.
     */
    private suspend fun chiamaServicePay(conn: Connessione, path: String): String =
        grezza(conn.baseUrl, "${radiceServicePay(conn.baseUrl)}$path", "GET", null, conn)

    /** Mappa l'oggetto link SP (struttura { overview, financials:{amount:{…}} }) nel modello. */
    private fun JSONObject.toPaymentLink(): PaymentLink {
        // A missing overview or financials.amount falls back to an empty object, so those fields
        // become empty strings instead of throwing.
        val overview = optJSONObject("overview") ?: JSONObject()
        val amount = optJSONObject("financials")?.optJSONObject("amount") ?: JSONObject()
        return PaymentLink(
            id = optString("id"),
            productName = overview.optString("product_name"),
            status = overview.optString("status"),
            url = overview.optString("url"),
            createdAt = overview.optString("created_at"),
            amountFormatted = amount.optString("formatted"),
            currency = amount.optString("currency")
        )
    }

    /** Storico ordini WooCommerce. */
    suspend fun mieiOrdini(conn: Connessione): List<Order> {
        // This endpoint is parsed as a bare JSON array, not an object with "items"; an object
        // reply would make the JSONArray constructor throw.
        val arr = JSONArray(chiama(conn, "${radice(conn.baseUrl)}/me/orders"))
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val items = o.optJSONArray("items") ?: JSONArray()
            Order(
                id      = o.optInt("id"),
                date    = o.optString("date"),
                status  = o.optString("status"),
                total   = o.optString("total"),
                items   = (0 until items.length()).map { i ->
                    val riga = items.getJSONObject(i)
                    // quantity defaults to 0 when absent.
                    OrderItem(riga.optString("name"), riga.optInt("quantity"), riga.optString("price"))
                }
            )
        }
    }

    /** Indirizzi di fatturazione/spedizione salvati su WooCommerce. */
    suspend fun mieiIndirizzi(conn: Connessione): AddressBook {
        val json = JSONObject(chiama(conn, "${radice(conn.baseUrl)}/me/addresses"))
        // Local helper applied to both billing and shipping; a missing block yields an Address of
        // empty strings.
        fun leggi(o: JSONObject) = Address(
            firstName = o.optString("first_name"), lastName = o.optString("last_name"),
            company = o.optString("company"), address1 = o.optString("address_1"),
            address2 = o.optString("address_2"), city = o.optString("city"),
            postcode = o.optString("postcode"), country = o.optString("country"),
            phone = o.optString("phone"))
        return AddressBook(
            billing = leggi(json.optJSONObject("billing") ?: JSONObject()),
            shipping = leggi(json.optJSONObject("shipping") ?: JSONObject()))
    }

    /** Aggiorna l'indirizzo. type = "billing" | "shipping". */
    suspend fun aggiornaIndirizzo(conn: Connessione, tipo: String, a: Address) {
        // Every field is sent, even empty strings, and tipo is passed through as given.
        val body = JSONObject()
            .put("type", tipo).put("first_name", a.firstName).put("last_name", a.lastName)
            .put("company", a.company).put("address_1", a.address1).put("address_2", a.address2)
            .put("city", a.city).put("postcode", a.postcode).put("country", a.country)
            .put("phone", a.phone)
        // The response body is ignored; only a failure surfaces, as an exception.
        chiamaConMetodo(conn, "${radice(conn.baseUrl)}/me/addresses", "PUT", body)
    }

    /** Download disponibili, con scadenza opzionale. */
    suspend fun mieiDownload(conn: Connessione): List<DownloadItem> {
        // Also parsed as a bare array; expires is null when absent or blank.
        val arr = JSONArray(chiama(conn, "${radice(conn.baseUrl)}/me/downloads"))
        return (0 until arr.length()).map {
            val d = arr.getJSONObject(it)
            DownloadItem(productName = d.optString("product_name"),
                downloadName = d.optString("download_name"),
                downloadUrl = d.optString("download_url"), expires = d.optStringOrNull("expires"))
        }
    }

    // --- Trasporto con refresh dei token mobile ---
    // Ogni chiamata autenticata usa il token corrente. Se il backend segnala
    // la sessione scaduta, si prova a rinnovare le credenziali con la chiave di
    // rinnovo e si ritenta UNA volta; altrimenti si esce dalla sessione.
    private suspend fun chiama(conn: Connessione, url: String): String =
        chiamaConMetodo(conn, url, "GET", null)

    private suspend fun chiamaConMetodo(
        conn: Connessione, url: String, metodo: String, corpo: JSONObject?
    ): String {
        // Only Api.Scaduta is caught; PermessoNegato and other errors pass through unchanged.
        return try {
            grezza(conn.baseUrl, url, metodo, corpo, conn)
        } catch (e: Scaduta) {
            // Renewal is attempted only with a stored renewal key; a blank key goes straight to
            // logout.
            if (conn.wpRenewalKey.isNotBlank()) {
                // The retry runs once with the renewed connection; if it throws Api.Scaduta again,
                // that is not caught here and reaches the caller as is.
                rinnova(conn)?.let { fresca ->
                    return grezza(fresca.baseUrl, url, metodo, corpo, fresca)
                }
            }
            // Reached when renewal is impossible or rinnova returns null: the session is cleared
            // before SessioneScaduta is thrown, keeping the site's message when there is one.
            sessionStore.esci()
            throw SessioneScaduta(e.message ?: "Sessione scaduta")
        }
    }

    /** Chiede un nuovo user code al sito, provando le azioni in ordine.
     *  Ritorna la connessione aggiornata e salvata, o null. */
    private suspend fun rinnova(conn: Connessione): Connessione? {
        // Built from baseUrl with the same trailing-slash trimming as radice.
        val endpoint = conn.baseUrl.trimEnd('/') +
            "/wp-json/wp-gpt/v1/manage-credentials-rotation-refresh-token"
        // The actions are tried in this order; the second runs only when the first fails or
        // returns no value.
        for (azione in listOf("riprendi-credenziale", "chiedi-rotazione")) {
            // In caso di errore si prova l'azione successiva.
            val rep = runCatching {
                val body = JSONObject()
                    .put("action", azione)
                    .put("genere", "user_code")
                    .put("chiave", conn.wpRenewalKey)
                    .put("utente", conn.wpUserId)
                // rinnovo = true makes rawRequest turn a 401 or 403 into a plain RuntimeException,
                // which runCatching turns into null so the loop continues. The current token and
                // user code are still sent as headers.
                JSONObject(grezza(conn.baseUrl, endpoint, "POST", body, conn, rinnovo = true))
            }.getOrNull() ?: continue
            val nuovoUserCode = rep.optString("valore")
            // A reply without a user code counts as a failure for this action.
            if (nuovoUserCode.isBlank()) continue
            // If no new renewal key comes back, the old one is kept, so a later renewal can still
            // try.
            val nuovoRenewal = rep.optString("chiave").ifBlank { conn.wpRenewalKey }
            // wpToken is not replaced: the retry in chiamaConMetodo sends the old bearer token
            // with the new X-User-Code.
            val aggiornata = conn.copy(
                wpUserCode   = nuovoUserCode,
                wpRenewalKey = nuovoRenewal
            )
            sessionStore.salva(aggiornata)
            return aggiornata
        }
        // Both actions failed; chiamaConMetodo then logs out.
        return null
    }

    /**
     * Switches to Dispatchers.IO because rawRequest makes blocking HttpURLConnection calls.
     */
    private suspend fun grezza(
        baseUrl: String, url: String, metodo: String,
        corpo: JSONObject?, conn: Connessione?, rinnovo: Boolean = false, nonce: String? = null
    ): String = withContext(Dispatchers.IO) { rawRequest(url, corpo, rinnovo, conn, metodo, nonce) }

    /**
     * Internal so rawRequest can throw it on a 401; only chiamaConMetodo catches it, turning it
     * into a renewal or SessioneScaduta.
     */
    internal class Scaduta(messaggio: String) : RuntimeException(messaggio)
}

/**
 * Legge un testo dal JSON facendo si che un valore JSON nullo resti null, invece di diventare
 * la stringa letterale "null". Anche un testo vuoto o di soli spazi diventa null.
 */
internal fun JSONObject.optStringOrNull(chiave: String): String? =
    if (isNull(chiave)) null else optString(chiave).takeIf { it.isNotBlank() }
