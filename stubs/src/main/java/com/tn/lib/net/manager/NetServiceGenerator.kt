// Stand-in for the maker's NetServiceGenerator: Retrofit with Gson at the URL -Dnet.base.url.
package com.tn.lib.net.manager

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetServiceGenerator private constructor() {
    fun <T> getService(api: Class<T>): T = Retrofit.Builder()
        .baseUrl(System.getProperty("net.base.url", "http://localhost:8080/"))
        .addConverterFactory(GsonConverterFactory.create()).build().create(api)

    companion object {
        private val instance = NetServiceGenerator()

        @JvmStatic
        fun getInstance() = instance
    }
}
