/*
 * Runs an ONNX model over a bitmap and turns its box outputs into circles measured in the bitmap's
 * own pixels. The session is read from the app's files directory when the detector is built and
 * again on reload. detect scales the bitmap to a square input and builds a planar RGB float
 * tensor. It then keeps each anchor's best class if that score passes the confidence threshold,
 * and suppresses overlapping boxes per class before turning each kept box into a circle.
 */
package com.ai.bb.camera

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.nio.FloatBuffer

/**
 * 检测到的圆：圆心、半径（原图像素）、置信度和类别名
 */
data class Circle(
    val cx: Float,
    val cy: Float,
    val r: Float,
    val confidence: Float,
    val className: String
)

/**
 * ONNX 圆形检测器
 *
 * 模型输出 [1, numFeatures, numAnchors]：第 0-3 行为框的 cx, cy, w, h（输入像素），其后为各类别分数。
 */
class OnnxCircleDetector(private val context: Context, private val config: OnnxConfig) {

    private val env = OrtEnvironment.getEnvironment()
    /**
     * The model is read eagerly, so a missing or unreadable file makes the constructor throw.
     */
    private var session = load()

    private fun load(): OrtSession {
        val model = File(context.filesDir, "${config.modelDir}/${config.modelFileName}")
        return env.createSession(model.absolutePath, OrtSession.SessionOptions())
    }

    /**
     * Closes the current session before reading the model file again, so a replaced file takes
     * effect on the next detect.
     */
    fun reload() {
        session.close()
        session = load()
    }

    fun close() {
        session.close()
    }

    fun detect(bitmap: Bitmap): List<Circle> {
        val size = config.inputSize
        val scaled = Bitmap.createScaledBitmap(bitmap, size, size, true)
        val pixels = IntArray(size * size)
        scaled.getPixels(pixels, 0, size, 0, 0, size, size)
        // createScaledBitmap can hand back the same bitmap when its size already matches, so only
        // a separate copy is recycled and the caller's bitmap stays usable.
        if (scaled !== bitmap) scaled.recycle()

        // RGB in [0,1], NCHW
        val input = FloatBuffer.allocate(3 * size * size)
        // Shifts 16, 8 and 0 take red, green and blue. Every red value is written first, then
        // every green, then every blue, which is the planar channel order of NCHW.
        for (shift in intArrayOf(16, 8, 0)) {
            for (p in pixels) input.put(((p shr shift) and 0xFF) / 255f)
        }
        // Rewinds so the tensor reads the buffer from position 0 rather than from its end.
        input.rewind()
        val shape = longArrayOf(1, 3, size.toLong(), size.toLong())
        @Suppress("UNCHECKED_CAST")
        val output = OnnxTensor.createTensor(env, input, shape).use { tensor ->
            session.run(mapOf(session.inputNames.first() to tensor)).use { result ->
                (result[0].value as Array<Array<FloatArray>>)[0]
            }
        }

        // Box values are in input pixels. For example, a 320-wide bitmap with inputSize 128 gives
        // scaleX 2.5, so a cx of 32 maps back to 80.
        val scaleX = bitmap.width.toFloat() / size
        val scaleY = bitmap.height.toFloat() / size
        val candidates = mutableListOf<Box>()
        for (a in 0 until config.numAnchors) {
            // Class scores start at row 4: best holds the row and best - 4 the class index. With
            // numFeatures 6, rows 4 and 5 are classes 0 and 1.
            var best = 4
            for (f in 5 until config.numFeatures) if (output[f][a] > output[best][a]) best = f
            val score = output[best][a]
            if (score < config.confThreshold) continue
            candidates += Box(
                output[0][a] * scaleX, output[1][a] * scaleY,
                output[2][a] * scaleX, output[3][a] * scaleY, score, best - 4
            )
        }

        // NMS per class: a box is dropped when it overlaps a kept one of its class too much.
        val kept = mutableListOf<Box>()
        // Highest score first, so a kept box always outscores every later box it suppresses.
        for (box in candidates.sortedByDescending { it.score }) {
            if (kept.none { it.classId == box.classId && it.iou(box) > config.nmsThreshold }) kept += box
        }
        return kept.map {
            // The radius averages the half width and half height: w 80 and h 88 give (80 + 88) / 4
            // = 42.
            Circle(it.cx, it.cy, (it.w + it.h) / 4, it.score, config.classNames[it.classId])
        }
    }

    private class Box(
        val cx: Float, val cy: Float, val w: Float, val h: Float, val score: Float, val classId: Int
    ) {
        /**
         * Intersection over union of two centre-sized boxes. It returns 0 when they are apart or
         * only touch.
         */
        fun iou(other: Box): Float {
            val iw = minOf(cx + w / 2, other.cx + other.w / 2) - maxOf(cx - w / 2, other.cx - other.w / 2)
            val ih = minOf(cy + h / 2, other.cy + other.h / 2) - maxOf(cy - h / 2, other.cy - other.h / 2)
            if (iw <= 0 || ih <= 0) return 0f
            val inter = iw * ih
            return inter / (w * h + other.w * other.h - inter)
        }
    }
}
