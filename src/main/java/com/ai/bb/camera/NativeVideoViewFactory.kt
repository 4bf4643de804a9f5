/*
 * Builds a NativeVideoView for each platform-view request from Flutter. It first turns the
 * creation arguments, decoded by StandardMessageCodec, into an OnnxConfig, so bad or missing
 * arguments fail before any view exists.
 */
package com.ai.bb.camera

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * NativeVideoView 工厂类
 * 
 * 从Flutter获取ONNX配置
 */
class NativeVideoViewFactory(
    private val flutterEngine: FlutterEngine
) : PlatformViewFactory(StandardMessageCodec.INSTANCE) {

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // Arguments that are not a Map become null here, and parseOnnxConfig rejects null with
        // IllegalStateException.
        val config = parseOnnxConfig(args as? Map<String, Any>)
        return NativeVideoView(context, viewId, flutterEngine, config)
    }

    @Suppress("UNCHECKED_CAST")
    private fun parseOnnxConfig(map: Map<String, Any>?): OnnxConfig {
        if (map == null) {
            throw IllegalStateException(
                "ONNX config missing - check Flutter ModelConstants"
            )
        }
        
        // Every key must be present with the expected type, or the cast throws. Numbers go through
        // Number, so Dart ints and doubles both fit: 640 becomes 640 and 0.25 becomes 0.25f. The
        // classNames elements are not checked at this point.
        return OnnxConfig(
            modelDir = map["modelDir"] as String,
            modelFileName = map["modelFileName"] as String,
            inputSize = (map["inputSize"] as Number).toInt(),
            numFeatures = (map["numFeatures"] as Number).toInt(),
            numAnchors = (map["numAnchors"] as Number).toInt(),
            confThreshold = (map["confThreshold"] as Number).toFloat(),
            nmsThreshold = (map["nmsThreshold"] as Number).toFloat(),
            classNames = map["classNames"] as List<String>
        )
    }
}
