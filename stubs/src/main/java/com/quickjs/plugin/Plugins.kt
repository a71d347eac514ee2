// Stand-in for com.quickjs (see ../QuickJS.kt): console to android.util.Log; setTimeout(fn, ms)
// calls fn once after ms, unless the context was closed by then.
package com.quickjs.plugin

import android.util.Log
import com.quickjs.JSArray
import com.quickjs.JSContext
import com.quickjs.JSFunction
import com.quickjs.JSObject
import com.quickjs.JavaVoidCallback
import com.quickjs.Plugin
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ConsolePlugin : Plugin() {
    override fun setup(context: JSContext?) {
        val console = context!!.executeScript("this.console = {}", "console.js") as JSObject
        mapOf("log" to Log.DEBUG, "info" to Log.INFO, "warn" to Log.WARN, "error" to Log.ERROR).forEach {
            console.set(it.key, JSFunction(context, JavaVoidCallback { _, args ->
                Log.println(it.value, "console", args!!.values.joinToString(" "))
            }))
        }
    }

    override fun close(context: JSContext?) {
    }
}

class SetTimeoutPlugin : Plugin() {
    override fun setup(context: JSContext?) {
        context?.registerJavaMethod({ _, args ->
            val function = args!!.get(0) as JSFunction
            val delay = (args.values.getOrNull(1) as? Number)?.toLong() ?: 0L
            timer.schedule({ if (!context.closed) function.call(JSArray(context)) }, delay, TimeUnit.MILLISECONDS)
        }, "setTimeout")
    }

    override fun close(context: JSContext?) {
    }

    private companion object {
        val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "setTimeout").apply { isDaemon = true } }
    }
}
