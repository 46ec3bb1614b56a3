package com.mivibex.tvlock

import android.app.Activity
import android.content.Context
import android.content.Intent

// STUB: filled in by the lock-screen work (issue 4).
class LockActivity : Activity() {
    fun releaseFromRemote(minutes: Long) { TODO("issue 4") }

    companion object {
        @Volatile var current: LockActivity? = null

        fun launch(ctx: Context) {
            ctx.startActivity(Intent(ctx, LockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
