// Stand-in for the wearable camera (a device): on 127.0.0.1, on a free port, it answers
// GET /stream with the clip, over and over until the client goes, or 401 when it has
// credentials and the request's Basic ones are not they.
package standins

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Accepts each connection on its own daemon thread. A request whose first line does not start with
 * "GET /stream " gets 404, and an empty credentials string skips the 401 check. Close shuts the
 * listener and every accepted socket.
 */
class Camera(private val clip: ByteArray, private val credentials: String) : Closeable {
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Socket>()
    private val expected = "Basic " + Base64.getEncoder().encodeToString(credentials.toByteArray())
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "camera") {
            while (true) {
                val client = try { server.accept() } catch (e: IOException) { break }
                clients += client
                thread(isDaemon = true, name = "camera-client") { serve(client) }
            }
        }
    }

    private fun serve(client: Socket) = client.use {
        val reader = client.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val request = generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }.toList()
        val auth = request.firstOrNull { it.startsWith("Authorization:", ignoreCase = true) }?.substringAfter(':')?.trim()
        val out = client.getOutputStream()
        when {
            request.firstOrNull()?.startsWith("GET /stream ") != true ->
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".toByteArray())
            credentials.isNotEmpty() && auth != expected ->
                out.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"camera\"\r\nContent-Length: 0\r\n\r\n".toByteArray())
            else -> try {
                out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
                while (true) {
                    out.write(clip)
                    out.flush()
                    Thread.sleep(200)
                }
            } catch (e: IOException) {
                // the client went
            }
        }
    }

    override fun close() {
        server.close()
        clients.forEach { it.close() }
    }
}
