// Replacement for the shop's WordPress site (wwwstore/v1, servicepay/v1 and the wp-gpt credential rotation), for the
// tests and the README's start: a JDK HTTP server on this machine's loopback, working on its own state in memory, with
// the catalogue of stubs/site/catalogo.json. Stripe (a billing service) is not rebuilt: an order stays unpaid unless
// a test's own call to [paga] marks it paid; that grants its licences, downloads and the ServicePay entitlement.
package eu.taldevo.stubs

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.util.UUID

class SitoNegozio(catalogo: File = File("stubs/site/catalogo.json")) : AutoCloseable {
    class Utente(val id: Int, var email: String, var nome: String, var cognome: String) {
        var password = ""
        var creator = false
        var siteUrl: String? = null
        var servicepay = false
        var token = ""
        var codice = ""
        var codiceScadeA = 0L
        var chiave = ""
        var nonce: String? = null
        val indirizzi = mutableMapOf("billing" to JSONObject(), "shipping" to JSONObject())
        val ordini = mutableListOf<JSONObject>()
        val licenze = mutableListOf<JSONObject>()
        val download = mutableListOf<JSONObject>()
        val links = mutableListOf<JSONObject>()
        val pagamenti = mutableMapOf<String, MutableList<JSONObject>>()
        val coupons = mutableListOf<JSONObject>()
    }

    private class Rifiuto(val stato: Int, messaggio: String, val extra: JSONObject = JSONObject()) : Exception(messaggio)

    private val prodotti = JSONArray(catalogo.readText())
    private val utenti = mutableListOf<Utente>()
    private var ultimoId = 1000

