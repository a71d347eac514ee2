/*
 * Holds one config entry's nullable type, key, value and file strings.
 */
package com.transsion.quickjs.api

import androidx.annotation.Keep

@Keep
data class CodeItem(
    val configType: String? = null,
    val key: String? = null,
    val value: String? = null,
    val file: String? = null,
)
