/*
 * Mirrors log lines to Logcat and, once init has run, to rolling files under filesDir/stream_logs.
 * Each d/i/w/e call writes to Logcat at once and puts a timestamped line on a bounded queue. A
 * single IO coroutine drains that queue and appends to the current file, starting a new file past
 * about 5 MB and pruning older ones. The queue, the current file and its size are shared across
 * threads. Before init or after release, only Logcat gets output.
 */
package com.ai.bb.camera

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 流相关模块专用日志工具
 * 
 * 功能：
 * 1. 同时输出到 Logcat 和文件
 * 2. 按大小自动分割日志文件
 * 3. 自动清理旧日志（保留最近5个文件）
 * 4. 使用队列异步写入文件，不阻塞主线程
 */
object StreamLogger {
    
    private const val TAG = "StreamLogger"
    private const val MAX_LOG_FILES = 5
    private const val MAX_LOG_SIZE = 5 * 1024 * 1024  // 5MB per file
    
    /**
     * Capacity is 1000. Because log uses offer, new lines are dropped when the queue is full, so
     * callers never block.
     */
    private val logQueue = LinkedBlockingQueue<String>(1000)
    private var writerJob: Job? = null
    private var logFile: File? = null
    /**
     * Counts characters rather than bytes, so multibyte text makes files larger on disk than
     * MAX_LOG_SIZE.
     */
    private var currentSize: Long = 0
    
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val fileNameFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    
    @Volatile
    private var isInitialized = false
    
    /**
     * 初始化日志系统
     */
    fun init(context: Context) {
        // Only the first call creates files and the writer. Later calls return at once until
        // release clears the flag.
        if (isInitialized) return
        isInitialized = true
        
        val logsDir = File(context.filesDir, "stream_logs")
        if (!logsDir.exists()) {
            logsDir.mkdirs()
        }
        
        // 清理旧日志
        cleanOldLogs(logsDir)
        
        // 创建新日志文件
        val timestamp = fileNameFormat.format(Date())
        logFile = File(logsDir, "stream_${timestamp}.log")
        currentSize = 0
        
        // 启动异步写入
        writerJob = CoroutineScope(Dispatchers.IO).launch {
            while (isActive) {
                try {
                    // The 100 ms timeout lets the loop re-check isActive. Without it, cancel from
                    // release would not be noticed while the queue is empty.
                    val message = logQueue.poll(100, TimeUnit.MILLISECONDS)
                    if (message != null) {
                        writeToFile(message)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error writing log: ${e.message}")
                }
            }
        }
        
        i(TAG, "日志系统初始化完成: ${logFile?.absolutePath}")
    }
    
    /**
     * 清理旧日志，只保留最近 MAX_LOG_FILES - 1 个，为新文件留出位置
     */
    private fun cleanOldLogs(logsDir: File) {
        try {
            val logFiles = logsDir.listFiles { file ->
                file.name.startsWith("stream_")
            }?.sortedByDescending { it.lastModified() }
            
            // 删除超出保留数量的旧日志
            logFiles?.drop(MAX_LOG_FILES - 1)?.forEach { file ->
                file.delete()
            }
        } catch (e: Exception) {
            Log.e(TAG, "清理旧日志失败: ${e.message}")
        }
    }
    
    /**
     * 写入日志到文件
     */
    private fun writeToFile(message: String) {
        try {
            val file = logFile ?: return
            
            // 检查文件大小，如果超过限制，创建新文件
            if (currentSize > MAX_LOG_SIZE) {
                file.parentFile?.let { cleanOldLogs(it) }
                val timestamp = fileNameFormat.format(Date())
                // The new file is created on disk by the first appendText below.
                logFile = File(file.parentFile, "stream_${timestamp}.log")
                currentSize = 0
            }
            
            logFile?.appendText("$message\n")
            // The +1 counts the newline that appendText adds.
            currentSize += message.length + 1
        } catch (e: Exception) {
            Log.e(TAG, "写入日志失败: ${e.message}")
        }
    }
    
    /**
     * 格式化日志消息
     */
    private fun log(level: String, tag: String, message: String) {
        // Skips file output before init or after release. Logcat output from d/i/w/e still
        // happens.
        if (!isInitialized) return
        
        // SimpleDateFormat is not thread-safe, and log is called from several threads.
        val timestamp = synchronized(dateFormat) { dateFormat.format(Date()) }
        val formattedMessage = "$timestamp [$level] $tag: $message"
        
        // 异步写入队列
        logQueue.offer(formattedMessage)
    }
    
    // 便捷方法
    fun d(tag: String, message: String) {
        Log.d(tag, message)
        log("D", tag, message)
    }
    
    fun i(tag: String, message: String) {
        Log.i(tag, message)
        log("I", tag, message)
    }
    
    fun w(tag: String, message: String) {
        Log.w(tag, message)
        log("W", tag, message)
    }
    
    fun e(tag: String, message: String) {
        Log.e(tag, message)
        log("E", tag, message)
    }
    
    /**
     * 获取所有日志文件
     */
    fun getLogFiles(context: Context): List<File> {
        val logsDir = File(context.filesDir, "stream_logs")
        // Returns files newest first, or an empty list when the directory is missing.
        return logsDir.listFiles { file ->
            file.name.startsWith("stream_")
        }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
    
    /**
     * 获取当前日志内容
     */
    fun getCurrentLogContent(): String {
        return try {
            // Reads the whole current file into memory, which can be about 5 MB. Returns an empty
            // string before init.
            logFile?.readText() ?: ""
        } catch (e: Exception) {
            "读取日志失败: ${e.message}"
        }
    }
    
    /**
     * 清除所有日志
     */
    fun clearAllLogs(context: Context) {
        try {
            val logsDir = File(context.filesDir, "stream_logs")
            // Deletes every file in the directory, not only those named with the stream_ prefix.
            logsDir.listFiles()?.forEach { file ->
                file.delete()
            }
            
            // 创建新日志文件
            val timestamp = fileNameFormat.format(Date())
            logFile = File(logsDir, "stream_${timestamp}.log")
            currentSize = 0
            
            i(TAG, "所有日志已清除")
        } catch (e: Exception) {
            e(TAG, "清除日志失败: ${e.message}")
        }
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // The flag is cleared first so new log calls stop queueing. Lines still in the queue are
        // then discarded unwritten, and a later init starts a fresh file.
        isInitialized = false
        writerJob?.cancel()
        writerJob = null
        logQueue.clear()
    }
}
