/*
 * A QuickJS plugin whose setup exposes one Java-backed method to scripts, while close does
 * nothing.
 */
package com.transsion.quickjs.plugin

import com.quickjs.JSArray
import com.quickjs.JSContext
import com.quickjs.JSFunction
import com.quickjs.JSObject
import com.quickjs.Plugin

class AddFunctionPlugin : Plugin() {

    // Registers addFunction(fn, name), which binds fn on the context under name.
    override fun setup(context: JSContext?) {
        context?.registerJavaMethod({ receiver: JSObject?, argsJS: JSArray? ->
            val func = argsJS?.get(0) as JSFunction
            val funcName = argsJS?.getString(1)
            // Stored as a property of the context itself, so the function becomes reachable there
            // by funcName.
            context.set(funcName, func)
        }, "addFunction")
    }

    override fun close(context: JSContext?) {
    }
}
