// Stand-in for the maker's UtilApplication: the Application that the app sets at start.
package com.tn.lib.util

import android.app.Application

object UtilApplication {
    private var application: Application? = null

    fun init(application: Application) {
        this.application = application
    }

    fun getApplication() = application
}
