/*
 * Walks once through every channel method, printing each reply and what Dart hears. Logger calls
 * come first: writing at four levels, reading the content and file list, sharing, clearing. Then
 * view 0 is created, and for each clip a local Camera serves it for connect, switchDecoder, reset,
 * disconnect and a wrong-password connect that must end in onError. A screenshot, a capture with
 * detection, a model reload and dispose close the walk. Every step waits for its reply or event,
 * so a hang fails in Dart.await after 10 seconds.
 */
package com.ai.bb.camera

import android.content.Intent
import android.graphics.BitmapFactory
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.Camera
import standins.ShadowScreenPixelCopy

/**
 * The start: MainActivity as Flutter starts it, then the Dart side's calls, each reply printed.
 * -Dclip=FILE and -Dcredentials=user:password pick the camera's clip; -Dframe=FILE the picture
 * on screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val logger = "stream_logger"
    private val view = "native_video_view_0"

    @Test
    fun start() {
        val dart = Dart(print = true)
        for (level in listOf("D", "I", "W", "E")) {
            val args = mapOf("tag" to "Example", "level" to level, "message" to "a line at level $level")
            println("writeLog $level -> ${dart.call(logger, "writeLog", args)}")
        }
        // Waits until the last line is in the log before reading the content.
        dart.awaitLog("a line at level E")
        println("getLogContent ->\n${dart.log()}")
        println("getLogFiles -> ${dart.call(logger, "getLogFiles")}")
        for (method in listOf("shareLog", "shareAllLogs")) {
            println("$method -> ${dart.call(logger, method)}")
            // Each share starts a chooser whose EXTRA_INTENT is the actual share intent.
            val chooser = shadowOf(dart.activity).nextStartedActivity
            @Suppress("DEPRECATION")
            val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            @Suppress("DEPRECATION")
            println("  started ${chooser.action}: ${share.action} ${share.extras?.get(Intent.EXTRA_STREAM)}")
        }
        println("clearLogs -> ${dart.call(logger, "clearLogs")}; getLogFiles -> ${dart.call(logger, "getLogFiles")}")

        dart.createView(0)
        dart.heard("onSurfaceReady")
        println("isSurfaceReady -> ${dart.call(view, "isSurfaceReady")}")
        val credentials = System.getProperty("credentials") ?: "user:password"
        // -Dclip gives one clip; otherwise both the H.264 and the H.265 clip are played.
        val clips = System.getProperty("clip")?.let { listOf(it) } ?: listOf("src/test/data/clip.h264", "src/test/data/clip.h265")
        for (clip in clips) {
            Camera(File(clip).readBytes(), credentials).use { camera ->
                println("camera on 127.0.0.1:${camera.port} serves $clip")
                val args = mapOf("hostIp" to "127.0.0.1", "port" to camera.port, "credentials" to credentials)
                connect(dart, args, "onConnected")
                var n = dart.heard.size
                val reply = dart.call(view, "switchDecoder") as String
                println("switchDecoder -> $reply")
                // Only a reply that reports a switch reconnects. With a single HEVC decoder no
                // onConnected would come, so there is nothing to wait for.
                if (reply.startsWith("已切换")) dart.heard("onConnected", n)
                n = dart.heard.size
                println("reset -> ${dart.call(view, "reset")}")
                dart.heard("onConnected", n)
                n = dart.heard.size
                println("disconnect -> ${dart.call(view, "disconnect")}")
                dart.heard("onDisconnected", n)
                // The camera rejects the wrong password, so this connect must end in onError.
                connect(dart, args + ("credentials" to "user:wrong"), "onError")
            }
        }

        ShadowScreenPixelCopy.onScreen = BitmapFactory.decodeFile(System.getProperty("frame") ?: "src/test/data/frame.png")
        val jpeg = dart.call(view, "captureScreenshot") as ByteArray
        // Prints the first four bytes in hex.
        println("captureScreenshot -> ${jpeg.size} bytes: ${jpeg.take(4).joinToString(" ") { "%02X".format(it) }} ...")
        val n = dart.heard.size
        val shot = dart.call(view, "captureAndDetect") as ByteArray
        println("captureAndDetect -> ${shot.size} bytes: ${shot.take(4).joinToString(" ") { "%02X".format(it) }} ...")
        dart.heard("onCirclesDetected", n)
        println("reloadModel -> ${dart.call(view, "reloadModel")}")
        dart.awaitLog("模型重新加载完成")
        println("dispose -> ${dart.call(view, "dispose")}")
    }

    private fun connect(dart: Dart, args: Map<String, Any>, expected: String) {
        // The count is taken before the call, so only an event after this connect satisfies the
        // wait.
        val n = dart.heard.size
        println("connect ${args["credentials"]} -> ${dart.call(view, "connect", args)}")
        dart.heard(expected, n)
    }

    @After
    fun tearDown() {
        ShadowScreenPixelCopy.onScreen = null
        StreamLogger.release()
    }
}
