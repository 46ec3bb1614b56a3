/*
 * Persists the lock app's settings in one private SharedPreferences store named "tvlock". Each
 * setting is a property: its getter reads the value with a default, and its setter normalises the
 * value (keeping only digits, trimming, clamping, cleaning arrows) before calling apply(). Some
 * getters also write: pairCode creates a code on its first read, and backdropTheme, muted and
 * videoExcluded each run a one-time reset guarded by a marker flag. List settings (video URLs,
 * exclusions, YouTube sources, the attempt log) are stored as newline-joined strings and parsed
 * again on every read. The failsafe state and the fingerprint are computed from stored values and
 * are not stored themselves.
 */
package com.mivibex.tvlock

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class Prefs(context: Context) {

    companion object {
        /**
         * Getters return these defaults only when the key is absent. A stored empty string is
         * returned as-is.
         */
        const val DEFAULT_SECRET = "1234"
        const val DEFAULT_MASTER = "1234"
        const val DEFAULT_ARROWS = "URDL"
        const val DEFAULT_ADMIN_ARROWS = "URDL"
        const val DEFAULT_FAILSAFE = "admin"
        /**
         * failsafeDue turns true when failCount reaches this value, so the tenth bumpFail in a row
         * without a clearFail triggers it.
         */
        const val FAILSAFE_AFTER = 10
        const val DEFAULT_BACKDROP_THEME = 6

        /**
         * These strings are the persisted key names. Renaming one orphans the value already saved
         * under the old name, while renaming only the constant changes nothing.
         */
        private const val K_SECRET = "secret"
        private const val K_MASTER = "master"
        private const val K_ARROWS = "arrows"
        private const val K_ADMIN_ARROWS = "admin_arrows"
        private const val K_TIMEOUT = "timeout"
        private const val K_DIM = "dim_after"
        private const val K_STAR = "star"
        private const val K_SHIELD = "shield"
        private const val K_UNTIL = "unlock_until"
        private const val K_UNLOCK_FOR = "unlock_for"
        private const val K_LOCK_AFTER = "lock_after_confirm"
        private const val K_OWNER = "owner_name"
        private const val K_CLOCK24 = "clock_24h"
        private const val K_DATE = "show_date"
        private const val K_PAIR = "pair_code"
        private const val K_RELAY_URL = "relay_url"
        private const val K_RELAY_ID = "relay_device_id"
        private const val K_TREE = "media_tree_uri"
        private const val K_VDIR = "video_dir"
        private const val K_VURLS = "video_urls"
        private const val K_VEXCL = "video_excluded"
        private const val K_VSEL = "video_selected"
        private const val K_VINIT = "video_sel_init"
        private const val K_SYSFILES = "browse_system_files"
        private const val K_BROWSE = "browse_path"
        private const val K_CREDIT = "show_credit"
        private const val K_SELV2 = "video_sel_v2"
        private const val K_FAILS = "fail_count"
        private const val K_FAILSAFE = "failsafe_word"
        private const val K_LOG = "log"
        private const val K_VIDEO = "video_enabled"
        private const val K_MUTED = "video_muted"
        private const val K_MUTED_V2 = "video_muted_migrated"
        private const val K_SHUFFLE = "video_shuffle"
        private const val K_HOME = "home_pkg"
        private const val K_LOCKTASK = "locktask"
        private const val K_PROGRESS = "progress"
        private const val K_SCHED_SNOOZE = "schedule_snooze"
        private const val K_LOCK_SCHED = "lock_schedule_enabled"
        private const val K_LOCK_BY_SCHED = "locked_by_schedule"
        private const val K_LOCK_WINDOWS = "lock_windows"
        private const val K_SCHEDULED = "scheduled_clips"
        private const val K_HIDE_GA = "hide_ga"
        private const val K_THEME_SITE = "theme_site_v2"
        private const val K_BACKDROP = "backdrop_theme"
        private const val K_RELAY_TOKEN = "relay_token"

        /**
         * Separator shared by logAttempt for splitting and joining log entries.
         */
        private const val LINE_BREAK = "\n"
        const val DEFAULT_YT = ""
        private const val K_YT_URLS = "yt_urls"
        private const val K_YT_SOLO = "yt_solo"
        private const val K_LOCKED = "locked"

        /** Keeps only the ASCII digits 0-9. */
        private fun onlyDigits(v: String): String = v.filter { it in '0'..'9' }
    }

    /**
     * Uses the application context so this object does not keep the passed Context alive. apply()
     * updates the in-memory map at once and writes to disk later, so a read right after a set
     * already sees the new value.
     */
    private val sp: SharedPreferences = context.applicationContext
        .getSharedPreferences("tvlock", Context.MODE_PRIVATE)

    var locked: Boolean
        get() = sp.getBoolean(K_LOCKED, false)
        set(v) = sp.edit().putBoolean(K_LOCKED, v).apply()

    /**
     * The setter drops every non-digit, so "12a4" is stored as "124" and an all-letter input is
     * stored as "". The getter then returns that empty string, not the default.
     */
    var secretCode: String
        get() = sp.getString(K_SECRET, DEFAULT_SECRET) ?: DEFAULT_SECRET
        set(v) = sp.edit().putString(K_SECRET, onlyDigits(v)).apply()

    var masterCode: String
        get() = sp.getString(K_MASTER, DEFAULT_MASTER) ?: DEFAULT_MASTER
        set(v) = sp.edit().putString(K_MASTER, onlyDigits(v)).apply()

    /**
     * Both arrow sequences are normalised by UnlockEngine.cleanArrows before storage.
     */
    var arrowSequence: String
        get() = sp.getString(K_ARROWS, DEFAULT_ARROWS) ?: DEFAULT_ARROWS
        set(v) = sp.edit().putString(K_ARROWS, UnlockEngine.cleanArrows(v)).apply()

    var adminArrows: String
        get() = sp.getString(K_ADMIN_ARROWS, DEFAULT_ADMIN_ARROWS) ?: DEFAULT_ADMIN_ARROWS
        set(v) = sp.edit().putString(K_ADMIN_ARROWS, UnlockEngine.cleanArrows(v)).apply()

    /**
     * Clamped to 1 to 60 seconds: 500 is stored as 1000 and 90000 as 60000. The 6000 default
     * already lies inside that range.
     */
    var timeoutMs: Long
        get() = sp.getLong(K_TIMEOUT, 6_000L)
        set(v) = sp.edit().putLong(K_TIMEOUT, v.coerceIn(1_000L, 60_000L)).apply()

    /**
     * Negative values are stored as 0.
     */
    var dimAfterMs: Long
        get() = sp.getLong(K_DIM, 60_000L)
        set(v) = sp.edit().putLong(K_DIM, v.coerceAtLeast(0L)).apply()

    var showStar: Boolean
        get() = sp.getBoolean(K_STAR, true)
        set(v) = sp.edit().putBoolean(K_STAR, v).apply()

    var overlayShield: Boolean
        get() = sp.getBoolean(K_SHIELD, true)
        set(v) = sp.edit().putBoolean(K_SHIELD, v).apply()

    /**
     * Negative durations are stored as 0. openForever also resets this to 0.
     */
    var unlockMinutes: Long
        get() = sp.getLong(K_UNLOCK_FOR, 0L)
        set(v) = sp.edit().putLong(K_UNLOCK_FOR, v.coerceAtLeast(0L)).apply()

    var lockTask: Boolean
        get() = sp.getBoolean(K_LOCKTASK, true)
        set(v) = sp.edit().putBoolean(K_LOCKTASK, v).apply()

    var homePackage: String
        get() = sp.getString(K_HOME, "") ?: ""
        set(v) = sp.edit().putString(K_HOME, v.trim()).apply()

    /**
     * Stored without any clamping.
     */
    var unlockUntil: Long
        get() = sp.getLong(K_UNTIL, 0L)
        set(v) = sp.edit().putLong(K_UNTIL, v).apply()

    var lockAfterConfirm: Boolean
        get() = sp.getBoolean(K_LOCK_AFTER, false)
        set(v) = sp.edit().putBoolean(K_LOCK_AFTER, v).apply()

    var ownerName: String
        get() = sp.getString(K_OWNER, "") ?: ""
        set(v) = sp.edit().putString(K_OWNER, v.trim()).apply()

    var clock24h: Boolean
        get() = sp.getBoolean(K_CLOCK24, true)
        set(v) = sp.edit().putBoolean(K_CLOCK24, v).apply()

    var showDate: Boolean
        get() = sp.getBoolean(K_DATE, false)
        set(v) = sp.edit().putBoolean(K_DATE, v).apply()

    /**
     * Any stored value whose length is not exactly 6, including a missing one, is replaced on read
     * by a new random code and persisted. The setter ignores input of any other length, so a read
     * always yields six characters.
     */
    var pairCode: String
        get() {
            val cur = sp.getString(K_PAIR, "") ?: ""
            // Generate and persist a fresh 6-digit code when none is stored yet
            if (cur.length == 6) return cur
            // The inclusive range 100000..999999 always gives six digits with no leading zero.
            // SecureRandom is adapted to Kotlin's Random for the draw.
            val nw = (100_000..999_999).random(SecureRandom().asKotlinRandom()).toString()
            sp.edit().putString(K_PAIR, nw).apply()
            return nw
        }
        set(v) {
            if (v.length == 6) sp.edit().putString(K_PAIR, v).apply()
        }

    /**
     * A blank token is rejected before pairCode is read. The comparison itself may generate and
     * store a code on first use.
     */
    fun isTokenValid(token: String): Boolean = token.isNotBlank() && token == pairCode

    /**
     * Overwrites the code unconditionally, so isTokenValid stops accepting the previous code.
     */
    fun newPairCode() {
        sp.edit().putString(K_PAIR, (100_000..999_999).random(SecureRandom().asKotlinRandom()).toString()).apply()
    }

    var relayUrl: String
        get() = sp.getString(K_RELAY_URL, "") ?: ""
        set(v) = sp.edit().putString(K_RELAY_URL, v.trim()).apply()

    var relayDeviceId: String
        get() = sp.getString(K_RELAY_ID, "") ?: ""
        set(v) = sp.edit().putString(K_RELAY_ID, v).apply()

    /**
     * On the first read before the K_THEME_SITE flag exists, any stored theme is replaced by
     * DEFAULT_BACKDROP_THEME and the flag is set. Later reads return the stored value.
     */
    var backdropTheme: Int
        get() {
            // One-time reset of the backdrop to the default theme
            if (!sp.getBoolean(K_THEME_SITE, false))
                sp.edit().putInt(K_BACKDROP, DEFAULT_BACKDROP_THEME).putBoolean(K_THEME_SITE, true).apply()
            return sp.getInt(K_BACKDROP, DEFAULT_BACKDROP_THEME)
        }
        set(v) = sp.edit().putInt(K_BACKDROP, v).apply()

    /**
     * Kept to at most 1200 characters. The key is a literal rather than a companion constant.
     */
    var lastError: String
        get() = sp.getString("last_error", "") ?: ""
        set(v) = sp.edit().putString("last_error", v.take(1200)).apply()

    var relayToken: String
        get() = sp.getString(K_RELAY_TOKEN, "") ?: ""
        set(v) = sp.edit().putString(K_RELAY_TOKEN, v).apply()

    var treeUri: String
        get() = sp.getString(K_TREE, "") ?: ""
        set(v) = sp.edit().putString(K_TREE, v.trim()).apply()

    var showCredit: Boolean
        get() = sp.getBoolean(K_CREDIT, true)
        set(v) = sp.edit().putBoolean(K_CREDIT, v).apply()

    var videoDir: String
        get() = sp.getString(K_VDIR, "") ?: ""
        set(v) = sp.edit().putString(K_VDIR, v.trim()).apply()

    var videoUrls: String
        get() = sp.getString(K_VURLS, "") ?: ""
        set(v) = sp.edit().putString(K_VURLS, v.trim()).apply()

    /**
     * The migration runs before every read, but after the first run it is only a flag check.
     */
    var videoExcluded: String
        get() {
            migrateSelectionOnce()
            return sp.getString(K_VEXCL, "") ?: ""
        }
        set(v) = sp.edit().putString(K_VEXCL, v.trim()).apply()

    // Drops the old selection keys once and marks the migration as done
    private fun migrateSelectionOnce() {
        // setExcluded also sets this flag, so after any explicit write the old keys are no longer
        // removed by this path.
        if (sp.getBoolean(K_SELV2, false)) return
        sp.edit().remove(K_VSEL).remove(K_VINIT).putBoolean(K_SELV2, true).apply()
    }

    var showSystemFiles: Boolean
        get() = sp.getBoolean(K_SYSFILES, false)
        set(v) = sp.edit().putBoolean(K_SYSFILES, v).apply()

    /**
     * Defaults to "/sdcard" and, unlike most string settings, is stored untrimmed.
     */
    var browsePath: String
        get() = sp.getString(K_BROWSE, "/sdcard") ?: "/sdcard"
        set(v) = sp.edit().putString(K_BROWSE, v).apply()

    fun urlList(): List<String> = videoUrls.split('\n')
        .map { it.trim() }.filter { it.startsWith("http://") || it.startsWith("https://") }

    fun isSelected(key: String): Boolean = !isExcluded(key)

    /**
     * Matches whole trimmed lines exactly. An empty key is therefore never excluded, and
     * isSelected returns true for it.
     */
    fun isExcluded(key: String): Boolean = videoExcluded.split('\n')
        .any { it.trim() == key && it.trim().isNotEmpty() }

    /**
     * Joins the keys as given, without the trimming the videoExcluded setter applies, and marks
     * the selection migration as done in the same edit.
     */
    fun setExcluded(keys: List<String>) {
        sp.edit().putString(K_VEXCL, keys.joinToString("\n")).putBoolean(K_SELV2, true).apply()
    }

    /**
     * With three valid URLs a, b, c and b excluded, the result is 2.
     */
    fun enabledUrlCount(): Int = urlList().count { isSelected(it) }

    var scheduleSnooze: Long
        get() = sp.getLong(K_SCHED_SNOOZE, 0L)
        set(v) = sp.edit().putLong(K_SCHED_SNOOZE, v).apply()

    var lockScheduleEnabled: Boolean
        get() = sp.getBoolean(K_LOCK_SCHED, false)
        set(v) = sp.edit().putBoolean(K_LOCK_SCHED, v).apply()

    var lockedBySchedule: Boolean
        get() = sp.getBoolean(K_LOCK_BY_SCHED, false)
        set(v) = sp.edit().putBoolean(K_LOCK_BY_SCHED, v).apply()

    var lockWindows: String
        get() = sp.getString(K_LOCK_WINDOWS, "") ?: ""
        set(v) = sp.edit().putString(K_LOCK_WINDOWS, v).apply()

    /**
     * Clears the schedule flags, the snooze, the timed unlock and the lock state. Each assignment
     * is a separate apply(), not a single edit.
     */
    fun openForever() {
        lockScheduleEnabled = false
        lockedBySchedule = false
        scheduleSnooze = 0L
        unlockMinutes = 0L
        unlockUntil = 0L
        locked = false
    }

    var scheduledClips: String
        get() = sp.getString(K_SCHEDULED, "") ?: ""
        set(v) = sp.edit().putString(K_SCHEDULED, v).apply()

    /**
     * Kept to at most 200 characters.
     */
    var lastUpdate: String
        get() = sp.getString("last_update", "") ?: ""
        set(v) = sp.edit().putString("last_update", v.take(200)).apply()

    var hideAssistant: Boolean
        get() = sp.getBoolean(K_HIDE_GA, false)
        set(v) = sp.edit().putBoolean(K_HIDE_GA, v).apply()

    var videoEnabled: Boolean
        get() = sp.getBoolean(K_VIDEO, true)
        set(v) = sp.edit().putBoolean(K_VIDEO, v).apply()

    /**
     * The setter also writes the marker, so a value set before the first read is not reset
     * afterwards.
     */
    var muted: Boolean
        get() {
            // One-time reset to unmuted before the stored value is trusted
            if (!sp.getBoolean(K_MUTED_V2, false))
                sp.edit().putBoolean(K_MUTED, false).putBoolean(K_MUTED_V2, true).apply()
            return sp.getBoolean(K_MUTED, false)
        }
        set(v) = sp.edit().putBoolean(K_MUTED, v).putBoolean(K_MUTED_V2, true).apply()

    var shuffle: Boolean
        get() = sp.getBoolean(K_SHUFFLE, false)
        set(v) = sp.edit().putBoolean(K_SHUFFLE, v).apply()

    var ytSolo: Boolean
        get() = sp.getBoolean(K_YT_SOLO, false)
        set(v) = sp.edit().putBoolean(K_YT_SOLO, v).apply()

    var ytUrls: String
        get() = sp.getString(K_YT_URLS, DEFAULT_YT) ?: DEFAULT_YT
        set(v) = sp.edit().putString(K_YT_URLS, v.trim()).apply()

    /**
     * Skips blank lines and lines starting with '#'.
     */
    fun ytUrlList(): List<String> = ytUrls.split('\n')
        .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }

    /**
     * Trims the source, rejects empty input and rejects case-insensitive duplicates. Because the
     * list is rebuilt from ytUrlList, comment and blank lines are lost: adding "b" to "#x\nA"
     * stores "A\nb".
     */
    fun ytAdd(src: String): Boolean {
        val s = src.trim(); if (s.isEmpty()) return false
        val cur = ytUrlList()
        if (cur.any { it.equals(s, true) }) return false
        ytUrls = (cur + s).joinToString("\n"); return true
    }

    var failsafeWord: String
        get() = sp.getString(K_FAILSAFE, DEFAULT_FAILSAFE) ?: DEFAULT_FAILSAFE
        set(v) = sp.edit().putString(K_FAILSAFE, v).apply()
    /**
     * Holds the current streak of failed attempts. Nothing here resets it except clearFail or a
     * direct assignment.
     */
    var failCount: Int
        get() = sp.getInt(K_FAILS, 0)
        set(v) = sp.edit().putInt(K_FAILS, v).apply()
    /**
     * A read followed by a separate write, not an atomic increment.
     */
    fun bumpFail() { failCount += 1 }
    fun clearFail() { failCount = 0 }
    /**
     * An empty failsafe word disables the failsafe. Otherwise a failCount of 9 gives false and 10
     * gives true.
     */
    val failsafeDue: Boolean get() = failsafeWord.isNotEmpty() && failCount >= FAILSAFE_AFTER

    // Prepends a timestamped entry and keeps the 16 newest lines
    fun logAttempt(kind: String) {
        // Each entry is "millis,kind". trim() removes the leading separator again, so the new
        // entry goes first, blanks are filtered out and the 16 newest entries are kept. A kind
        // containing a newline becomes two entries.
        val ts = System.currentTimeMillis()
        val line = (LINE_BREAK + ts + "," + kind).trim()
        val cur = sp.getString(K_LOG, "") ?: ""
        val items = (line + LINE_BREAK + cur).split(LINE_BREAK).filter { it.isNotBlank() }.take(16)
        sp.edit().putString(K_LOG, items.joinToString(LINE_BREAK)).apply()
    }

    fun fingerprint(): String {
        // Hashes the UTF-8 secret code with SHA-256 and formats each byte as two lowercase hex
        // digits. Keeping 8 characters covers the first 4 bytes, so the result changes whenever
        // secretCode changes.
        val digest = MessageDigest.getInstance("SHA-256").digest(secretCode.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(8)
    }
}