    /** Quanto vale un user code appena dato, in millisecondi; una prova lo accorcia. */
    @Volatile var durataCodice = 24L * 60 * 60 * 1000

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { x -> synchronized(this@SitoNegozio) { rispondi(x) } }
        start()
    }
    val indirizzo = "http://${server.address.hostString}:${server.address.port}"

    fun utente(email: String) = utenti.first { it.email == email }

    /** Segna pagato l'ordine, come farebbe il webhook di Stripe, e concede quel che l'ordine compra. */
    @Synchronized fun paga(ordine: Int) {
        val u = utenti.first { u -> u.ordini.any { it.getInt("id") == ordine } }
        val o = u.ordini.first { it.getInt("id") == ordine }.put("status", "completed")
        for (p in (0 until o.getJSONArray("prodotti").length()).mapNotNull { prodotto(o.getJSONArray("prodotti").getInt(it)) }) {
            val oggi = LocalDate.now()
            if (p.optString("slug") == "servicepay") u.servicepay = true
            if (p.has("license_type")) u.licenze += JSONObject().put("id", ++ultimoId).put("license_key", "LIC-" + nuovo().take(12))
                .put("product_id", p.getInt("id")).put("product_name", p.getString("name")).put("domain", JSONObject.NULL)
                .put("license_type", p.getString("license_type")).put("active", true)
                .put("expiry_date", oggi.plusYears(1).toString()).put("created", oggi.toString())
            if (p.optString("type") == "download") u.download += JSONObject().put("product_name", p.getString("name"))
                .put("download_name", p.getString("slug") + ".zip")
                .put("download_url", "$indirizzo/download/${p.getString("slug")}.zip?ordine=$ordine")
                .put("expires", oggi.plusYears(1).toString())
        }
    }

    /** Un pagamento arrivato su un collegamento ServicePay. */
    @Synchronized fun registraPagamento(linkId: String, importo: String, stato: String = "succeeded") {
        utenti.first { it.pagamenti.containsKey(linkId) }.pagamenti.getValue(linkId) += JSONObject()
            .put("id", "pay_" + nuovo().take(10)).put("status", stato).put("amount", importo).put("date", LocalDate.now().toString())
    }

    override fun close() = server.stop(0)

    private fun nuovo() = UUID.randomUUID().toString().replace("-", "")

    private fun prodotto(id: Int) = (0 until prodotti.length()).map { prodotti.getJSONObject(it) }.firstOrNull { it.getInt("id") == id }

    private fun nuoveCredenziali(u: Utente) {
        u.token = nuovo()
        u.chiave = nuovo()
        nuovoCodice(u)
    }

    private fun nuovoCodice(u: Utente) {
        u.codice = nuovo().take(16)
        u.codiceScadeA = System.currentTimeMillis() + durataCodice
    }

    private fun credenziali(u: Utente) = JSONObject().put("wp_user_id", u.id).put("wp_token", u.token)
        .put("wp_user_code", u.codice).put("wp_renewal_key", u.chiave)

    private fun account(u: Utente) = JSONObject().put("wp_user_id", u.id).put("email", u.email).put("first_name", u.nome)
        .put("last_name", u.cognome).put("display_name", "${u.nome} ${u.cognome}".trim()).put("creator", u.creator)
        .put("site_url", u.siteUrl ?: JSONObject.NULL)

    private fun rispondi(x: HttpExchange) {
        val (stato, risposta) = try {
            val testo = x.requestBody.readBytes().decodeToString()
            200 to instrada(x, x.requestMethod, x.requestURI.path, if (testo.isBlank()) JSONObject() else JSONObject(testo))
        } catch (e: Rifiuto) {
            e.stato to e.extra.put("messaggio", e.message)
        }
        val byte = risposta.toString().toByteArray()
        x.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        x.sendResponseHeaders(stato, byte.size.toLong())
        x.responseBody.use { it.write(byte) }
    }

    private fun instrada(x: HttpExchange, metodo: String, percorso: String, corpo: JSONObject): Any {
        if (metodo == "POST" && percorso == "/wp-json/wwwstore/v1/auth/google") return accedi(corpo.optString("id_token"))
        if (metodo == "POST" && percorso == "/wp-json/wp-gpt/v1/manage-credentials-rotation-refresh-token") return rinnova(corpo)
        val u = utenti.firstOrNull { it.token.isNotEmpty() && x.requestHeaders.getFirst("Authorization") == "Bearer ${it.token}" }
            ?: throw Rifiuto(401, "Token non valido.")
        if (x.requestHeaders.getFirst("X-User-Code") != u.codice || System.currentTimeMillis() >= u.codiceScadeA) {
            throw Rifiuto(401, "Credenziali scadute")
        }
        if (percorso.startsWith("/wp-json/servicepay/v1/")) {
            return servicePay(u, metodo, percorso.removePrefix("/wp-json/servicepay/v1"), corpo, x.requestHeaders.getFirst("X-WP-Nonce"))
        }
        // An unknown path gets a 404 with this site's own body. WordPress answers an unregistered
        // REST route with its own rest_no_route error.
        return when ("$metodo ${percorso.removePrefix("/wp-json/wwwstore/v1")}") {
            "GET /products" -> JSONObject().put("items", JSONArray((0 until prodotti.length()).map { prodotti.getJSONObject(it) }
                .filter { p -> x.requestURI.query?.removePrefix("type=")?.let { it == p.optString("type") } ?: true }))
            "GET /me/account" -> account(u)
            "PUT /me/account" -> {
                if (corpo.has("email") && corpo.getString("email").isBlank()) throw Rifiuto(400, "L'email non può essere vuota.")
                u.email = corpo.optString("email", u.email)
                u.nome = corpo.optString("first_name", u.nome)
                u.cognome = corpo.optString("last_name", u.cognome)
                u.password = corpo.optString("new_password", u.password)
                account(u)
            }
            "GET /me/entitlements" -> JSONObject().put("servicepay", u.servicepay)
            "POST /me/creator" -> {
                u.creator = true
                u.siteUrl = "$indirizzo/creator/${u.id}"
                nuoveCredenziali(u)
                credenziali(u).put("site_url", u.siteUrl)
            }
            "POST /me/checkout" -> checkout(u, corpo)
            "GET /me/licenses" -> JSONObject().put("items", JSONArray(u.licenze))
            "GET /me/orders" -> JSONArray(u.ordini)
            "GET /me/downloads" -> JSONArray(u.download)
            "GET /me/addresses" -> JSONObject().put("billing", u.indirizzi["billing"]).put("shipping", u.indirizzi["shipping"])
            "PUT /me/addresses" -> {
                val tipo = corpo.optString("type")
                if (tipo !in u.indirizzi) throw Rifiuto(400, "Tipo di indirizzo sconosciuto.")
                u.indirizzi[tipo] = JSONObject(corpo.toString()).apply { remove("type") }
                JSONObject().put("ok", true)
            }
            "GET /wp-nonce" -> JSONObject().put("nonce", nuovo().take(10).also { u.nonce = it })
            else -> throw Rifiuto(404, "Percorso sconosciuto: $metodo $percorso")
        }
    }

    private fun accedi(idToken: String): JSONObject {
        val dati = runCatching {
            // The signature is never checked. Any token whose middle segment decodes to JSON with
            // an '@' in "email" is accepted, whereas a Google ID token is only trusted after its
            // signature and audience are verified.
            JSONObject(String(Base64.decode(idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        }.getOrNull()?.takeIf { it.optString("email").contains('@') } ?: throw Rifiuto(401, "Token Google non valido.")
        val email = dati.getString("email")
        val u = utenti.firstOrNull { it.email == email } ?: dati.optString("name").split(' ', limit = 2)
            .let { Utente(++ultimoId, email, it[0], it.getOrElse(1) { "" }) }.also { utenti += it }
        nuoveCredenziali(u)
        return credenziali(u).put("email", u.email).put("display_name", "${u.nome} ${u.cognome}".trim())
    }

    private fun rinnova(corpo: JSONObject): JSONObject {
        val u = utenti.firstOrNull { it.id == corpo.optInt("utente") && it.chiave == corpo.optString("chiave") }
        if (u == null || corpo.optString("genere") != "user_code") throw Rifiuto(401, "Chiave di rinnovo non valida.")
        when (corpo.optString("action")) {
            "riprendi-credenziale" -> if (System.currentTimeMillis() >= u.codiceScadeA) throw Rifiuto(410, "Il codice è scaduto.")
            "chiedi-rotazione" -> {
                nuovoCodice(u)
                u.chiave = nuovo()
            }
            else -> throw Rifiuto(400, "Azione sconosciuta.")
        }
        return JSONObject().put("valore", u.codice).put("chiave", u.chiave)
    }

    private fun checkout(u: Utente, corpo: JSONObject): JSONObject {
        val p = prodotto(corpo.optInt("product_id")) ?: throw Rifiuto(404, "Prodotto inesistente.")
        val variazioni = p.optJSONArray("variations") ?: JSONArray()
        val v = if (corpo.has("variation_id")) {
            (0 until variazioni.length()).map { variazioni.getJSONObject(it) }.firstOrNull { it.getInt("id") == corpo.getInt("variation_id") }
                ?: throw Rifiuto(404, "Variante inesistente.")
        } else {
            p
        }
        if (!v.optBoolean("in_stock", true)) throw Rifiuto(409, "${p.getString("name")} è esaurito.")
        val quantita = corpo.optInt("quantity", 1)
        val prezzo = v.optString("price").toDoubleOrNull() ?: 0.0
        val totale = "%.2f".format(java.util.Locale.ROOT, prezzo * quantita)
        val id = ++ultimoId
        u.ordini += JSONObject().put("id", id).put("date", LocalDate.now().toString()).put("status", "pending").put("total", totale)
            .put("items", JSONArray().put(JSONObject().put("name", p.getString("name")).put("quantity", quantita).put("price", v.optString("price"))))
            .put("prodotti", JSONArray().put(p.getInt("id")))
        // The payment intent id, client secret and publishable key are made up here, and Stripe
        // never issued them. The Stripe SDK cannot confirm such a payment, and orders stay pending
        // until paga runs.
        val intento = "pi_" + nuovo().take(24)
        return JSONObject().put("wp_order_id", id).put("amount", totale).put("currency", "EUR").put("payment_intent_id", intento)
            .put("client_secret", "${intento}_secret_${nuovo().take(16)}").put("publishable_key", "pk_test_sostituto")
    }

    private fun servicePay(u: Utente, metodo: String, percorso: String, corpo: JSONObject, nonce: String?): JSONObject {
        if (!u.servicepay) {
            throw Rifiuto(403, "ServicePay non è attivo per questo account.", JSONObject().put("codice", "servicepay_assente").put("livello_richiesto", 1))
        }
        if (metodo == "POST" && (nonce == null || nonce != u.nonce)) throw Rifiuto(403, "Nonce non valido.", JSONObject().put("codice", "nonce"))
        return when ("$metodo $percorso") {
            "GET /links" -> JSONObject().put("links", JSONArray(u.links))
            "POST /links" -> {
                val cifra = corpo.optDouble("amount")
                if (corpo.optString("product_name").isBlank() || !(cifra > 0)) throw Rifiuto(400, "Prodotto e importo sono obbligatori.")
                val valuta = corpo.optString("currency").ifBlank { "EUR" }.uppercase()
                val id = "plink_" + nuovo().take(12)
                val link = JSONObject().put("id", id).put("overview", JSONObject().put("product_name", corpo.getString("product_name"))
                    .put("status", "active").put("url", "$indirizzo/paga/$id").put("created_at", LocalDate.now().toString()))
                    .put("financials", JSONObject().put("amount", JSONObject().put("currency", valuta)
                        .put("formatted", "%.2f".format(java.util.Locale.ROOT, cifra))))
                u.links += link
                u.pagamenti[id] = mutableListOf()
                JSONObject().put("link", link)
            }
            "GET /coupons" -> JSONObject().put("coupons", JSONArray(u.coupons))
            "POST /coupons" -> {
                if (corpo.optString("name").isBlank() || corpo.has("percent_off") == corpo.has("amount_off")) {
                    throw Rifiuto(400, "Serve un nome e uno sconto, in percentuale oppure fisso.")
                }
                JSONObject().put("id", "cpn_" + nuovo().take(10)).put("name", corpo.getString("name"))
                    .put("percent_off", corpo.opt("percent_off") ?: JSONObject.NULL).put("amount_off", corpo.opt("amount_off") ?: JSONObject.NULL)
                    .put("active", true).also { u.coupons += it }
            }
            else -> {
                val id = percorso.removePrefix("/links/").removeSuffix("/payments")
                if (metodo != "GET" || !percorso.endsWith("/payments")) throw Rifiuto(404, "Percorso sconosciuto: $metodo $percorso")
                JSONObject().put("payments", JSONArray(u.pagamenti[id] ?: throw Rifiuto(404, "Collegamento inesistente.")))
            }
        }
    }
}
