// Stand-in for the com.quickjs engine, Android native code that can't load on the JVM: runs
// scripts on Mozilla Rhino.
package com.quickjs

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.ScriptRuntime
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

class QuickJS private constructor() {
    private val contexts = mutableListOf<JSContext>()

    fun createContext() = JSContext().also { contexts.add(it) }

    /**
     * Unlike the library, which also frees the native runtime, this close only closes each context
     * made by createContext; a context closed earlier is not closed again.
     */
    fun close() = contexts.forEach { it.close() }

    companion object {
        @JvmStatic
        fun createRuntime() = QuickJS()
    }
}

open class JSObject internal constructor(private val jsContext: JSContext?, scriptable: Scriptable?) {
    open val context: JSContext get() = jsContext!!
    internal open val scriptable: Scriptable? = scriptable

    fun set(key: String?, value: Any?): JSObject {
        context.enter { ScriptableObject.putProperty(scriptable, key, toJS(it, context.scriptable, value)) }
        return this
    }
}

class JSContext internal constructor() : JSObject(null, null) {
    override val context get() = this
    override val scriptable: ScriptableObject = enter { it.initStandardObjects() }
    private val plugins = mutableListOf<Plugin>()

    @Volatile
    internal var closed = false

    internal fun <T> enter(action: (Context) -> T): T = ContextFactory.getGlobal().call { action(it) }

    fun executeScript(source: String?, fileName: String?): Any? =
        enter { toJava(this, it.evaluateString(scriptable, source, fileName, 1, null)) }

    fun executeFunction(name: String, args: JSArray?): Any? = enter { cx ->
        val function = ScriptableObject.getProperty(scriptable, name)
        if (function !is Function) throw ScriptRuntime.notFunctionError(function, name)
        toJava(this, function.call(cx, scriptable, scriptable, args?.toJS(cx) ?: emptyArray()))
    }

    fun registerJavaMethod(callback: JavaVoidCallback, name: String) {
        set(name, JSFunction(this, callback))
    }

    fun addPlugin(plugin: Plugin) {
        plugin.setup(this)
        plugins.add(plugin)
    }

    /**
     * Unlike the library's close, which also releases the native context, this close only calls
     * each plugin's close once and sets closed; the Rhino scope stays usable, so later scripts
     * still run.
     */
    fun close() {
        if (!closed) plugins.forEach { it.close(this) }
        closed = true
    }
}

class JSArray internal constructor(context: JSContext?, internal val values: MutableList<Any?>) : JSObject(context, null) {
    constructor(context: JSContext?) : this(context, mutableListOf())

    fun push(value: Any?) = apply { values.add(value) }

    fun get(index: Int) = values[index]

    fun getString(index: Int) = values[index] as String?

    internal fun toJS(cx: Context) = values.map { toJS(cx, context.scriptable, it) }.toTypedArray()
}

class JSFunction internal constructor(context: JSContext?, function: Function) : JSObject(context, function) {
    constructor(context: JSContext?, callback: JavaCallback) : this(context, JavaFunction(context!!, callback::invoke))

    constructor(context: JSContext?, callback: JavaVoidCallback) : this(context, JavaFunction(context!!, callback::invoke))

    internal fun call(args: JSArray) = context.enter {
        toJava(context, (scriptable as Function).call(it, context.scriptable, context.scriptable, args.toJS(it)))
    }
}

fun interface JavaCallback {
    fun invoke(receiver: JSObject?, args: JSArray?): Any?
}

fun interface JavaVoidCallback {
    fun invoke(receiver: JSObject?, args: JSArray?)
}

abstract class Plugin {
    abstract fun setup(context: JSContext?)

    abstract fun close(context: JSContext?)
}

private class JavaFunction(val context: JSContext, val body: (JSObject?, JSArray?) -> Any?) : BaseFunction() {
    init {
        ScriptRuntime.setFunctionProtoAndParent(this, context.scriptable)
    }

    override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? {
        val params = JSArray(context, args.map { toJava(context, it) }.toMutableList())
        return toJS(cx, scope, body(thisObj?.let { JSObject(context, it) }, params))
    }
}

private fun toJava(context: JSContext, value: Any?): Any? = when {
    value == null || Undefined.isUndefined(value) -> null
    value is CharSequence -> value.toString()
    value is Number -> value.toDouble().let { if (it % 1.0 == 0.0 && it >= Int.MIN_VALUE && it <= Int.MAX_VALUE) it.toInt() else it }
    value is Function -> JSFunction(context, value)
    value is NativeArray -> JSArray(context, value.map { toJava(context, it) }.toMutableList())
    value is Scriptable -> JSObject(context, value)
    else -> value
}

private fun toJS(cx: Context, scope: Scriptable, value: Any?): Any? = when (value) {
    is JSArray -> cx.newArray(scope, value.toJS(cx))
    is JSObject -> value.scriptable
    else -> Context.javaToJS(value, scope)
}
