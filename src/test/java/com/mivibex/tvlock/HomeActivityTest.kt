package com.mivibex.tvlock

import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test fun showsPanelAndLockButtons() {
        val act = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = act.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val labels = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().map { it.text.toString() }
        assertEquals(listOf(act.getString(R.string.home_panel), act.getString(R.string.home_lock)), labels)
    }
}
