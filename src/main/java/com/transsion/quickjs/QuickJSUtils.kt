/*
 * Helpers that add a JavaScript function to a context through a script, and that read a bundled
 * asset file as UTF-8 text.
 */
package com.transsion.quickjs

import android.content.Context
import com.quickjs.JSContext
import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * Does nothing for null or empty js; otherwise js is inserted as source text into an addFunction
 * call.
 */
fun JSContext.addJSMethod(js: String?, methodName: String, fileName: String) {
    if (js.isNullOrEmpty()) {
        return
    }
    context.executeScript("addFunction(${js}, '${methodName}')", fileName)
}

/**
 * Returns null on IOException.
 */
fun readAssetFile(fileName: String, context: Context): String? {
    try {
        val inputStream = context.assets.open(fileName)
        val size = inputStream.available()
        val buffer = ByteArray(size)
        inputStream.read(buffer)
        inputStream.close()
        return String(buffer, StandardCharsets.UTF_8)
    } catch (ex: IOException) {
        ex.printStackTrace()
        return null
    }
}
