/*
 * Plays an Annex-B H.264 or H.265 stream from a camera over HTTP onto a Surface. connect starts a
 * Session thread that sends a GET with optional Basic auth, checks the status and skips the
 * headers. The thread then splits the body into NAL units with NalReader, picks a decoder from the
 * first parameter set, and feeds every unit to MediaCodec, rendering output as it goes. The public
 * methods are synchronized and replace the one session. The thread reports through notify with
 * onConnected, onError and onDisconnected. switchDecoder stores a name in chosenDecoder and
 * reconnects, and the next Session reads that name when it picks its codec.
 */
package com.ai.bb.camera

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Base64
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * 穿戴相机视频播放器
 *
 * 通过 HTTP (GET /stream) 读取相机的 Annex-B H.264/H.265 码流，用 MediaCodec 解码到 Surface。
 * Dart 层收到 onConnected {mimeType, decoder}、onDisconnected 和 onError {message}。
 */
class VideoPlayer(
    private val surface: Surface,
    private val notify: (String, Map<String, Any?>?) -> Unit
) {
    /**
     * The last connect's ip, port and credentials, kept so reset can reconnect. disconnect leaves
     * them in place.
     */
    private var camera: Triple<String, Int, String>? = null
    private var session: Session? = null
    /** The decoder switchDecoder chose; otherwise the first one for the stream's MIME. */
    @Volatile private var chosenDecoder: String? = null
    /**
     * Once release sets this, connect returns at once, so a released player never starts another
     * thread.
     */
    private var released = false

    @Synchronized
    fun connect(ip: String, port: Int, credentials: String) {
        if (released) return
        // A connect while connected drops the old stream first.
        disconnect()
        camera = Triple(ip, port, credentials)
        session = Session(ip, port, credentials).apply { start() }
    }

    @Synchronized
    fun disconnect() {
        session?.close()
        session = null
    }

    /** Connects again to the last camera; nothing to do if never connected. */
    @Synchronized
    fun reset() {
        // Returns when connect was never called.
        val (ip, port, credentials) = camera ?: return
        StreamLogger.i(TAG, "重置播放器: $ip:$port")
        connect(ip, port, credentials)
    }

    @Synchronized
    fun switchDecoder(): String {
        val playing = session
        val mime = playing?.mimeType ?: return "当前没有正在播放的视频流，未切换解码器"
        val names = decodersFor(mime)
        if (names.size < 2) return "没有其他 $mime 解码器可切换，仍使用 ${playing.decoder}"
        // Moves to the next name in list order and wraps around. With [c2.qti.avc.decoder,
        // c2.android.avc.decoder] and the first playing, index 0 + 1 picks the second, and the
        // second wraps to index 0. If the playing name is not listed, indexOf gives -1 and the
        // first name is picked.
        val next = names[(names.indexOf(playing.decoder) + 1) % names.size]
        chosenDecoder = next
        // Calls reset, which reconnects with the stored camera; the new Session then prefers next.
        // The returned text uses the decoder captured before the reconnect.
        reset()
        return "已切换解码器: ${playing.decoder} -> $next"
    }

    @Synchronized
    fun release() {
        released = true
        disconnect()
    }

    /**
     * Every non-encoder codec that lists the MIME, compared case-insensitively, in MediaCodecList
     * order.
     */
    private fun decodersFor(mime: String): List<String> =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } }
            .map { it.name }

    /** One connection to the camera, read and decoded on its own thread. */
    private inner class Session(
        private val ip: String,
        private val port: Int,
        private val credentials: String
    ) : Thread("VideoPlayer-$ip:$port") {
        /**
         * Created with the Session so close can shut it from another thread, which ends a blocked
         * connect or read in run.
         */
        private val socket = Socket()
        /**
         * Set only by close. run and feed check it so a failure caused by closing is not reported
         * as onError.
         */
        @Volatile private var stopped = false
        /**
         * mimeType and decoder are set only after the codec starts. switchDecoder reads them from
         * the caller's thread, so they are volatile.
         */
        @Volatile var mimeType: String? = null
        @Volatile var decoder: String? = null

        override fun run() {
            var codec: MediaCodec? = null
            try {
                socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
                // The header is sent only when credentials are non-empty. NO_WRAP keeps the Base64
                // text on one line, as an HTTP header needs.
                val auth = if (credentials.isEmpty()) "" else
                    "Authorization: Basic ${Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP)}\r\n"
                socket.getOutputStream().apply {
                    // Connection: close means the stream ends when the camera closes the socket.
                    // NalReader then returns the last unit and then null.
                    write("GET /stream HTTP/1.1\r\nHost: $ip:$port\r\n${auth}Connection: close\r\n\r\n".toByteArray())
                    flush()
                }
                val input = socket.getInputStream().buffered()
                val status = readLine(input)
                // Headers end at the first empty line. At end of stream readLine also returns an
                // empty string, so this loop always ends.
                while (readLine(input).isNotEmpty()) { /* 跳过响应头 */ }
                // A status such as "HTTP/1.1 401 Unauthorized" has a second word other than 200.
                // That gives an IOException whose message carries the whole status line.
                if (status.split(" ").getOrNull(1) != "200") throw IOException("相机拒绝请求: $status")

                val nals = NalReader(input)
                // The first parameter set tells the codec; units before it cannot be decoded.
                var nal = nals.next()
                while (nal != null && mimeOf(nal) == null) nal = nals.next()
                // After the loop, nal is either null, which throws here, or a unit for which
                // mimeOf is non-null, so the !! holds.
                val mime = mimeOf(nal ?: throw IOException("码流中没有参数集"))!!
                val names = decodersFor(mime)
                // chosenDecoder is used only if it handles this MIME. A name chosen for an AVC
                // stream is ignored for an HEVC one, which falls back to the first decoder.
                val name = names.firstOrNull { it == chosenDecoder } ?: names.firstOrNull()
                    ?: throw IOException("没有可用的 $mime 解码器")
                codec = MediaCodec.createByCodecName(name).apply {
                    // The format always declares 1920 x 1080, whatever the stream's size.
                    configure(MediaFormat.createVideoFormat(mime, WIDTH, HEIGHT), surface, null, 0)
                    start()
                }
                mimeType = mime
                decoder = name
                StreamLogger.i(TAG, "已连接 $ip:$port, $mime, 解码器 $name")
                notify("onConnected", mapOf("mimeType" to mime, "decoder" to name))
                // The parameter set that named the codec is fed first, since decoding starts from
                // it.
                var next: ByteArray? = nal
                while (next != null && !stopped) {
                    feed(codec, next)
                    next = nals.next()
                }
            } catch (e: Exception) {
                // Failures after close are silent; only ones during play reach the caller.
                if (!stopped) {
                    StreamLogger.e(TAG, "播放失败 $ip:$port: ${e.message}")
                    notify("onError", mapOf("message" to (e.message ?: e.toString())))
                }
            } finally {
                // codec stays null if connect, the request, the status or the decoder choice
                // fails. In those cases onError arrives without onDisconnected.
                socket.close()
                codec?.let {
                    it.stop()
                    it.release()
                    StreamLogger.i(TAG, "已断开 $ip:$port")
                    notify("onDisconnected", null)
                }
            }
        }

        private fun feed(codec: MediaCodec, nal: ByteArray) {
            while (!stopped) {
                // Waits up to TIMEOUT_US (10 ms) for an input buffer. While none is free, draining
                // output lets the decoder free one.
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    codec.getInputBuffer(index)!!.put(nal)
                    // The presentation time is the wall clock in microseconds, taken when the unit
                    // is queued.
                    codec.queueInputBuffer(index, 0, nal.size, System.nanoTime() / 1000, 0)
                    break
                }
                render(codec)
            }
            // Drains again after queueing so frames reach the surface without waiting for the next
            // unit.
            render(codec)
        }

        /** Renders each decoded output buffer onto the surface. */
        private fun render(codec: MediaCodec) {
            val info = MediaCodec.BufferInfo()
            while (true) {
                // A timeout of 0 never blocks. The loop passes over a format change and returns on
                // any other negative code, such as try-again-later.
                val index = codec.dequeueOutputBuffer(info, 0)
                when {
                    index >= 0 -> codec.releaseOutputBuffer(index, true)
                    index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> return
                }
            }
        }

        fun close() {
            stopped = true
            socket.close()
            // The join is bounded, so a caller holding the player's lock waits at most
            // CONNECT_TIMEOUT_MS.
            join(CONNECT_TIMEOUT_MS.toLong())
        }
    }

    /** Splits an Annex-B stream into NAL units, each returned behind a 4-byte start code. */
    private class NalReader(private val input: InputStream) {
        /**
         * Bytes of the current unit without its start code.
         */
        private val unit = ByteArrayOutputStream()
        /**
         * Zero bytes seen but not yet written, since they may be the start of the next start code.
         */
        private var zeros = 0
        private var started = false

        fun next(): ByteArray? {
            while (true) {
                val b = input.read()
                // A 1 after two or more zeros is a start code and ends the current unit. Bytes
                // before the first start code are dropped because started is still false. For 00
                // 00 00 01 67 … 00 00 01 68, the 67 unit is returned at the second start code
                // without the zeros that began it.
                if (b < 0 || (b == 1 && zeros >= 2)) {
                    val done = if (started && unit.size() > 0) START_CODE + unit.toByteArray() else null
                    unit.reset()
                    zeros = 0
                    started = true
                    // At the first start code nothing is ready yet, so reading continues. At end
                    // of stream this returns the last unit, or null if there is none.
                    if (done != null || b < 0) return done
                } else if (b == 0) {
                    zeros++
                } else {
                    if (started) {
                        repeat(zeros) { unit.write(0) }
                        unit.write(b)
                    }
                    zeros = 0
                }
            }
        }
    }

    companion object {
        private const val TAG = "VideoPlayer"
        private const val CONNECT_TIMEOUT_MS = 5000
        private const val TIMEOUT_US = 10_000L
        private const val WIDTH = 1920
        private const val HEIGHT = 1080
        /**
         * Every unit is handed to the decoder behind this 4-byte start code, whatever start code
         * length it had in the stream.
         */
        private val START_CODE = byteArrayOf(0, 0, 0, 1)

        private fun readLine(input: InputStream): String {
            val line = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                // trimEnd drops the \r of a CRLF line ending. At end of stream the bytes read so
                // far are returned.
                if (b < 0 || b == '\n'.code) return line.toString().trimEnd('\r')
                line.write(b)
            }
        }

        /** H.264 SPS (type 7) is video/avc, H.265 VPS (type 32) is video/hevc. */
        private fun mimeOf(nal: ByteArray): String? {
            // Byte 4 is the first byte after the start code, the NAL header. H.264 keeps the unit
            // type in the low 5 bits and H.265 in bits 1 to 6. For example, 0x67 & 0x1F is 7,
            // giving AVC, and 0x40 shr 1 is 32, giving HEVC.
            val header = nal[4].toInt()
            return when {
                header and 0x1F == 7 -> "video/avc"
                (header shr 1) and 0x3F == 32 -> "video/hevc"
                else -> null
            }
        }
    }
}
