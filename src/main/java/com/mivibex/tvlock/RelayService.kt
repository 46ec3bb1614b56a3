package com.mivibex.tvlock

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

// STUB: filled in by the always-on service work (issue 6).
class RelayService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(ctx: Context) {}
    }
}
