package com.mivibex.tvlock

import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test fun showsPanelAndLockButtons() {
        val act = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = act.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        val labels = (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().map { it.text.toString() }
        assertEquals(listOf(act.getString(R.string.home_panel), act.getString(R.string.home_lock)), labels)
    }

    @Test fun homeOpenedWhileLockedHasItsButtonsOnceUnlocked() {
        Prefs(org.robolectric.RuntimeEnvironment.getApplication()).locked = true
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(LockActivity::class.java.name, shadowOf(home.get()).nextStartedActivity.component?.className)
        Prefs(home.get()).locked = false
        home.pause().resume()
        val root = home.get().window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        assertEquals(2, (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().size)
    }

    @Test fun lockButtonLocksAndHandsOverToLockScreen() {
        val act = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = act.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>()
            .first { it.text == act.getString(R.string.home_lock) }.performClick()
        assertTrue(Prefs(act).locked)
        assertEquals(LockService::class.java.name, shadowOf(act).nextStartedService.component?.className)
        assertEquals(LockActivity::class.java.name, shadowOf(act).nextStartedActivity.component?.className)
    }
}
