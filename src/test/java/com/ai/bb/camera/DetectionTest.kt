/*
 * Checks screenshot capture, capture with detection through the view's channel, model reload, and
 * the detector's own rules. ShadowScreenPixelCopy.onScreen sets the picture a capture reads.
 * onScreen() creates view 0, waits for its surface and then installs frame.png. discs draws white
 * circles on black for direct OnnxCircleDetector tests, whose positions and radii are compared
 * within 2 pixels. tearDown clears the picture and releases StreamLogger so the next test starts
 * without them.
 */
package com.ai.bb.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.ShadowScreenPixelCopy

@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    private val dart = Dart()
    private val view = "native_video_view_0"
    /**
     * A 320 x 414 picture with a red disc around (81, 301), as the assertions below check.
     */
    private val frame = BitmapFactory.decodeFile("src/test/data/frame.png")

    @After
    fun tearDown() {
        ShadowScreenPixelCopy.onScreen = null
        StreamLogger.release()
    }

    private fun onScreen() {
        dart.createView(0)
        dart.heard("onSurfaceReady")
        ShadowScreenPixelCopy.onScreen = frame
    }

    /** White discs (x, y, r) on black, [width] x [height]. */
    private fun discs(width: Int, height: Int, vararg discs: Triple<Float, Float, Float>) =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            canvas.drawColor(Color.BLACK)
            for ((x, y, r) in discs) canvas.drawCircle(x, y, r, Paint().apply { color = Color.WHITE })
        }

    private fun detector(conf: Float = 0.5f, nms: Float = 0.5f, classNames: List<String> = listOf("small", "large")): OnnxCircleDetector {
        dart.onnxConfig() // copies the model under files/
        return OnnxCircleDetector(dart.activity, OnnxConfig("models", "circles.onnx", 128, 6, 256, conf, nms, classNames))
    }

    private fun near(expected: Float, actual: Float) = assertEquals(expected, actual, 2f)

    @Test
    fun captureScreenshotAnswersTheFrameAsJpeg() {
        ShadowScreenPixelCopy.onScreen = frame
        dart.createView(0)
        // Before onSurfaceReady, captureScreenshot answers null.
        assertNull(dart.call(view, "captureScreenshot"))
        dart.heard("onSurfaceReady")
        val jpeg = dart.call(view, "captureScreenshot") as ByteArray
        // FF D8 is the JPEG start-of-image marker.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), jpeg.copyOf(2))
        val shot = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(320 to 414, shot.width to shot.height)
        // The pixel inside the disc is red and the corner is dark.
        assertTrue(Color.red(shot.getPixel(81, 301)) > 200 && Color.red(shot.getPixel(10, 10)) < 50)
    }

    @Test
    fun captureAndDetectAnswersTheJpegThenTheCircles() {
        onScreen()
        // The count is taken before the call, so only the onCirclesDetected that follows this
        // capture counts.
        val n = dart.heard.size
        // The reply is the JPEG; the circles arrive afterwards as a separate invocation.
        val jpeg = dart.call(view, "captureAndDetect") as ByteArray
        assertEquals(0xD8.toByte(), jpeg[1])
        val found = dart.heard("onCirclesDetected", n).arguments as Map<*, *>
        assertEquals(320 to 414, found["imageWidth"] to found["imageHeight"])
        val circles = (found["circles"] as List<*>).map { it as Map<*, *> }.sortedBy { it["cx"] as Float }
        assertEquals(listOf("small", "large"), circles.map { it["className"] })
        near(81f, circles[0]["cx"] as Float)
        near(301f, circles[0]["cy"] as Float)
        near(44f, circles[1]["radius"] as Float)
    }

    @Test
    fun twoDetectionsAtOnceShareOneDetector() {
        onScreen()
        val messenger = dart.activity.flutterEngine.dartExecutor.binaryMessenger
        // Both calls are sent before either reply is awaited, so the two detections overlap.
        repeat(2) { messenger.callFromDart(view, MethodCall("captureAndDetect", null), object : MethodChannel.Result {
            override fun success(result: Any?) {}
            override fun notImplemented() {}
        }) }
        // The marker appearing twice splits the log into 3 pieces.
        dart.await("two detections") { dart.log().split("ONNX 检测完成").size == 3 }
        // One initialization line, so both detections used a single detector.
        assertEquals(2, dart.log().split("ONNX检测器初始化完成").size)
    }

    @Test
    fun reloadModelReadsTheFileAgain() {
        onScreen()
        dart.call(view, "captureAndDetect")
        dart.awaitLog("ONNX 检测完成")
        dart.call(view, "reloadModel")
        dart.awaitLog("模型重新加载完成")
        // Replacing the model with text makes the next reload fail, which is logged.
        File(dart.activity.filesDir, "models/circles.onnx").writeText("not a model")
        dart.call(view, "reloadModel")
        dart.awaitLog("模型重新加载失败")
    }

    @Test
    fun detectionRules() {
        // The 256 x 512 bitmap scales by 2 across and 4 down into the 128 input, so each box axis
        // must be scaled back by its own factor.
        val bitmap = discs(256, 512, Triple(72f, 400f, 20f), Triple(168f, 144f, 40f))
        // Different class names show that names come from the config, indexed by class.
        val circles = detector(classNames = listOf("round", "big")).detect(bitmap).sortedBy { it.cx }
        assertEquals(listOf("round", "big"), circles.map { it.className })
        near(72f, circles[0].cx)
        near(400f, circles[0].cy)
        near(20f, circles[0].r)
        near(40f, circles[1].r)
        // the confidence threshold, and NMS: every anchor around a disc sees the same box
        assertEquals(emptyList<Circle>(), detector(conf = 1.01f).detect(bitmap))
        // IoU never exceeds 1.0, so nothing is suppressed and the many anchors around each disc
        // all remain.
        assertTrue(detector(nms = 1.0f).detect(bitmap).size > 2)
    }
}
