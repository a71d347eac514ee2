// Stand-in for the maker's com.tn.lib.logger.Logger: writes to android.util.Log.
package com.tn.lib.logger

import android.util.Log

object Logger {
    fun d(tag: String, msg: String, save: Boolean = false) = Log.d(tag, msg)

    fun e(tag: String, msg: String, save: Boolean = false) = Log.e(tag, msg)
}
