package com.mivibex.tvlock

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * مجلدات الوسائط في مساحة التطبيق: هي نفسها التي يقرؤها جدار الوسائط (VideoWall.dirs)،
 * فما يُرفع أو يُنزَّل يظهر عليه. بلا تخزين خارجي للتطبيق يُستعمل المجلد المشترك الذي يقرؤه الجدار أيضًا.
 */
object MediaDirs {
    fun videosDir(ctx: Context): File = dir(ctx, "videos")

    fun imagesDir(ctx: Context): File = dir(ctx, "images")

    private fun dir(ctx: Context, name: String): File =
        ctx.getExternalFilesDir(name) ?: File(Environment.getExternalStorageDirectory(), VideoWall.SHARED_DIR)
}
