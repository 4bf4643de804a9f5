/*
 * Acts as the Flutter Dart side against a Robolectric MainActivity. Construction registers the
 * decoders with the shadow codec list, clears FileProvider's cached roots and starts the activity.
 * From then on it records in heard every call Android sends to Dart. call, await and heard all run
 * the main looper until a condition holds, with a 10-second limit, so replies and invocations
 * posted to the main thread arrive while the test thread waits.
 */
package com.ai.bb.camera

import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The host's part for the start example and the tests: the phone's decoders, MainActivity started
 * as Flutter starts it, and the Dart side, which calls the channels, waits for each reply and
 * hears what Android invokes.
 */
class Dart(private val print: Boolean = false) {
    init {
        // Codecs are added in DECODERS order, so c2.qti.avc.decoder is listed ahead of
        // c2.android.avc.decoder.
        for ((name, mime) in DECODERS) {
            // Each decoder copies its input to its output unchanged, with buffers of 1 shl 20
            // bytes.
            ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) })
            val format = MediaFormat.createVideoFormat(mime, 1920, 1080)
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
        }
    }

    init {
        // A new process for each test: FileProvider's roots, which it keeps, are the new files/ dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Property initializers and init blocks run in text order, so the decoders are registered and
     * the cache cleared before the activity starts.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val engine = activity.flutterEngine
    val heard = CopyOnWriteArrayList<MethodCall>()

    init {
        // Every call Android makes to Dart, on any channel, is appended to heard, which is safe to
        // read from the test thread while it grows.
        engine.dartExecutor.binaryMessenger.listenFromDart { channel, call ->
            if (print) println("Dart hears $channel: ${call.method} ${call.arguments ?: ""}")
            heard += call
        }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        // PENDING is a sentinel object because null is itself a valid reply.
        var reply: Any? = PENDING
        engine.dartExecutor.binaryMessenger.callFromDart(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // A notImplemented reply becomes the string NOT_IMPLEMENTED, so a caller can tell it
            // from a null success.
            override fun notImplemented() { reply = NOT_IMPLEMENTED }
        })
        await("the reply to $method") { reply !== PENDING }
        return reply
    }

    /** Runs the main looper until [done], as the phone's would run. */
    fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // idle runs every task queued on the main looper before done is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** The first [method] that Dart hears after it had heard [after] calls. */
    fun heard(method: String, after: Int = 0): MethodCall {
        // drop(after) ignores calls heard before the test's own action. Callers pass the
        // heard.size they took just before acting.
        await(method) { heard.drop(after).any { it.method == method } }
        return heard.drop(after).first { it.method == method }
    }

    fun log() = call("stream_logger", "getLogContent") as String

    fun awaitLog(text: String) = await("the log line $text") { text in log() }

    /** The config that Dart hands the view, with the toy model copied under files/ as Dart does. */
    fun onnxConfig(): Map<String, Any> {
        // Overwriting restores a real model even after a test has written over the file.
        File("src/test/data/circles.onnx").copyTo(File(activity.filesDir, "models/circles.onnx"), overwrite = true)
        return mapOf(
            "modelDir" to "models", "modelFileName" to "circles.onnx", "inputSize" to 128, "numFeatures" to 6,
            "numAnchors" to 256, "confThreshold" to 0.5, "nmsThreshold" to 0.5, "classNames" to listOf("small", "large")
        )
    }

    /**
     * Passing null lets a test check that a view cannot be created without a config.
     */
    fun createView(id: Int, config: Map<String, Any>? = onnxConfig()) =
        engine.platformViewsController.createFromDart("native_video_view", id, config)

    fun disposeView(id: Int) = engine.platformViewsController.disposeFromDart(id)

    companion object {
        val PENDING = Any()
        const val NOT_IMPLEMENTED = "notImplemented"
        val DECODERS = listOf(
            "c2.qti.avc.decoder" to "video/avc",
            "c2.android.avc.decoder" to "video/avc",
            "c2.android.hevc.decoder" to "video/hevc"
        )
    }
}
