// A stand-in for the maker's web shop, which is a billing service that can't be had here; tests only.
// It answers every purchase request 402 «not paid», unless a test marks it paid: then it answers 200
// with a licence whose signature can never verify, as it holds no private key.
package store.tastyplay.wardrobedesk

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

class ShopStandIn : AutoCloseable {
    @Volatile var paid = false
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/apps-pay"

    init {
        server.createContext("/apps-pay") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val licence = "${request.getString("product")} paid ${request.getInt("price")} RUB"
            // Only a digest: without the private key no real signature can be made.
            val signature = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(licence.toByteArray()))
            val body = if (paid) JSONObject().put("licence", licence).put("signature", signature).toString() else "Оплата не получена"
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(if (paid) 200 else 402, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
