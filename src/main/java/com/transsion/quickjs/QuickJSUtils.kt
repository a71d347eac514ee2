package com.transsion.quickjs

import android.content.Context
import com.quickjs.JSContext
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets

fun JSContext.addJSMethod(js: String?, methodName: String, fileName: String) {
    if (js.isNullOrEmpty()) {
        return
    }
    context.executeScript("addFunction(${js}, '${methodName}')", fileName)
}

fun readAssetFile(fileName: String, context: Context): String? {
    var `is`: InputStream? = null
    try {
        `is` = context.getAssets().open(fileName)
        val size: Int = `is`.available()
        val buffer = ByteArray(size)
        `is`.read(buffer)
        `is`.close()
        return String(buffer, StandardCharsets.UTF_8)
    } catch (ex: IOException) {
        ex.printStackTrace()
        return null
    }
}
