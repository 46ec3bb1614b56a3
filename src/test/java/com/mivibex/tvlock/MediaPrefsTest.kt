package com.mivibex.tvlock

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** مخازن الروابط والاختيار ووقت الخفوت في Prefs كما يقرؤها جدار الوسائط. */
@RunWith(RobolectricTestRunner::class)
class MediaPrefsTest {
    private val act = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val prefs = Prefs(act)
    private val links = listOf("https://127.0.0.1/a.mp4", "http://localhost/b.m3u8", "https://127.0.0.1/c.mp4")

    @Test fun savedLinksEachReachVideoWall() {
        prefs.videoUrls = links.joinToString("\n") + "\nnot-a-link"
        assertEquals(links, VideoWall.allItemsOf(act, prefs).map { it.key })
    }

    @Test fun excludingOneKeyLeavesOthersSelected() {
        prefs.videoUrls = links.joinToString("\n")
        prefs.setExcluded(listOf(links[1]))
        assertEquals(listOf(true, false, true), links.map { prefs.isSelected(it) })
        assertEquals(2, prefs.enabledUrlCount())
    }

    @Test fun dimTimeAndSelectionSurviveEachOther() {
        prefs.setExcluded(listOf(links[0]))
        prefs.dimAfterMs = 90_000L
        assertTrue(prefs.isExcluded(links[0]))
        assertEquals(90_000L, prefs.dimAfterMs)
        prefs.setExcluded(emptyList())
        assertFalse(prefs.isExcluded(links[0]))
        assertEquals(90_000L, prefs.dimAfterMs)
    }
}
