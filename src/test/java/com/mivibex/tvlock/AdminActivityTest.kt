/*
 * Robolectric tests that drive AdminActivity through its gate and its owner panel by dispatching
 * D-pad and digit key events, filling text fields and clicking buttons. The results are then
 * checked in Prefs, in toasts, in started intents and in launcher component states. Each test
 * builds its own activity. panel() lands directly on the panel, while tests that exercise the gate
 * build the activity without the extra or through a launcher alias.
 */
package com.mivibex.tvlock

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdminActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Uses the same application context as the activity, so values the test writes are the ones
     * the activity reads and saves.
     */
    private val prefs = Prefs(ctx)

    /**
     * The authorized extra on a plain AdminActivity intent skips the gate;
     * aliasWithAuthorizedExtraShowsTheGate shows that an alias does not.
     */
    private fun panel(): AdminActivity = Robolectric.buildActivity(AdminActivity::class.java,
        Intent(ctx, AdminActivity::class.java).putExtra("authorized", true)).setup().get()

    /**
     * The letters U, D, L and R map to D-pad keys, and any other character maps to KEYCODE_0 plus
     * its digit, so '7' becomes KEYCODE_7. Each key is sent as a down event followed by an up
     * event.
     */
    private fun press(a: Activity, keys: String) = keys.forEach { c ->
        val code = when (c) { 'U' -> KeyEvent.KEYCODE_DPAD_UP; 'D' -> KeyEvent.KEYCODE_DPAD_DOWN
            'L' -> KeyEvent.KEYCODE_DPAD_LEFT; 'R' -> KeyEvent.KEYCODE_DPAD_RIGHT; else -> KeyEvent.KEYCODE_0 + (c - '0') }
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    private fun click(a: Activity, id: Int) = a.findViewById<Button>(id).performClick()
    private fun set(a: Activity, id: Int, v: String) = a.findViewById<EditText>(id).setText(v)

    /**
     * The unlock arrows leave the gate and its starRow showing. Only the admin arrows open the
     * panel, whose master field is then filled with the saved code.
     */
    @Test fun gateOpensPanelOnOwnerArrowsOnly() {
        prefs.arrowSequence = "UUDD"; prefs.adminArrows = "LRLR"; prefs.masterCode = "9876"
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        press(a, "UUDD")
        assertNull(a.findViewById(R.id.adminRoot))
        assertNotNull(a.findViewById(R.id.starRow))
        press(a, "LRLR")
        assertNotNull(a.findViewById(R.id.adminRoot))
        assertEquals("9876", a.findViewById<EditText>(R.id.etMaster).text.toString())
    }

    @Test fun ownerDigitsOpenTheGateToo() {
        prefs.masterCode = "9876"
        val a = Robolectric.buildActivity(AdminActivity::class.java).setup().get()
        // A wrong code keeps the gate closed, and the right code entered afterwards still opens
        // it.
        press(a, "9870")
        assertNull(a.findViewById(R.id.adminRoot))
        press(a, "9876")
        assertNotNull(a.findViewById(R.id.adminRoot))
    }

    @Test fun instantLockAliasLocksAndCloses() {
        val alias = Intent().setComponent(ComponentName(ctx.packageName, "com.mivibex.tvlock.IconNowLockBolt"))
        // Only create() runs: the instant-lock alias is expected to set locked, start LockActivity
        // and finish before the activity is shown.
        val a = Robolectric.buildActivity(AdminActivity::class.java, alias).create().get()
        assertTrue(prefs.locked)
        assertTrue(a.isFinishing)
        assertEquals(LockActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test fun aliasWithAuthorizedExtraShowsTheGate() {
        val alias = Intent().setComponent(ComponentName(ctx.packageName, "com.mivibex.tvlock.IconMainLockRing"))
        // Through a launcher alias the authorized extra is not enough, and the gate still shows.
        val a = Robolectric.buildActivity(AdminActivity::class.java, alias.putExtra("authorized", true)).setup().get()
        assertNull(a.findViewById(R.id.adminRoot))
        assertNotNull(a.findViewById(R.id.starRow))
    }

    @Test fun saveStoresSettingsAndExcludedItems() {
        // The two stored video URLs produce the two rows checked below.
        prefs.videoUrls = "https://media.example/a.mp4\nhttps://media.example/b.mp4"
        val a = panel()
        set(a, R.id.etCode, "2468"); set(a, R.id.etMaster, "1357")
        set(a, R.id.etArrows, "uudd"); set(a, R.id.etAdminArrows, "LRLRC")
        set(a, R.id.etTimeout, "9"); set(a, R.id.etDim, "30"); set(a, R.id.etUnlock, "15")
        set(a, R.id.etOwnerName, "Sami"); set(a, R.id.etYtUrls, " https://yt.example/c/one \n\nhttps://yt.example/c/two")
        a.findViewById<CheckBox>(R.id.cbLockAfter).isChecked = true
        a.findViewById<CheckBox>(R.id.cbVideo).isChecked = false
        val items = a.findViewById<LinearLayout>(R.id.videoList)
        assertEquals(2, items.childCount)
        (items.getChildAt(1) as CheckBox).isChecked = false
        // Unchecking the second row before saving should exclude its URL while the first URL stays
        // selected.
        click(a, R.id.btnSave)
        assertEquals(a.getString(R.string.save_done), ShadowToast.getTextOfLatestToast())
        // Lowercase arrows are stored in uppercase, so uudd is saved as UUDD.
        assertEquals(listOf("2468", "1357", "UUDD", "LRLRC"),
            listOf(prefs.secretCode, prefs.masterCode, prefs.arrowSequence, prefs.adminArrows))
        // Timeout and dim are entered in seconds and stored in milliseconds (9 gives 9_000 and 30
        // gives 30_000), while unlock minutes stay at 15.
        assertEquals(listOf(9_000L, 30_000L, 15L), listOf(prefs.timeoutMs, prefs.dimAfterMs, prefs.unlockMinutes))
        assertEquals("Sami", prefs.ownerName)
        // The YouTube list is stored with each entry trimmed and with the blank line removed.
        assertEquals(listOf("https://yt.example/c/one", "https://yt.example/c/two"), prefs.ytUrlList())
        assertTrue(prefs.lockAfterConfirm); assertFalse(prefs.videoEnabled)
        assertTrue(prefs.isSelected("https://media.example/a.mp4"))
        assertTrue(prefs.isExcluded("https://media.example/b.mp4"))
        assertEquals(a.getString(R.string.video_info, 0, 1), a.findViewById<TextView>(R.id.tvVideoInfo).text.toString())
        // Select All followed by a second save clears the exclusion.
        click(a, R.id.btnSelectAll); click(a, R.id.btnSave)
        assertFalse(prefs.isExcluded("https://media.example/b.mp4"))
    }

    @Test fun saveRefusesShortAndOverlappingCodes() {
        val a = panel()
        // The minimum arrow length is formatted into the expected short-arrow messages.
        val min = UnlockEngine.MIN_ARROW_LENGTH
        // code, master, arrows, admin arrows -> expected refusal
        val cases = listOf(
            listOf("123", "5678", "UUDD", "LRLR") to a.getString(R.string.err_code_short),
            listOf("1234", "567", "UUDD", "LRLR") to a.getString(R.string.err_master_short),
            listOf("1234", "5678", "UUD", "LRLR") to a.getString(R.string.err_arrow_short, min),
            listOf("1234", "5678", "UUDD", "LRL") to a.getString(R.string.err_admin_arrow_short, min),
            listOf("1234", "12345", "UUDD", "LRLR") to a.getString(R.string.err_code_overlap),
            listOf("1234", "5678", "UUDD", "UUDDC") to a.getString(R.string.err_arrow_overlap),
        )
        // One activity serves every case. In each overlap case, one value starts with the other.
        for ((v, err) in cases) {
            set(a, R.id.etCode, v[0]); set(a, R.id.etMaster, v[1])
            set(a, R.id.etArrows, v[2]); set(a, R.id.etAdminArrows, v[3])
            click(a, R.id.btnSave)
            assertEquals(err, ShadowToast.getTextOfLatestToast())
            // The code and arrows staying at their defaults after every case shows that a refused
            // save writes neither value.
            assertEquals(Prefs.DEFAULT_SECRET, prefs.secretCode)
            assertEquals(Prefs.DEFAULT_ARROWS, prefs.arrowSequence)
        }
    }

    @Test fun panelButtonsOpenTheirScreens() {
        val a = panel()
        val sa = shadowOf(a)
        // nextStartedActivity removes the intent it returns, so each click is checked against its
        // own start.
        for ((id, cls) in listOf(R.id.btnOpenSched to ScheduleActivity::class.java, R.id.btnDev to DevActivity::class.java,
                R.id.btnAbout to AboutActivity::class.java, R.id.btnConfirmArrows to ArrowConfirmActivity::class.java)) {
            click(a, id)
            assertEquals(cls.name, sa.nextStartedActivity.component?.className)
        }
        for ((id, action) in listOf(R.id.btnHomeSettings to Settings.ACTION_HOME_SETTINGS,
                R.id.btnAndroidSettings to Settings.ACTION_SETTINGS,
                R.id.btnOverlay to Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                R.id.btnDeviceAdmin to DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)) {
            click(a, id)
            assertEquals(action, sa.nextStartedActivity.action)
        }
        // The overlay settings intent must target this package through a package: data URI. The
        // device-admin request must carry Kiosk.admin as its component extra.
        click(a, R.id.btnOverlay)
        assertEquals("package:${a.packageName}", sa.nextStartedActivity.dataString)
        click(a, R.id.btnDeviceAdmin)
        assertEquals(Kiosk.admin(a), sa.nextStartedActivity.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName::class.java))

        click(a, R.id.btnPickFolder)
        // The folder picker is a result request. Feeding a tree URI back through receiveResult
        // should store it and show it, decoded, in tvFolder.
        val pick = sa.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMovies")
        sa.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.toString(), prefs.treeUri)
        assertEquals(a.getString(R.string.folder_current, Uri.decode(tree.toString())),
            a.findViewById<TextView>(R.id.tvFolder).text.toString())
    }

    @Test fun panelActionsRun() {
        val a = panel()
        val tvPair = a.findViewById<TextView>(R.id.tvPair)
        // A new pair code must differ from the previous one and replace it on screen.
        val code = prefs.pairCode
        assertTrue(tvPair.text.contains(code))
        click(a, R.id.btnPairNew)
        assertNotEquals(code, prefs.pairCode)
        assertTrue(tvPair.text.contains(prefs.pairCode))

        val theme = prefs.backdropTheme
        click(a, R.id.btnBackdrop)
        // Themes cycle with wrap-around, so the next index after the last one is 0.
        val next = (theme + 1) % Brand.THEMES.size
        assertEquals(next, prefs.backdropTheme)
        assertEquals(a.getString(R.string.backdrop_changed, Brand.THEMES[next]), ShadowToast.getTextOfLatestToast())

        // Without device owner status the button only warns. Once the shadow makes Kiosk.admin the
        // owner, the button enables Lock Task and the diagnostics show the owner check.
        click(a, R.id.btnFullControl)
        assertEquals(a.getString(R.string.full_need_owner), ShadowToast.getTextOfLatestToast())
        shadowOf(a.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(Kiosk.admin(a))
        click(a, R.id.btnFullControl)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Lock Task"))
        assertTrue(a.findViewById<TextView>(R.id.tvDiag).text.contains("✓ Device Owner"))

        prefs.locked = true; prefs.failCount = 3
        click(a, R.id.btnUnlock)
        // The main looper is idled before the checks, because the reset of locked and failCount is
        // expected only after posted work has run.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.locked); assertEquals(0, prefs.failCount)

        // Lock now should set locked, start LockActivity and finish the panel.
        click(a, R.id.btnLockNow)
        assertTrue(prefs.locked)
        assertEquals(LockActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(a.isFinishing)
    }

    @Test fun iconButtonsSwitchLauncherAliases() {
        val a = panel()
        // Expects exactly IconMainHideGallery and IconNowLockPadlock to be enabled afterwards, in
        // MAIN-then-NOW list order, which is one main alias and one instant alias.
        click(a, R.id.btnIcon2); click(a, R.id.btnIcon5)
        assertEquals(a.getString(R.string.icon_switched), ShadowToast.getTextOfLatestToast())
        val on = (IconSwitcher.MAIN + IconSwitcher.NOW).filter { a.packageManager.getComponentEnabledSetting(
            ComponentName(a, "${a.packageName}.$it")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED }
        assertEquals(listOf("IconMainHideGallery", "IconNowLockPadlock"), on)
        // The button tagged iconNowOff is found by its tag. After clicking it, no instant-lock
        // alias is expected, while main index 2 stays selected.
        a.findViewById<LinearLayout>(R.id.adminRoot).findViewWithTag<Button>("iconNowOff").performClick()
        assertEquals(a.getString(R.string.icon_now_off_msg), ShadowToast.getTextOfLatestToast())
        assertTrue(IconSwitcher.noInstantLock(a) && IconSwitcher.currentMain(a) == 2)
    }

    @Test fun ytFetchShowsTheResolveSummary() {
        val a = panel()
        // With no sources saved, the fetch only reports yt_no_sources.
        click(a, R.id.btnYtFetch)
        assertEquals(a.getString(R.string.yt_no_sources), ShadowToast.getTextOfLatestToast())
        // An unreachable local source: resolve counts it as failed and the panel shows that summary.
        prefs.ytAdd("http://127.0.0.1:1/channel/none")
        click(a, R.id.btnYtFetch)
        assertEquals(a.getString(R.string.yt_reading), ShadowToast.getTextOfLatestToast())
        // The expected summary is computed by running YouTube.resolve directly on the same list.
        val expected = YouTube.resolve("", prefs.ytUrlList()).summary
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, sleeping 20 ms and idling the main looper on each pass, so the
        // toast from the background fetch can appear.
        while (ShadowToast.getTextOfLatestToast() != expected && System.currentTimeMillis() < until) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(expected, ShadowToast.getTextOfLatestToast())
    }
}
