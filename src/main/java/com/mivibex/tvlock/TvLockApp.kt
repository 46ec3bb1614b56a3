/*
 * Installs a process-wide crash handler that stores a short summary of any uncaught exception in
 * Prefs.lastError, then passes the exception on to whatever handler was installed before.
 */
package com.mivibex.tvlock

import android.app.Application
import java.io.PrintWriter
import java.io.StringWriter

// كلاس Application مخصص: يسجّل معالج أعطال عالمي ليحفظ ملخّص أي استثناء غير ملتقَط
// داخل الإعدادات (prefs.lastError) ثم يمرّره إلى المعالج السابق.
class TvLockApp : Application() {

    override fun onCreate() {
        super.onCreate()
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            runCatching {
                val full = StringWriter().also { ex.printStackTrace(PrintWriter(it)) }.toString()
                // Keeps at most the first six non-blank stack-trace lines so the stored text stays
                // short.
                val brief = full.lineSequence().filter { it.isNotBlank() }.take(6).joinToString("\n")
                Prefs(this).lastError = "${ex.javaClass.simpleName}: $brief"
            }
            previous?.uncaughtException(thread, ex)
        }
    }
}
