/*
 * Hosts the Flutter UI and connects it to the native log system and a native video view. When the
 * engine is set up, it starts StreamLogger, writes a startup block of app, device and decoder
 * details, registers the "native_video_view" platform view factory, and opens the "stream_logger"
 * MethodChannel. Dart calls on that channel go either to StreamLogger (to write, read, list or
 * clear logs) or to the share helpers. The share helpers turn log files into FileProvider content
 * URIs and hand them to the system chooser. StreamLogger.init is called before any other logging
 * in this class.
 */
package com.ai.bb.camera

import android.content.Intent
import android.media.MediaCodecList
import android.os.Build
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File

class MainActivity : FlutterActivity() {

    /**
     * The Dart side must use this same channel name, or its calls never reach the handler below.
     */
    private val loggerChannel = "stream_logger"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // 初始化日志系统
        StreamLogger.init(this)
        // Runs right after init, so the startup banner is among the first lines of the log.
        logSystemInfo()

        // 注册 PlatformView（原生视频渲染）
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_video_view",
            NativeVideoViewFactory(flutterEngine)
        )

        // MethodChannel：供 Dart 层写入日志、获取日志内容、分享日志
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, loggerChannel).apply {
            // Every branch replies exactly once. Unknown method names get notImplemented, so the
            // Dart future fails with MissingPluginException instead of waiting forever.
            setMethodCallHandler { call, result ->
                when (call.method) {
                    "writeLog" -> {
                        // Missing arguments fall back to defaults. For example, a call carrying
                        // only message "x" logs "x" at info level under tag "Dart".
                        val tag = call.argument<String>("tag") ?: "Dart"
                        val level = call.argument<String>("level") ?: "I"
                        val message = call.argument<String>("message") ?: ""
                        // Any level other than D, W or E, including "I" or an unknown letter such
                        // as "V", is logged at info.
                        when (level) {
                            "D" -> StreamLogger.d(tag, message)
                            "W" -> StreamLogger.w(tag, message)
                            "E" -> StreamLogger.e(tag, message)
                            else -> StreamLogger.i(tag, message)
                        }
                        result.success(null)
                    }
                    "getLogContent" -> {
                        result.success(StreamLogger.getCurrentLogContent())
                    }
                    "getLogFiles" -> {
                        val files = StreamLogger.getLogFiles(this@MainActivity)
                        // Paths are sent as plain strings because File objects cannot pass through
                        // the channel codec.
                        result.success(files.map { it.absolutePath })
                    }
                    "shareLog" -> {
                        // shareCurrentLog catches its own errors, so success is reported even when
                        // there is no file or sharing fails. Dart only learns of such failures
                        // through the log.
                        shareCurrentLog()
                        result.success(null)
                    }
                    "shareAllLogs" -> {
                        shareAllLogs()
                        result.success(null)
                    }
                    "clearLogs" -> {
                        StreamLogger.clearAllLogs(this@MainActivity)
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * 分享当前日志文件
     */
    private fun shareCurrentLog() {
        try {
            val logFiles = StreamLogger.getLogFiles(this)
            if (logFiles.isEmpty()) {
                StreamLogger.w("MainActivity", "没有日志文件可分享")
                return
            }

            // Only the first file in the list StreamLogger returns is shared, so which file that
            // is depends on StreamLogger's ordering.
            val logFile = logFiles.first()
            shareLogFile(logFile)

        } catch (e: Exception) {
            StreamLogger.e("MainActivity", "分享日志失败: ${e.message}")
        }
    }
    
    /**
     * 分享所有日志文件
     */
    private fun shareAllLogs() {
        try {
            val logFiles = StreamLogger.getLogFiles(this)
            if (logFiles.isEmpty()) {
                StreamLogger.w("MainActivity", "没有日志文件可分享")
                return
            }

            // The authority must match a FileProvider declared for this package whose paths cover
            // the log files. Otherwise getUriForFile throws IllegalArgumentException, which the
            // catch below logs.
            val fileUris = logFiles.map { file ->
                FileProvider.getUriForFile(
                    this,
                    "${packageName}.fileprovider",
                    file
                )
            }
            
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND_MULTIPLE
                type = "text/plain"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(fileUris))
                // The read grant lets the receiving app open the content URIs without needing
                // storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            // createChooser makes the system show the app picker each time instead of using a
            // remembered default app.
            startActivity(Intent.createChooser(shareIntent, "分享日志"))
            // Reached only after the chooser has started. An exception at any earlier step skips
            // this line and goes to the catch.
            StreamLogger.i("MainActivity", "开始分享所有日志文件 (${logFiles.size}个)")

        } catch (e: Exception) {
            StreamLogger.e("MainActivity", "分享所有日志失败: ${e.message}")
        }
    }
    
    /**
     * 分享指定日志文件
     */
    private fun shareLogFile(file: File) {
        try {
            val logFileUri = FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file
            )
            
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, logFileUri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            startActivity(Intent.createChooser(shareIntent, "分享日志"))
            StreamLogger.i("MainActivity", "开始分享日志: ${file.name}")

        } catch (e: Exception) {
            StreamLogger.e("MainActivity", "分享日志文件失败: ${e.message}")
        }
    }

    /**
     * 记录系统信息（应用启动时）
     */
    private fun logSystemInfo() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val versionName = pInfo.versionName ?: "unknown"
            // longVersionCode exists only from API 28. Older devices read the deprecated int
            // versionCode and widen it to Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pInfo.longVersionCode
            else @Suppress("DEPRECATION") pInfo.versionCode.toLong()

            val androidVersion = Build.VERSION.RELEASE
            val androidSdk = Build.VERSION.SDK_INT
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            val brand = Build.BRAND

            // 检查解码器支持
            val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            // A format counts as supported if any decoder, meaning a codec that is not an encoder,
            // lists its MIME type, compared ignoring case. Profiles, levels and resolutions are
            // not checked.
            val hevcSupported = codecList.codecInfos.any { !it.isEncoder && it.supportedTypes.any { t -> t.equals("video/hevc", ignoreCase = true) } }
            val h264Supported = codecList.codecInfos.any { !it.isEncoder && it.supportedTypes.any { t -> t.equals("video/avc", ignoreCase = true) } }

            StreamLogger.i("MainActivity", "==================== 应用启动 ====================")
            StreamLogger.i("MainActivity", "应用版本: $versionName (build $versionCode)")
            StreamLogger.i("MainActivity", "Android版本: $androidVersion (SDK $androidSdk)")
            StreamLogger.i("MainActivity", "设备信息: $brand $model (制造商: $manufacturer)")
            StreamLogger.i("MainActivity", "解码器支持: H265=${if (hevcSupported) "是" else "否"}, H264=${if (h264Supported) "是" else "否"}")
            StreamLogger.i("MainActivity", "=================================================")
        } catch (e: Exception) {
            StreamLogger.e("MainActivity", "获取系统信息失败: ${e.message}")
        }
    }

    override fun onDestroy() {
        // Logged before super.onDestroy so the entry is written before the activity is torn down.
        StreamLogger.i("MainActivity", "应用销毁")
        super.onDestroy()
    }
}
