/*
 * Launcher screen built in code with a title, a hint and two buttons: one opens the admin panel,
 * the other sets the locked flag, starts LockService and opens LockActivity. Whenever the stored
 * locked flag is set, creation and every resume start the lock screen on top.
 */
package com.mivibex.tvlock

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class HomeActivity : Activity() {
    private lateinit var prefs: Prefs
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        setContentView(build())
        // While locked, the lock screen opens over it.
        if (prefs.locked) openLock()
    }
    /**
     * Checking again on resume brings the lock screen back each time this screen regains focus
     * while locked.
     */
    override fun onResume() { super.onResume(); if (prefs.locked) openLock() }
    private fun openLock() { startActivity(Intent(this, LockActivity::class.java)) }
    /**
     * Converts dp to pixels with the display density; for example 64 at density 2.0 gives 128.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun build(): LinearLayout {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setBackgroundColor(Color.parseColor("#07090C")); setPadding(dp(64), dp(48), dp(64), dp(48)) }
        root.addView(TextView(this).apply { text = getString(R.string.home_title); setTextColor(Color.parseColor("#EAF7FD")); textSize = 34f; gravity = Gravity.CENTER })
        root.addView(TextView(this).apply { text = getString(R.string.home_hint); setTextColor(Color.parseColor("#8FB8C9")); textSize = 18f; gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(28)) })
        root.addView(btn(getString(R.string.home_panel)) { startActivity(Intent(this, AdminActivity::class.java)) })
        // The flag is set first, so a later return to this screen reopens the lock through
        // onResume.
        root.addView(btn(getString(R.string.home_lock)) { prefs.locked = true; LockService.start(this); openLock() })
        return root
    }
    private fun btn(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
                setOnClickListener { onClick() }
    }
}
