/*
 * Wraps a nullable list of CodeItem entries with an optional version.
 */
package com.transsion.quickjs.api

import androidx.annotation.Keep

@Keep
data class JSConfigBean(
    val items: List<CodeItem>? = null,
    val version: String? = null,
)
