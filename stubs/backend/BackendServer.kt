// Stands in for the app's backend: config host, API server, upload host and CDN in one in-memory HTTP server;
// HTTPS reaches it through a CONNECT tunnel that ends TLS under a certificate made for the run; the config host answers over HTTPS only.
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLConnection
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

const val APP_PACKAGE = "tech.telbebex.livechat.app"

class BackendServer(
    port: Int = 0,
    val configs: MutableMap<String, UrlConfig> = mutableMapOf(APP_PACKAGE to UrlConfig("http://api.livechat.example/", "http://h5.livechat.example/")),
    gifts: List<Gift> = listOf(Gift("1", "玫瑰", 1), Gift("2", "爱心", 10), Gift("3", "跑车", 100)),
) {
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var pool: ExecutorService? = null
    private val tunnel = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))
    val port get() = http.address.port

    val gifts = gifts.toMutableList()
    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, String>()
    val calls = mutableListOf<Call>()
    val messages = mutableListOf<Message>()
    val giftRecords = mutableListOf<GiftRecord>()
    val files = LinkedHashMap<String, ByteArray>()
    val uploadTokens = mutableSetOf<String>()
    val appConfig = AppConfig()
    var startCoins = 100
    var startPaper = 10
    var pricePerMinute = 10
    var beautify = 1
    var verifyInterval = 30L
    var uploadHost = "http://upload.livechat.example"
    var cdnHost = "http://cdn.livechat.example"
    var clock: () -> Long = System::currentTimeMillis

    fun start() = apply {
        pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/", ::handle)
        http.start()
        pool!!.execute { while (!tunnel.isClosed) runCatching { tunnel.accept() }.onSuccess { s -> pool?.execute { relay(s) } } }
    }

    private fun relay(s: Socket) = runCatching {
        s.use {
            var tail = 0
            while (tail != 0x0d0a0d0a) tail = (tail shl 8) or s.getInputStream().read().also { if (it < 0) return@runCatching }
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            val tls = (tlsContext.socketFactory.createSocket(s, "127.0.0.1", s.port, true) as SSLSocket).apply { useClientMode = false }
            Socket("127.0.0.1", port).use { h ->
                pool?.execute { runCatching { tls.getInputStream().copyTo(h.getOutputStream()) }; runCatching { h.shutdownOutput() } }
                h.getInputStream().copyTo(tls.getOutputStream())
            }
        }
    }

    fun stop() {
        http.stop(0)
        tunnel.close()
        pool?.shutdownNow()
        if (System.getProperty("http.proxyPort") == "$port") listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts").forEach(System::clearProperty)
    }

    fun useAsProxy() = apply {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", "$port")
        System.setProperty("http.nonProxyHosts", "")
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "${tunnel.localPort}")
        System.setProperty("javax.net.ssl.trustStore", keyStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
    }

    @Synchronized fun addUser(nickname: String = "用户${users.size + 1}", coins: Int = startCoins, paper: Int = startPaper, wxCode: String? = null): User {
        val n = users.size + 1
        return User("u$n", n, nickname, null, coins, paper).also { it.wxCode = wxCode; users[it.id] = it }
    }

    @Synchronized fun tokenFor(userId: String): String = randomToken().also { sessions[it] = userId }
    @Synchronized fun user(id: String) = users[id]
    @Synchronized fun coins(userId: String) = users[userId]?.buyCoin
    @Synchronized fun paper(userId: String) = users[userId]?.paper
    @Synchronized fun call(id: String) = calls.find { it.id == id }
    fun url(key: String) = "$cdnHost/$key"

    private fun randomToken() = UUID.randomUUID().toString().replace("-", "")
    private fun sha1(b: ByteArray) = MessageDigest.getInstance("SHA-1").digest(b).joinToString("") { "%02x".format(it) }

    private inner class Req(val b: JsonObject, val ex: HttpExchange, val host: String) {
        fun s(k: String) = b.get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
        fun i(k: String, d: Int = 0) = b.get(k)?.takeUnless { it.isJsonNull }?.asInt ?: d
        fun date(k: String): Date = b.get(k).let { runCatching { gson.fromJson(it, Date::class.java) }.getOrNull() ?: Date(it.asLong) }
        val me: User get() = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .filter { it.startsWith("blm_token=") }.firstNotNullOfOrNull { sessions[it.substringAfter('=')]?.let(users::get) } ?: fail("未登录", 401)
        fun call() = calls.find { it.id == s("callId") } ?: fail("通话不存在", 404)
        fun user(k: String) = users[s(k)] ?: fail("用户不存在", 404)
    }

    private fun bill(c: Call, minutes: Long): Boolean {
        val u = users.getValue(c.callerId)
        val due = ((minutes - c.minutesCharged).coerceAtLeast(0) * pricePerMinute).toInt()
        val paid = minOf(due, u.buyCoin)
        u.buyCoin -= paid; c.coinsSpent += paid; c.minutesCharged = maxOf(c.minutesCharged, minutes)
        if (paid < due) c.active = false
        return paid == due
    }

    private val routes: Map<String, (Req) -> Any?> = mapOf(
        "app/config" to { r ->
            gson.toJsonTree(appConfig).asJsonObject.apply {
                if (appConfig.homeUrl == null) addProperty("homeUrl", (configs.values.firstOrNull { r.host.isNotEmpty() && it.baseUrl.contains("//${r.host}") }
                    ?: configs.values.firstOrNull())?.let { it.h5Url + "index.html" } ?: "")
            }
        },
        "user/wxSignIn" to { r ->
            val code = r.s("code").ifBlank { fail("code不能为空") }
            val u = users.values.find { it.wxCode == code } ?: addUser("微信用户${users.size + 1}", wxCode = code)
            r.ex.responseHeaders.add("Set-Cookie", "blm_token=${tokenFor(u.id)}; Path=/; HttpOnly")
            mapOf("openid" to "o" + sha1(code.toByteArray()).take(27), "nickname" to u.nickname, "headimgurl" to (u.avatar ?: ""), "sex" to u.sex)
        },
        "user/get" to { r -> r.me },
        "user/getBase" to { r -> r.user("userId") },
        "call/create" to { r ->
            val me = r.me
            val liver = r.user("userId").takeIf { it !== me } ?: fail("不能呼叫自己")
            if (me.buyCoin < pricePerMinute) fail("余额不足", 402)
            val id = "c${calls.size + 1}"
            Call(id, r.i("callType"), me.id, me.uid, liver.id, liver.uid, "ch_$id", randomToken(), beautify, verifyInterval, pricePerMinute, clock()).also { calls += it }
        },
        "call/keepAlive" to { r ->
            val c = r.call()
            if (!c.active) fail("通话已结束", 410)
            if (!bill(c, (clock() - c.createdAt) / 60000)) fail("余额不足", 402)
            null
        },
        "call/recordTime" to { r ->
            val c = r.call()
            val (s, e) = r.date("startTime") to r.date("endTime")
            c.startTime = s; c.endTime = e; c.durationSeconds = maxOf(0, (e.time - s.time) / 1000)
            if (c.active) bill(c, c.durationSeconds!! / 60)
            c.active = false
            null
        },
        "call/checkVideo" to { r -> r.call().images += r.s("imageUrl").ifBlank { fail("imageUrl不能为空") }; null },
        "call/checkVoice" to { r -> r.call().voices += r.s("src").ifBlank { fail("src不能为空") }; null },
        "call/uploadToken" to { r -> r.me; mapOf("token" to ("ak:${randomToken()}:" + Base64.getUrlEncoder().encodeToString("""{"scope":"verify","deadline":${clock() / 1000 + 3600}}""".toByteArray())).also { uploadTokens += it }, "upHost" to uploadHost, "domain" to cdnHost) },
        "gift/list" to { _ -> gifts },
        "gift/send" to { r ->
            val me = r.me
            val to = r.user("toUserId")
            val g = gifts.find { it.id == r.b.getAsJsonObject("gift")?.get("id")?.asString } ?: fail("礼物不存在", 404)
            val n = r.i("count", 1).also { if (it < 1) fail("数量错误") }
            if (me.buyCoin < g.price * n) fail("余额不足", 402)
            me.buyCoin -= g.price * n; to.income += g.price * n
            giftRecords += GiftRecord(me.id, to.id, g, n, Date(clock()))
            mapOf("toUserId" to to.id, "gift" to g, "count" to n)
        },
        "chat/send" to { r ->
            val me = r.me
            val to = r.user("toUserId")
            val text = r.s("content").ifBlank { fail("内容不能为空") }
            val by = when { me.paper > 0 -> { me.paper--; "paper" }; me.buyCoin > 0 -> { me.buyCoin--; "coin" }; else -> fail("余额不足", 402) }
            messages += Message(messages.size + 1, r.s("callId"), me.id, to.id, text, Date(clock()), by)
            null
        },
    )

    private fun handle(ex: HttpExchange) = try {
        val path = ex.requestURI.path ?: "/"
        val body = ex.requestBody.readAllBytes()
        val host = (ex.requestHeaders.getFirst("Host") ?: ex.requestURI.host ?: "").substringBefore(':')
        val route = routes[path.removePrefix("/")]
        synchronized(this) {
            when {
                ex.requestMethod == "GET" -> get(ex, path)
                ex.requestMethod == "POST" && path == "/" -> upload(ex, body)
                ex.requestMethod == "POST" && route != null -> json(ex, 200, try {
                    val b = String(body).ifBlank { "{}" }.let(JsonParser::parseString).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
                    mapOf("code" to 0, "data" to route(Req(b, ex, host)), "protocol" to 0)
                } catch (e: ApiError) {
                    mapOf("code" to e.code, "message" to e.message, "protocol" to 0)
                } catch (e: Exception) {
                    mapOf("code" to -1, "message" to "参数错误: $e", "protocol" to 0)
                })
                else -> send(ex, 404, "text/plain", "Not Found".toByteArray())
            }
        }
    } catch (e: Exception) {
        runCatching { send(ex, 500, "text/plain", e.toString().toByteArray()) }
    } finally {
        ex.close()
    }

    private fun get(ex: HttpExchange, path: String) {
        val name = Regex("/url/(.+)\\.json").matchEntire(path)?.groupValues?.get(1)
        val cfg = name?.let { n -> configs[n] ?: configs.entries.filter { n.startsWith(it.key + ".") }.maxByOrNull { it.key.length }?.value }
        val file = files[path.trimStart('/')]
        when {
            cfg != null && ex.requestURI.scheme != "http" -> json(ex, 200, cfg)
            file != null -> send(ex, 200, URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream", file)
            else -> send(ex, 404, "text/plain", "Not Found".toByteArray())
        }
    }

    private fun upload(ex: HttpExchange, body: ByteArray) {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.substringBefore(';')?.trim()?.trim('"')
        if (boundary.isNullOrEmpty()) return json(ex, 400, mapOf("error" to "multipart/form-data expected"))
        val parts = String(body, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { p ->
            val i = p.indexOf("\r\n\r\n")
            if (i < 0) null else Regex("[; ]name=\"([^\"]*)\"").find(p.substring(0, i))?.groupValues?.get(1)?.to(p.substring(i + 4).removeSuffix("\r\n"))
        }.toMap()
        val data = parts["file"]?.toByteArray(Charsets.ISO_8859_1)
        when {
            parts["token"] !in uploadTokens -> json(ex, 401, mapOf("error" to "bad token"))
            data == null -> json(ex, 400, mapOf("error" to "file is empty"))
            else -> {
                val hash = sha1(data)
                val key = parts["key"]?.let { String(it.toByteArray(Charsets.ISO_8859_1)) }?.ifEmpty { null } ?: hash
                files[key] = data
                json(ex, 200, mapOf("key" to key, "hash" to hash))
            }
        }
    }

    private fun json(ex: HttpExchange, status: Int, v: Any?) = send(ex, status, "application/json; charset=utf-8", gson.toJson(v).toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, data: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) ex.responseBody.write(data)
    }
}

fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 0).start()
    server.addUser("主播", coins = 0, paper = 0)
    println(server.port)
    Thread.currentThread().join()
}

private const val PASS = "backend"
private const val CONFIG_HOST = "config-host.example"

private val keyStore: File by lazy {
    File.createTempFile("backend", ".p12").apply {
        delete()
        deleteOnExit()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        check(ProcessBuilder(keytool, "-genkeypair", "-keystore", path, "-storepass", PASS, "-alias", "backend", "-keyalg", "RSA",
            "-dname", "CN=$CONFIG_HOST", "-ext", "SAN=dns:$CONFIG_HOST", "-validity", "2").start().waitFor() == 0)
    }
}

private val tlsContext: SSLContext by lazy {
    val ks = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASS.toCharArray()) } }
    SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance("SunX509").apply { init(ks, PASS.toCharArray()) }.keyManagers, null, null) }
}
