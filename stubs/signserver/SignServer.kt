// Stand-in for the sign server (http://server.example:18951/Allow/), which is not here: the JDK's
// HttpServer on 127.0.0.1:18951 (stubs/hosts maps server.example there) taking MemberPush.aspx
// signs. A sign with a token and numeric longitude and latitude gets status "100"; any other gets
// another status and a message. Tests start it with SignServer.start() and stop it with stop().
package signserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONObject

class SignServer private constructor(private val http: HttpServer) {
    /** A sign as it was taken: the NJSYXX header and the JSON body. */
    data class Sign(val token: String?, val body: JSONObject)

    val signs = LinkedBlockingQueue<Sign>()

    fun stop() = http.stop(0)

    private fun memberPush(exchange: HttpExchange) {
        val token = exchange.requestHeaders.getFirst("NJSYXX")
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().decodeToString()) }.getOrNull()
        val answer = when {
            exchange.requestMethod != "POST" || body == null -> JSONObject().put("status", "400").put("msg", "bad request")
            token.isNullOrEmpty() -> JSONObject().put("status", "401").put("msg", "no token")
            listOf("longitude", "latitude").any { body.optString(it).toDoubleOrNull() == null } ->
                JSONObject().put("status", "102").put("msg", "no position")
            else -> JSONObject().put("status", "100")
        }
        if (body != null) signs.add(Sign(token, body))
        println("sign server: $body -> $answer")
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun start(port: Int = 18951): SignServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = SignServer(http)
            http.createContext("/Allow/MemberPush.aspx", server::memberPush)
            http.start()
            return server
        }
    }
}
