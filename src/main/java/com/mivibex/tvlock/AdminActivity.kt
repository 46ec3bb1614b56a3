package com.mivibex.tvlock

import android.app.Activity

// STUB: filled in by the owner's panel work (issue 5).
class AdminActivity : Activity()
