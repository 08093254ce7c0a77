/*
 * Stand-in for the two servers the app calls, https://www.service.example (sign-in, push) and
 * https://www.storefront.example (billing catalog and verification), which don't exist here.
 * One HTTPS server on 127.0.0.1:443 (the JDK's com.sun.net.httpserver) with only the endpoints
 * the app calls. stubs/hosts points both names at it and stubs/backend.p12 is its certificate,
 * trusted by the JVM (see pom.xml's surefire argLine). Checking a purchase with Google Play is
 * a billing service and is not rebuilt: a purchase is unpaid unless a test marks its token paid.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubBackend {
    private class User(val id: String, val email: String, val password: String)

    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, User>()
    private val paidTokens = ConcurrentHashMap.newKeySet<String>()
    private val calls = ConcurrentHashMap<String, Int>()

    /** Push tokens registered by each user's id. */
    val pushTokens = ConcurrentHashMap<String, String>()

    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val password = "old6stub".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/backend.p12").inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    /** A test's own call: Play has sold the purchase behind this token. */
    fun markPaid(purchaseToken: String) {
        paidTokens += purchaseToken
    }

    fun callCount(path: String): Int = calls[path] ?: 0

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        calls.merge(path, 1, Int::plus)
        val body = exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }
        val (status, answer) = runCatching { route(exchange, path, JSONObject(body)) }
            .getOrElse { 400 to error(it.message ?: "bad request") }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, path: String, body: JSONObject): Pair<Int, JSONObject> {
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { sessions[it] }
        return when (path) {
            "/api/mobile-auth/sign-up" -> signUp(body.optString("email").trim().lowercase(), body.optString("password"))
            "/api/mobile-auth/sign-in" -> signIn(body.optString("identifier").trim().lowercase(), body.optString("password"))
            "/api/billing/catalog" -> catalog(query(exchange)["storeId"].orEmpty())
            else -> when {
                user == null -> 401 to error("Not signed in.")
                path == "/api/mobile-push/register" -> {
                    pushTokens[user.id] = body.getString("token")
                    200 to JSONObject().put("ok", true)
                }
                path in VERIFY_PATHS -> verify(user, body)
                else -> 404 to error("No such endpoint: $path")
            }
        }
    }

    private fun signUp(email: String, password: String): Pair<Int, JSONObject> = when {
        !email.contains('@') -> 200 to error("A valid email is required.")
        password.length < 8 -> 200 to error("The password needs at least 8 characters.")
        users.putIfAbsent(email, User(UUID.randomUUID().toString(), email, password)) != null ->
            200 to error("This email is already registered.")
        else -> 200 to session(users.getValue(email))
    }

    private fun signIn(identifier: String, password: String): Pair<Int, JSONObject> {
        val user = users[identifier]?.takeIf { it.password == password }
            ?: return 200 to error("Wrong email or password.")
        return 200 to session(user)
    }

    private fun session(user: User): JSONObject {
        val token = "sess_" + UUID.randomUUID().toString().replace("-", "")
        sessions[token] = user
        return JSONObject()
            .put("sessionToken", token)
            .put("sessionId", "sid_" + token.takeLast(12))
            .put("user", JSONObject().put("id", user.id).put("email", user.email))
    }

    private fun catalog(storeId: String): Pair<Int, JSONObject> {
        val stores = JSONObject(File("stubs/catalog.json").readText()).getJSONObject("stores")
        val items = stores.optJSONArray(storeId) ?: return 404 to error("Unknown store: $storeId")
        return 200 to JSONObject().put("items", JSONArray(items.toString()))
    }

    private fun verify(user: User, body: JSONObject): Pair<Int, JSONObject> {
        val token = body.optString("purchaseToken")
        if (token !in paidTokens) return 402 to error("Google Play reports no payment for this purchase.")
        return 200 to JSONObject()
            .put("verified", true)
            .put("userId", user.id)
            .put("storeId", body.optString("storeId"))
            .put("productId", body.optString("productId"))
            .put("purchaseToken", token)
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun error(message: String) = JSONObject().put("error", message)

    private val VERIFY_PATHS = setOf(
        "/api/billing/mobile/google/verify",
        "/api/billing/mobile/google/theme/verify",
        "/api/billing/mobile/google/feature/verify"
    )
}
