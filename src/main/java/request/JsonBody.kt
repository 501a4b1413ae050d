/*
 * Gives each request body a UTF-8 JSON media type by default.
 */
@file:Suppress("DEPRECATION_ERROR")

package request

import okhttp3.MediaType

/**
 * 描述:请求标识
 */
interface JsonBody {
    fun mediaType(): MediaType {
        return MediaType.parse("application/json;charset=utf-8")!!
    }
}
