// Stand-in for the config server behind QuickJSAPI, which can't be had: answers
// GET /wefeed-mobile-bff/app/js-config?keys=&version= on 127.0.0.1 from a folder of <key>.js files.
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import com.tn.lib.net.bean.BaseDto
import com.transsion.quickjs.api.CodeItem
import com.transsion.quickjs.api.JSConfigBean
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

object ConfigServer {
    /** Port 0 takes a free one. */
    fun start(port: Int, folder: File): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/wefeed-mobile-bff/app/js-config") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty().split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val keys = query["keys"] ?: "all"
            val files = if (keys == "all") folder.listFiles().orEmpty().filter { it.name.endsWith(".js") }.sorted()
                else keys.split(",").map { File(folder, "$it.js") }.filter { it.isFile }
            val items = files.map { CodeItem("js", it.nameWithoutExtension, it.readText(), it.name) }
            val version = "%08x".format(items.hashCode())
            val config = JSConfigBean(if (query["version"] == version) emptyList() else items, version)
            val body = Gson().toJson(BaseDto(0, config)).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }

    /** Arguments: port, folder of scripts. */
    @JvmStatic
    fun main(args: Array<String>) {
        println("config server on port ${start(args[0].toInt(), File(args[1])).address.port}")
    }
}
