package com.lorvavel

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import kotlin.jvm.Throws

object URLDecoder {
    @JvmStatic
    fun decode(text: String, charset: Charset): String {
        // Form decoding, so '+' becomes a space.
        return java.net.URLDecoder.decode(text, charset.name())
    }

    @JvmStatic
    @Throws(UnsupportedEncodingException::class)
    fun decode(text: String, encoding: String): String {
        return java.net.URLDecoder.decode(text, encoding)
    }
}
