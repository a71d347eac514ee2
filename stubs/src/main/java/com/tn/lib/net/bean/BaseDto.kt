// Stand-in for the maker's com.tn.lib.net.bean.BaseDto: a server answer.
package com.tn.lib.net.bean

data class BaseDto<T>(val code: Int = 0, val data: T? = null)
