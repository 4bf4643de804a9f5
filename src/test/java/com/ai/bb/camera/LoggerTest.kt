/*
 * Checks StreamLogger through the stream_logger channel and MainActivity's start. It covers system
 * information in the log, writeLog levels and defaults, how many files start keeps, sharing one or
 * all logs, clearing, and a new file once the current one passes 5 MB. oldLogs plants files before
 * Dart() starts the activity, because start is when old files are pruned and a new one is made.
 * Shared intents are taken from the chooser the activity started and compared with FileProvider
 * content URIs under stream_logs.
 */
package com.ai.bb.camera

import android.content.Intent
import android.net.Uri
import android.view.TextureView
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoggerTest {
    private val logger = "stream_logger"
    /**
     * The directory the logger writes to under files/.
     */
    private val logsDir = File(RuntimeEnvironment.getApplication().filesDir, "stream_logs")

    @After
    fun tearDown() = StreamLogger.release()

    /** Old log files, the last one newest. */
    private fun oldLogs(count: Int) = (1..count).map { i ->
        File(logsDir.apply { mkdirs() }, "stream_old$i.log").apply { writeText("old $i\n"); setLastModified(1_000_000L * i) }
    }

    @Suppress("DEPRECATION")
    private fun shared(dart: Dart): Intent? =
        shadowOf(dart.activity).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT)

    private fun uri(file: File) = Uri.parse("content://com.ai.bb.camera.fileprovider/stream_logs/${file.name}")

    @Test
    fun startLogsSystemInfoAndRegistersTheView() {
        val dart = Dart()
        dart.awaitLog("解码器支持: H265=是, H264=是")
        assertTrue("应用版本: 1.0.0 (build 1)" in dart.log())
        assertTrue(dart.createView(0).getView() is TextureView)
    }

    @Test
    fun writeLogLevelsAndDefaults() {
        val dart = Dart()
        for (level in listOf("D", "W", "E", "X")) {
            // The unknown level X is logged as I, as the check below shows.
            assertNull(dart.call(logger, "writeLog", mapOf("tag" to "T", "level" to level, "message" to "m$level")))
        }
        dart.call(logger, "writeLog")
        dart.awaitLog("[I] Dart: \n")
        for (line in listOf("[D] T: mD", "[W] T: mW", "[E] T: mE", "[I] T: mX")) assertTrue(line, line in dart.log())
    }

    @Test
    fun startKeepsFiveFilesAndGetLogFilesListsNewestFirst() {
        // Six planted files plus the new one make seven. Start keeps five: the current file plus
        // old3 to old6, newest first.
        val old = oldLogs(6)
        val dart = Dart()
        dart.awaitLog("日志系统初始化完成")
        // The current file's name starts with stream_2, unlike the planted stream_old files.
        val current = StreamLogger.getLogFiles(dart.activity).first { it.name.startsWith("stream_2") }
        val expected = listOf(current) + old.drop(2).reversed()
        assertEquals(expected.map { it.absolutePath }, dart.call(logger, "getLogFiles"))
    }

    @Test
    fun shareLogSendsTheNewestFile() {
        oldLogs(1)
        val dart = Dart()
        dart.awaitLog("日志系统初始化完成")
        dart.call(logger, "shareLog")
        val intent = shared(dart)!!
        assertEquals(Intent.ACTION_SEND, intent.action)
        @Suppress("DEPRECATION")
        assertEquals(uri(StreamLogger.getLogFiles(dart.activity).first()), intent.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun shareLogWithoutFilesWarns() {
        val dart = Dart()
        dart.awaitLog("日志系统初始化完成")
        // Deleting every file, the current one included, leaves shareLog nothing to send.
        logsDir.listFiles()!!.forEach { it.delete() }
        dart.call(logger, "shareLog")
        dart.awaitLog("[W] MainActivity: 没有日志文件可分享")
        assertNull(shared(dart))
    }

    @Test
    fun shareAllLogsSendsEveryFile() {
        oldLogs(2)
        val dart = Dart()
        dart.awaitLog("日志系统初始化完成")
        dart.call(logger, "shareAllLogs")
        val intent = shared(dart)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.action)
        @Suppress("DEPRECATION")
        assertEquals(StreamLogger.getLogFiles(dart.activity).map(::uri), intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun clearLogsDeletesEveryFileAndStartsANewOne() {
        val old = oldLogs(2)
        val dart = Dart()
        dart.awaitLog("日志系统初始化完成")
        dart.call(logger, "clearLogs")
        dart.awaitLog("所有日志已清除")
        assertTrue(old.none { it.exists() })
        assertEquals(1, StreamLogger.getLogFiles(dart.activity).size)
        // The start line is gone, so the new file holds none of the old content.
        assertTrue("日志系统初始化完成" !in dart.log())
    }

    @Test
    fun aNewFileStartsPastFiveMegabytes() {
        val dart = Dart()
        val first = StreamLogger.getLogFiles(dart.activity).first()
        // Five writes of 1 MiB each take the first file past 5 MB.
        repeat(5) { dart.call(logger, "writeLog", mapOf("message" to "x".repeat(1 shl 20))) }
        dart.await("5 MB written") { first.length() > 5 shl 20 }
        // Waits so the next file gets a different name.
        Thread.sleep(1100) // file names tell seconds apart
        dart.call(logger, "writeLog", mapOf("message" to "past the limit"))
        dart.awaitLog("past the limit")
        // After the newest file, only the first remains, so exactly one new file was started.
        assertEquals(listOf(first.name), StreamLogger.getLogFiles(dart.activity).drop(1).map { it.name })
        assertTrue("past the limit" !in first.readText())
    }
}
