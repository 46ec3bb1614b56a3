package com.lorvavel

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.jvm.Throws

object URLEncoder {
    @JvmStatic
    fun encode(text: String, charset: Charset): String {
        // Form encoding: spaces become '+', not %20.
        return java.net.URLEncoder.encode(text, charset.name())
    }

    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun encode(text: String, encoding: String): String {
        return java.net.URLEncoder.encode(text, encoding)
    }
}
