/*
 * Declares a Retrofit suspend call that fetches JS config, wrapped in a BaseDto of JSConfigBean
 * that may be null.
 */
package com.transsion.quickjs.api

import com.tn.lib.net.bean.BaseDto
import com.tn.lib.net.env.Host
import retrofit2.http.GET
import retrofit2.http.Query

interface QuickJSAPI {

    /**
     * By default it sends Host.host, asks for every key with "all", and passes an empty version.
     */
    @GET("/wefeed-mobile-bff/app/js-config")
    suspend fun getJsConfig(
        @Query("host") host: String = Host.host,
        @Query("keys") keys: String = "all",
        @Query("version") version: String? = "",
    ): BaseDto<JSConfigBean>?
}
