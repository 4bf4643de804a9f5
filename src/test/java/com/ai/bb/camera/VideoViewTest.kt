/*
 * Checks the native_video_view channel against Camera servers on localhost that serve the H.264
 * and H.265 clips for the credentials user:pw. ready() creates a view and waits for its
 * onSurfaceReady. expect() calls a method and waits for the named event after it, returning that
 * event's arguments. The tests cover creation without a config, surface readiness, codec choice by
 * parameter set, errors, reset before and after connecting, switchDecoder's three answers, and
 * three ways the player is released.
 */
package com.ai.bb.camera

import android.view.ViewGroup
import java.io.File
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.Camera

@RunWith(RobolectricTestRunner::class)
class VideoViewTest {
    private val dart = Dart()
    private val view = "native_video_view_0"
    /**
     * Both cameras are made for each test and closed in tearDown.
     */
    private val avc = Camera(File("src/test/data/clip.h264").readBytes(), "user:pw")
    private val hevc = Camera(File("src/test/data/clip.h265").readBytes(), "user:pw")

    @After
    fun tearDown() {
        avc.close()
        hevc.close()
        StreamLogger.release()
    }

    private fun ready(id: Int = 0) = dart.createView(id).also { dart.heard("onSurfaceReady", dart.heard.size) }

    /** Calls [method] on view [id] and waits for [expected]. */
    private fun expect(expected: String, method: String, args: Any? = null, id: Int = 0): Any? {
        val n = dart.heard.size
        dart.call("native_video_view_$id", method, args)
        return dart.heard(expected, n).arguments
    }

    private fun connect(camera: Camera, expected: String = "onConnected", credentials: String = "user:pw", port: Int = camera.port, id: Int = 0) =
        expect(expected, "connect", mapOf("hostIp" to "127.0.0.1", "port" to port, "credentials" to credentials), id) as Map<*, *>

    @Test
    fun creationNeedsTheConfig() {
        assertThrows(IllegalStateException::class.java) { dart.createView(0, null) }
    }

    @Test
    fun surfaceReadyMakesThePlayer() {
        dart.createView(0)
        assertEquals(false, dart.call(view, "isSurfaceReady"))
        dart.heard("onSurfaceReady")
        assertEquals(true, dart.call(view, "isSurfaceReady"))
    }

    @Test
    fun connectTellsTheCodecByTheFirstParameterSet() {
        ready()
        // The first listed AVC decoder is chosen, following the DECODERS order.
        assertEquals(mapOf("mimeType" to "video/avc", "decoder" to "c2.qti.avc.decoder"), connect(avc))
        assertEquals(mapOf("mimeType" to "video/hevc", "decoder" to "c2.android.hevc.decoder"), connect(hevc))
    }

    @Test
    fun connectErrorsReachDart() {
        ready()
        assertTrue("401" in connect(avc, "onError", credentials = "user:wrong")["message"] as String)
        // The port of a ServerSocket that has just closed, so nothing listens there and the
        // connect is refused.
        val closed = ServerSocket(0).use { it.localPort }
        assertTrue("refused" in connect(avc, "onError", port = closed)["message"] as String)
    }

    @Test
    fun disconnectAndReset() {
        ready()
        // Before any connect there is no camera, so reset does nothing. The logged line shows the
        // calls were handled before checking.
        dart.call(view, "reset")
        dart.call("stream_logger", "writeLog", mapOf("message" to "after reset"))
        dart.awaitLog("after reset")
        assertTrue(dart.heard.none { it.method == "onConnected" } && "重置播放器" !in dart.log())
        connect(avc)
        expect("onConnected", "reset")
        expect("onDisconnected", "disconnect")
    }

    @Test
    fun switchDecoderSaysWhatHappened() {
        ready()
        assertTrue("没有正在播放" in dart.call(view, "switchDecoder") as String)
        connect(hevc)
        // Only one HEVC decoder is registered, so there is nothing to switch to.
        assertTrue("没有其他 video/hevc 解码器" in dart.call(view, "switchDecoder") as String)
        connect(avc)
        val n = dart.heard.size
        // AVC plays on c2.qti.avc.decoder, so the switch moves to c2.android.avc.decoder.
        assertTrue("c2.android.avc.decoder" in dart.call(view, "switchDecoder") as String)
        assertEquals("c2.android.avc.decoder", (dart.heard("onConnected", n).arguments as Map<*, *>)["decoder"])
    }

    @Test
    fun disposeAndSurfaceDestroyedReleaseThePlayer() {
        // View 0 is disposed through its channel, view 1 by Flutter disposing the platform view,
        // and view 2 by removing its view from the parent, which destroys its surface.
        for (id in 0..2) {
            val platformView = ready(id)
            connect(avc, id = id)
            val n = dart.heard.size
            when (id) {
                0 -> dart.call(view, "dispose")
                1 -> dart.disposeView(id)
                else -> (platformView.getView().parent as ViewGroup).removeView(platformView.getView())
            }
            dart.heard("onDisconnected", n)
        }
        // Once its surface is destroyed, view 2 reports that it is not ready.
        assertEquals(false, dart.call("native_video_view_2", "isSurfaceReady"))
    }
}
