package com.mivibex.tvlock

import android.content.Context
import java.io.File

/**
 * مجلدات الوسائط في مساحة التطبيق: هي نفسها التي يقرؤها جدار الوسائط (VideoWall.dirs)،
 * فما يُرفع أو يُنزَّل يظهر عليه. بلا تخزين خارجي تُستعمل مجلدات داخل ملفات التطبيق.
 */
object MediaDirs {
    fun videosDir(ctx: Context): File = dir(ctx, "videos")

    fun imagesDir(ctx: Context): File = dir(ctx, "images")

    private fun dir(ctx: Context, name: String): File =
        ctx.getExternalFilesDir(name) ?: File(ctx.filesDir, name)
}
