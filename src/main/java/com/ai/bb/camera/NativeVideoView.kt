/*
 * Shows a video stream in a Flutter platform view backed by a TextureView, and exposes control,
 * capture and circle detection over a per-view MethodChannel. When the texture's surface appears,
 * a VideoPlayer is built on it and Flutter gets "onSurfaceReady"; connect, disconnect, reset and
 * switchDecoder calls go to that player and are dropped while it is null. Capture either copies
 * the current frame from the texture or decodes a random asset image, JPEG-encodes it on a
 * background scope, and hands both bitmap and bytes back on the main thread. Detection then runs
 * off the main thread under detectorLock, with the detector created lazily, and results reach
 * Flutter as an "onCirclesDetected" call.
 */
package com.ai.bb.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.view.PixelCopy
import android.view.Surface
import android.view.TextureView
import android.view.View

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Each instance owns one texture, one channel and one detector scope; the viewId keeps channel
 * names distinct, so several views can coexist.
 */
class NativeVideoView(
    private val context: Context,
    viewId: Int,
    flutterEngine: FlutterEngine,
    private val onnxConfig: OnnxConfig
) : PlatformView, TextureView.SurfaceTextureListener {

    private val textureView: TextureView = TextureView(context)
    private val channel: MethodChannel
    /**
     * Wraps the texture's SurfaceTexture for the video player; it is set only while the texture is
     * available.
     */
    private var surface: Surface? = null
    private var videoPlayer: VideoPlayer? = null
    /**
     * Read by Flutter through "isSurfaceReady", so Dart can find out about a surface that appeared
     * before it started listening for "onSurfaceReady".
     */
    private var isSurfaceReady = false

    // PixelCopy configuration (false = use getBitmap)
    private val usePixelCopy = true
    
    /**
     * Null until the first captureAndDetect; it is created inside detectorLock, so two overlapping
     * detections cannot build two detectors.
     */
    private var onnxDetector: OnnxCircleDetector? = null
    /** Guards onnxDetector: creation, detect, reload and close run one at a time. */
    private val detectorLock = Any()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later captures and
     * detections still run after an error.
     */
    private val detectorScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    // Demo image mode
    private val useDemoImage = false  // true=使用示例图测试ONNX, false=使用穿戴设备
    /**
     * Cached asset listing, filled on first use by getDemoImages.
     */
    private var demoImages: List<String>? = null

    init {
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_video_view_$viewId"
        )

        // The player and surface are created only from the listener callbacks below, so the view
        // does nothing useful until the texture becomes available.
        textureView.surfaceTextureListener = this

        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "isSurfaceReady" -> {
                    result.success(isSurfaceReady)
                }
                "connect" -> {
                    val ip = call.argument<String>("hostIp") ?: "192.168.1.88"
                    val port = call.argument<Int>("port") ?: 80
                    val credentials = call.argument<String>("credentials") ?: ""
                    // Copied to a local so the null check and the call see the same player, even
                    // if the surface is destroyed in between.
                    val player = videoPlayer
                    if (player != null) {
                        player.connect(ip, port, credentials)
                    } else {
                        StreamLogger.w("NativeVideoView", "videoPlayer is null, connect ignored (surface not ready)")
                    }
                    // Flutter gets success even when the connect was ignored, so Dart cannot tell
                    // from the result whether a connection was started.
                    result.success(null)
                }
                "disconnect" -> {
                    videoPlayer?.disconnect()
                    result.success(null)
                }
                "reset" -> {
                    videoPlayer?.reset()
                    result.success(null)
                }
                "reloadModel" -> {
                    // The reload runs on the background scope and the result is returned at once,
                    // so Dart is not told when the reload finishes or whether it failed; only the
                    // log shows that.
                    detectorScope.launch {
                        try {
                            // Taking the lock waits for any running detection, so the model is
                            // never swapped in the middle of a detect call.
                            synchronized(detectorLock) { onnxDetector?.reload() }
                            StreamLogger.i("NativeVideoView", "模型重新加载完成")
                        } catch (e: Exception) {
                            StreamLogger.e("NativeVideoView", "模型重新加载失败: ${e.message}")
                        }
                    }
                    result.success(null)
                }
                "captureScreenshot" -> {
                    captureScreenshot(result)
                }
                "captureAndDetect" -> {
                    captureAndDetect(result)
                }
                "switchDecoder" -> {
                    // The player's returned string is passed to Flutter unchanged; the fallback
                    // text is used only when no player exists.
                    val reason = videoPlayer?.switchDecoder()
                    result.success(reason ?: "播放器未初始化")
                }
                "dispose" -> {
                    // This channel call also tears down the detector and its scope; the
                    // PlatformView dispose() below releases only the player and surface.
                    videoPlayer?.release()
                    videoPlayer = null
                    synchronized(detectorLock) {
                        onnxDetector?.close()
                        onnxDetector = null
                        // Once the scope is cancelled, later launches on it do not run, and a
                        // detection waiting for the lock stops. This covers reloadModel and detection.
                        detectorScope.cancel()
                    }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * 获取 assets/demo/ 目录下的 .jpg 图片列表
     */
    private fun getDemoImages(): List<String> {
        // A failed listing caches an empty list, so later calls do not retry and demo mode keeps
        // reporting no images.
        if (demoImages == null) {
            demoImages = try {
                context.assets.list("demo")?.filter { it.endsWith(".jpg") } ?: emptyList()
            } catch (e: Exception) {
                StreamLogger.e("NativeVideoView", "获取 demo 图片列表失败: ${e.message}")
                emptyList()
            }
        }
        return demoImages ?: emptyList()
    }

    /**
     * 随机选择一张示例图
     */
    private fun loadRandomDemoImage(): Bitmap? {
        val images = getDemoImages()
        if (images.isEmpty()) {
            StreamLogger.w("NativeVideoView", "没有找到 demo 图片")
            return null
        }
        // images is non-empty here, so random() cannot throw.
        val randomImageName = images.random()
        StreamLogger.i("NativeVideoView", "使用 demo 图片: $randomImageName")
            
        return try {
            // use closes the asset stream even when decoding throws; decodeStream returns null for
            // data it cannot decode, which callers treat as a failed capture.
            context.assets.open("demo/$randomImageName").use { inputStream ->
                BitmapFactory.decodeStream(inputStream)
            }
        } catch (e: Exception) {
            StreamLogger.e("NativeVideoView", "加载 demo 图片失败: ${e.message}")
            null
        }
    }
    
    /**
     * 异步捕获图像并处理
     * useDemoImage=true 时使用随机示例图,否则使用TextureView或PixelCopy截图
     */
    private fun captureImageAsync(callback: (Bitmap?, ByteArray?) -> Unit) {
        // useDemoImage is a compile-time constant, so a build takes only one of these two paths.
        if (useDemoImage) {
            // 使用随机示例图
            val bitmap = loadRandomDemoImage()
            processBitmap(bitmap, callback)
        } else {
            // 使用TextureView或PixelCopy截图（异步）
            copyFromTextureViewAsync { bitmap ->
                processBitmap(bitmap, callback)
            }
        }
    }
    
    /**
     * 处理Bitmap,转换为byte[]
     */
    private fun processBitmap(bitmap: Bitmap?, callback: (Bitmap?, ByteArray?) -> Unit) {
        // A failed capture reaches the callback synchronously on the caller's thread, with both
        // values null.
        if (bitmap == null) {
            callback(null, null)
            return
        }
        
        // JPEG compression runs on Dispatchers.Default to keep it off the main thread; if the
        // scope has been cancelled, the launch does not run and the callback is never called.
        detectorScope.launch {
            val baos = ByteArrayOutputStream()
                // Quality 95 of 100; the bytes are what Flutter receives as the screenshot.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos)
                val imageBytes = baos.toByteArray()
                
                // 创建副本用于检测,然后回收原始Bitmap
                val bitmapCopy = bitmap.copy(bitmap.config, false)
                // Reference comparison: the original is recycled only when copy produced a
                // distinct object, so the callback never receives a recycled bitmap.
                if (bitmap != bitmapCopy) {
                    bitmap.recycle()
                }
                
                // 回主线程返回
                android.os.Handler(android.os.Looper.getMainLooper()).post {
                    // Runs on the main thread, where MethodChannel results and replies must be
                    // delivered.
                    callback(bitmapCopy, imageBytes)
                }
            }
    }
    
    /**
     * 异步从TextureView复制图像
     * usePixelCopy=true: PixelCopy
     * usePixelCopy=false: getBitmap()
     */
    private fun copyFromTextureViewAsync(callback: (Bitmap?) -> Unit) {
        val width = textureView.width
        val height = textureView.height
        
        // A view that has not been laid out yet has zero size and cannot be captured, so the
        // capture reports null instead.
        if (width <= 0 || height <= 0) {
            StreamLogger.w("NativeVideoView", "TextureView 尺寸无效: ${width}x${height}")
            callback(null)
            return
        }
        
        if (!usePixelCopy) {
            StreamLogger.d("NativeVideoView", "captureImage: PixelCopy disabled, using getBitmap()")
            // getBitmap() copies the texture's current frame synchronously on the calling thread.
            callback(textureView.bitmap)
            return
        }
        
        // PixelCopy 截图
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        
        val surfaceTexture = textureView.surfaceTexture
        if (surfaceTexture == null) {
            StreamLogger.w("NativeVideoView", "SurfaceTexture 为空，无法 PixelCopy")
            bitmap.recycle()
            callback(null)
            return
        }
        
        // A separate Surface wraps the same SurfaceTexture just for this copy, so the player's
        // surface field is not touched; the wrapper is released in the completion callback.
        val surface = Surface(surfaceTexture)
        // The completion listener runs on the main looper, so both the success and the fallback
        // path call back on the main thread.
        PixelCopy.request(surface, bitmap, { copyResult ->
            surface.release()
            if (copyResult == PixelCopy.SUCCESS) {
                callback(bitmap)
            } else {
                // PixelCopy 失败降级到 getBitmap
                StreamLogger.w("NativeVideoView", "PixelCopy 失败: $copyResult, fallback getBitmap")
                bitmap.recycle()
                // Falls back to the view's own snapshot, which can also be null.
                callback(textureView.bitmap)
            }
        }, android.os.Handler(android.os.Looper.getMainLooper()))
    }
    
    /**
     * The catch only covers exceptions thrown before capture goes asynchronous; later failures
     * arrive as null bytes in the callback.
     */
    private fun captureScreenshot(result: MethodChannel.Result) {
        try {
            // Only the JPEG bytes go to Flutter, so the bitmap copy is recycled right away.
            captureImageAsync { bitmap, imageBytes ->
                bitmap?.recycle()
                result.success(imageBytes)
            }
        } catch (e: Exception) {
            StreamLogger.e("NativeVideoView", "截图失败: ${e.message}")
            result.success(null)
        }
    }
    
    /**
     * Answers Flutter with the image bytes first and delivers detections later through
     * "onCirclesDetected"; one result is sent per call, either null or the bytes.
     */
    private fun captureAndDetect(result: MethodChannel.Result) {
        try {
            // Both values must be present; a null copy with valid bytes also yields null here.
            captureImageAsync { bitmap, imageBytes ->
                if (bitmap == null || imageBytes == null) {
                    result.success(null)
                    return@captureImageAsync
                }
                
                // 立即返回图片数据给Flutter(不等待检测)
                result.success(imageBytes)
                
                // 后台异步检测
                detectorScope.launch {
                    try {
                        // synchronized returns the detected list to circles; the lock serializes
                        // this with reloadModel and the "dispose" channel call.
                        val circles = synchronized(detectorLock) {
                            // After the "dispose" channel call has cancelled the scope, a
                            // detection that was waiting for the lock exits here without touching
                            // the closed detector; the finally block still recycles the bitmap.
                            if (!isActive) return@launch
                            // 懒加载ONNX检测器:第一次调用时初始化
                            if (onnxDetector == null) {
                                onnxDetector = OnnxCircleDetector(context, onnxConfig)
                                StreamLogger.i("NativeVideoView", "ONNX检测器初始化完成，配置: inputSize=${onnxConfig.inputSize}, numFeatures=${onnxConfig.numFeatures}")
                            }
                            
                            // 使用ONNX查找圆心
                            onnxDetector?.detect(bitmap) ?: emptyList()
                        }
                        
                        // An empty list is still sent to Flutter, so Dart receives a result even
                        // when nothing was found.
                        StreamLogger.i("NativeVideoView", "ONNX 检测完成，找到 ${circles.size} 个圆形")
                        
                        // 转换为Map列表
                        val circlesData = circles.map { circle ->
                            mapOf(
                                "cx" to circle.cx,
                                "cy" to circle.cy,
                                "radius" to circle.r,
                                "confidence" to circle.confidence,
                                "className" to circle.className
                            )
                        }
                        
                        // 发送检测结果到Flutter
                        val callbackData = mapOf(
                            "circles" to circlesData,
                            "imageWidth" to bitmap.width,
                            "imageHeight" to bitmap.height
                        )
                        
                        // imageWidth and imageHeight give the size of the analysed bitmap, which
                        // the circle coordinates presumably refer to.
                        notifyFlutter("onCirclesDetected", callbackData)
                    } catch (e: Exception) {
                        StreamLogger.e("NativeVideoView", "ONNX 检测失败: ${e.message}")
                    } finally {
                        // The bitmap is owned by this coroutine from here on and is recycled on
                        // success, failure or early exit.
                        bitmap.recycle()
                    }
                }
            }
        } catch (e: Exception) {
            StreamLogger.e("NativeVideoView", "截图失败: ${e.message}")
            result.success(null)
        }
    }
    
    /**
     * invokeMethod must run on the main thread, and detection and player callbacks arrive on other
     * threads, so every outgoing call is posted through the main looper.
     */
    private fun notifyFlutter(method: String, arguments: Map<String, Any?>? = null) {
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            channel.invokeMethod(method, arguments)
        }
    }

    override fun getView(): View {
        return textureView
    }

    /**
     * Clears the ready flag first so an "isSurfaceReady" query answers false once teardown starts.
     */
    override fun dispose() {
        isSurfaceReady = false
        videoPlayer?.release()
        videoPlayer = null
        surface?.release()
        surface = null
    }

    // SurfaceTextureListener implementation
    override fun onSurfaceTextureAvailable(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        StreamLogger.i("NativeVideoView", "Surface已创建 - 大小=${width}x${height}")
        // A Surface is created on each availability, so a texture that is destroyed and later
        // becomes available again gets a fresh player.
        surface = Surface(surfaceTexture)
        // Create video player and notify Flutter
        // surface was assigned just above, so the !! cannot fail here.
        videoPlayer = VideoPlayer(surface!!) { method, arguments ->
            notifyFlutter(method, arguments)
        }
        // Set only after the player exists, so a "connect" sent after Dart sees true finds a
        // player.
        isSurfaceReady = true
        notifyFlutter("onSurfaceReady")
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        StreamLogger.d("NativeVideoView", "Surface大小变化 - 新大小=${width}x${height}")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        StreamLogger.i("NativeVideoView", "Surface已销毁")
        // Same teardown as dispose(); both null their fields, so either may run first without a
        // double release.
        isSurfaceReady = false
        videoPlayer?.release()
        videoPlayer = null
        this.surface?.release()
        this.surface = null
        // Returning true lets the TextureView release the SurfaceTexture itself, now that no
        // player or Surface uses it.
        return true
    }

    /**
     * Frame updates need no handling; capture reads the texture on demand.
     */
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
