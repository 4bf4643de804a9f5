// Stand-in for Flutter's method channels: calls travel between the Android handlers and the Dart
// side in this process as objects, so the codec passes values as they are.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    internal val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private var dartListener: ((String, MethodCall) -> Unit)? = null

    /** The Dart side calls [call] on [channel]; [result] gets Android's answer. */
    fun callFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** The Dart side hears each call that Android invokes, with its channel. */
    fun listenFromDart(listener: (String, MethodCall) -> Unit) {
        dartListener = listener
    }

    internal fun sendToDart(channel: String, call: MethodCall) {
        dartListener?.invoke(channel, call)
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /**
     * Lacks error, which Flutter's MethodChannel.Result also declares, so a handler here answers
     * only with success or notImplemented.
     */
    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    /**
     * Takes no null here, unlike Flutter, where a null handler unregisters the channel.
     */
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.sendToDart(name, MethodCall(method, arguments))
    }
}

interface MessageCodec<T>

class StandardMessageCodec private constructor() : MessageCodec<Any> {
    companion object {
        val INSTANCE = StandardMessageCodec()
    }
}
