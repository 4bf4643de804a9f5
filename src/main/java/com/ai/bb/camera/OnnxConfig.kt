package com.ai.bb.camera

/**
 * ONNX 模型配置数据类
 */
data class OnnxConfig(
    val modelDir: String,
    val modelFileName: String,
    val inputSize: Int,
    val numFeatures: Int,
    val numAnchors: Int,
    val confThreshold: Float,
    val nmsThreshold: Float,
    val classNames: List<String>
)
