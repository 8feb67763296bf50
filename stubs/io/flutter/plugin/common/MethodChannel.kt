// Stand-in for Flutter's embedding, which no registry here serves: a plain replacement with only what
// app.nativeplayer calls, so that its code runs with Robolectric as the Android host.
package io.flutter.plugin.common

/** Carries method calls from the Dart side to the handler registered for each channel name. */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Plays the Dart side: sends [call] to the handler of [channel]; false when none is registered. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result): Boolean {
        // Unlike Flutter, which passes encoded messages and turns handler exceptions into error
        // replies, this calls the handler directly and lets exceptions through.
        val handler = handlers[channel] ?: return false
        handler.onMethodCall(call, result)
        return true
    }
}

class MethodCall(val method: String, private val arguments: Map<String, Any?> = emptyMap()) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
