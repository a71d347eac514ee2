// Stand-in for com.tencent.mmkv.MMKV, native code that can't load on the JVM: each id is a
// SharedPreferences file of the context that the app gives to initialize at start.
package com.tencent.mmkv

import android.content.Context

class MMKV private constructor(private val id: String) {
    private val preferences get() = context!!.getSharedPreferences(id, Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String?): String? = preferences.getString(key, defaultValue)

    fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

    companion object {
        private var context: Context? = null

        // Returns nothing, whereas MMKV's initialize returns its root directory.
        @JvmStatic
        fun initialize(context: Context) {
            this.context = context.applicationContext
        }

        @JvmStatic
        fun mmkvWithID(id: String) = MMKV(id)
    }
}
