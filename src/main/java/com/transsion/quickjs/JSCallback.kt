/*
 * Receives a JS function's outcome: the result, or an error message and code.
 */
package com.transsion.quickjs

interface JSCallback {
    fun onSuccess(result: Any?)
    fun onFailed(message: String?, code: Int)
}
