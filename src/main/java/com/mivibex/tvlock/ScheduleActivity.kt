/*
 * Builds a right-to-left settings screen from code-made views for listing, adding and deleting
 * lock windows and scheduled clips. Both lists are kept in Prefs as newline-separated text.
 * refresh rebuilds both lists from prefs and sets the status line. Each edit builds a JSONObject
 * holding either the whole replacement text or the enabled flag, hands it to save, and then calls
 * refresh so the lists show what was stored. The add dialogs use the inner Stepper and DayPicker
 * to collect a start time, an end time and day digits, which Schedule turns into one entry or
 * rejects with null.
 */
package com.mivibex.tvlock

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * Screen for editing the lock windows and the scheduled clips. Every change is saved through
 * RemoteControl.applySchedule, then LockWindows re-checks the current state.
 */
class ScheduleActivity : Activity() {

    private lateinit var prefs: Prefs
    private lateinit var status: TextView
    private lateinit var enableBox: CheckBox
    private lateinit var lockList: LinearLayout
    private lateinit var clipList: LinearLayout
    /**
     * True only while refresh pushes the stored flag into enableBox, so the checkbox listener
     * skips that programmatic change instead of saving it back and calling refresh again.
     */
    private var syncing = false

    /**
     * Wraps the base context with Lang.wrap before anything else uses it, so getString and the
     * other resource lookups in this activity go through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) { super.attachBaseContext(Lang.wrap(newBase)) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        window.setBackgroundDrawableResource(R.color.lockBg)
        setContentView(buildUi())
    }

    /**
     * panelEnter and panelExit are paired across resume and pause. Calling refresh here rebuilds
     * the lists and status from prefs every time the screen comes to the foreground, not only
     * after local edits.
     */
    override fun onResume() { super.onResume(); LockState.panelEnter(); refresh() }
    override fun onPause() { LockState.panelExit(); super.onPause() }

    /**
     * Assigns the lateinit fields status, enableBox, lockList and clipList, so it must run in
     * onCreate before onResume calls refresh.
     */
    private fun buildUi(): View {
        val scroll = ScrollView(this).apply {
            setBackgroundColor(color(R.color.lockBg))
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            isFillViewport = true
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(dp(48), dp(30), dp(48), dp(34))
        }
        scroll.addView(root)

        root.addView(line(getString(R.string.sched_title), 30f, color(R.color.lockInk)))
        root.addView(line(getString(R.string.sched_sub), 15f, color(R.color.lockMuted)))
        // Starts empty and is filled by refresh with one of three status strings.
        status = line("", 15f, color(R.color.gold))
        root.addView(status)

        // ── Auto-lock / auto-unlock windows —————————————————————————
        root.addView(card().apply {
            addView(line(getString(R.string.sec_lock_windows), 21f, color(R.color.gold)))
            enableBox = CheckBox(this@ScheduleActivity).apply {
                text = getString(R.string.b_lock_sched_on)
                setTextColor(color(R.color.lockInk)); textSize = 16f
                setPadding(0, dp(8), 0, dp(4))
                // Sends only the lockEnabled key, then calls refresh so the status line follows
                // the new flag.
                setOnCheckedChangeListener { _, on ->
                    if (syncing) return@setOnCheckedChangeListener
                    save(JSONObject().put("lockEnabled", on))
                    refresh()
                }
            }
            addView(enableBox)
            lockList = LinearLayout(this@ScheduleActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(lockList)
            addView(button(getString(R.string.b_add_window)) { windowDialog() })
        })

        // ── Clip scheduler (weekdays) ———————————————————————————————
        root.addView(card().apply {
            addView(line(getString(R.string.sec_clip_sched), 21f, color(R.color.gold)))
            clipList = LinearLayout(this@ScheduleActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(clipList)
            addView(button(getString(R.string.b_add_schedule)) { clipDialog() })
        })

        root.addView(button(getString(R.string.done_close)) { finish() })
        return scroll
    }

    /**
     * Clears and refills both lists every time. Each delete callback captures its index in the
     * list as parsed at that moment, so calling refresh after every change keeps those indexes in
     * step with the stored lines.
     */
    private fun refresh() {
        lockList.removeAllViews()
        val windows = lines(prefs.lockWindows)
        if (windows.isEmpty()) lockList.addView(line(getString(R.string.no_windows), 15f, color(R.color.lockMuted)))
        windows.forEachIndexed { i, w ->
            lockList.addView(row(Schedule.describeWindow(w)) { remove(i, clip = false) })
        }

        clipList.removeAllViews()
        val clips = lines(prefs.scheduledClips)
        if (clips.isEmpty()) clipList.addView(line(getString(R.string.no_clips), 15f, color(R.color.lockMuted)))
        clips.forEachIndexed { i, s ->
            clipList.addView(row(Schedule.describeClip(s)) { remove(i, clip = true) })
        }

        // Raising syncing around the isChecked write keeps the listener from treating it as a user
        // change.
        syncing = true
        enableBox.isChecked = prefs.lockScheduleEnabled
        syncing = false
        // Checked in order: schedule off, then whether any stored window matches the current time,
        // otherwise outside every window.
        status.text = when {
            !prefs.lockScheduleEnabled -> getString(R.string.sched_status_off)
            Schedule.matchesAny(prefs.lockWindows, Calendar.getInstance()) -> getString(R.string.sched_status_in)
            else -> getString(R.string.sched_status_out)
        }
    }

    /**
     * Trims each line and drops blank ones, so "a\n\n  b \n" yields [a, b]. Indexes used by remove
     * count only these non-blank lines.
     */
    private fun lines(store: String): List<String> =
        store.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()

    private fun save(put: JSONObject) { RemoteControl.applySchedule(prefs, put); LockWindows.tick(this) }

    private fun remove(index: Int, clip: Boolean) {
        val store = if (clip) prefs.scheduledClips else prefs.lockWindows
        val kept = lines(store).filterIndexed { i, _ -> i != index }
        save(JSONObject().put(if (clip) "clips" else "windows", kept.joinToString("\n")))
        refresh()
    }

    // ── Add: lock window ———————————————————————————————————————

    private fun windowDialog() {
        // A new window defaults to 21:00 to 06:00 on all seven days, with both steppers in hour
        // mode.
        val from = Stepper(getString(R.string.h_from), 21, true)
        val to = Stepper(getString(R.string.h_to), 6, true)
        val days = DayPicker("1234567")
        dialog(getString(R.string.win_dlg_title), column(timeRow(from, to), days.view)) {
            // A null result means Schedule rejected the times or days, so nothing is saved.
            val w = Schedule.formatWindow(from.hhmm, to.hhmm, days.selected)
            if (w == null) toast(getString(R.string.win_bad))
            else {
                // The new entry is appended to the current text and the full list is sent, not
                // just the new line.
                save(JSONObject().put("windows", append(prefs.lockWindows, w)))
                refresh(); toast(getString(R.string.win_added))
            }
        }
    }

    // ── Add: clip at time ——————————————————————————————————————

    private fun clipDialog() {
        // A new clip defaults to 08:00 to 15:00 on days 1 to 5.
        val from = Stepper(getString(R.string.h_from), 8, true)
        val to = Stepper(getString(R.string.h_to), 15, true)
        val days = DayPicker("12345")
        val url = EditText(this).apply {
            hint = getString(R.string.h_link); setTextColor(color(R.color.lockInk))
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            // The link field is forced left-to-right inside the otherwise right-to-left layout.
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
        val body = column(timeRow(from, to), days.view, url).also { sheet ->
            // Offer the saved links when there are any.
            val saved = prefs.ytUrlList()
            // The pick button is added only when at least one saved link exists.
            if (saved.isNotEmpty())
                sheet.addView(button(getString(R.string.b_pick_saved)) { pickSaved(saved, url) })
        }
        dialog(getString(R.string.sched_dlg_title), body) {
            // The link text is passed exactly as typed; Schedule decides whether the entry is
            // valid and returns null if not.
            val s = Schedule.format(from.hhmm, to.hhmm, days.selected, url.text.toString())
            if (s == null) toast(getString(R.string.sched_bad))
            else {
                save(JSONObject().put("clips", append(prefs.scheduledClips, s)))
                refresh(); toast(getString(R.string.sched_added))
            }
        }
    }

    /** Pick one of the saved links and drop it into the link field. */
    private fun pickSaved(items: List<String>, into: EditText) {
        val t = dialogShell()
        val box = column()
        items.forEach { u ->
            val head = if (u.length > 56) u.take(53) + "…" else u
            box.addView(button(head) { into.setText(u); t.dismiss() })
        }
        t.setContentView(scroller(box))
        t.show()
    }

    /**
     * Trims the whole store, so an empty or blank store gives the entry alone with no leading
     * newline. For example, "a\n" plus "b" gives "a\nb".
     */
    private fun append(store: String, entry: String): String {
        val cur = store.trim()
        return if (cur.isEmpty()) entry else cur + "\n" + entry
    }

    // ── Little view helpers ————————————————————————————————————

    private fun color(id: Int) = resources.getColor(id)
    /**
     * Converts to pixels and truncates. For example, dp(48) at density 1.5 gives 72.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun line(s: String, size: Float, color: Int) = TextView(this).apply {
        text = s; textSize = size; setTextColor(color); setPadding(0, dp(6), 0, dp(4))
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label; textSize = 16f; setOnClickListener { onClick() }
    }

    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
        setBackgroundResource(R.drawable.bg_card)
        setPadding(dp(24), dp(18), dp(24), dp(22))
        // The top margin separates each card from the view above it.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) }
    }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
        views.forEach { addView(it) }
    }

    private fun timeRow(from: Stepper, to: Stepper) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        layoutDirection = View.LAYOUT_DIRECTION_RTL
        gravity = Gravity.CENTER_VERTICAL
        addView(from.view)
        addView(TextView(this@ScheduleActivity).apply {
            text = ":"; textSize = 30f; setTextColor(color(R.color.lockMuted))
            setPadding(dp(6), 0, dp(6), 0)
        })
        addView(to.view)
    }

    /** One row in a list: the description and a delete button. */
    private fun row(desc: String, onDelete: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
        gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8), 0, dp(8))
        addView(line(desc, 16f, color(R.color.lockInk)).apply {
            // Zero width with weight 1 makes the description fill the remaining width, leaving the
            // delete button at its natural size.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        addView(button(getString(R.string.del)) { onDelete() })
    }

    private fun scroller(inner: View): View = ScrollView(this).apply {
        setBackgroundColor(color(R.color.lockBg)); layoutDirection = View.LAYOUT_DIRECTION_RTL
        addView(inner)
    }

    private fun dialogShell() = Dialog(this).apply {
        window?.setBackgroundDrawableResource(R.color.lockBg)
    }

    /** Scrolling dialog: title, body, then OK / Cancel. */
    private fun dialog(title: String, body: View, onOk: () -> Unit) {
        val root = column(line(title, 21f, color(R.color.gold)), body).apply {
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(28), dp(22), dp(28), dp(22))
        }
        val t = dialogShell()
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            setPadding(0, dp(14), 0, 0)
            // OK runs onOk and then always dismisses the dialog, including when onOk only showed
            // an error toast.
            addView(button(getString(R.string.add_ok)) { onOk(); t.dismiss() })
            addView(button(getString(R.string.cancel)) { t.dismiss() })
        })
        t.apply { setContentView(scroller(root)); show() }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** A ▼/▲ time stepper; steps by one hour in hour mode, else by five minutes. */
    private inner class Stepper(caption: String, initialHour: Int, private val hour: Boolean) {
        // Normalizes the hour into 0..23 before converting it to minutes. For example, 21 gives
        // 1260, -1 gives 23 and so 1380, and 25 gives 1 and so 60.
        var minutes = (initialHour % 24).let { if (it < 0) it + 24 else it } * 60
        private val shown = TextView(this@ScheduleActivity).apply {
            textSize = 30f; setTextColor(color(R.color.lockInk))
            gravity = Gravity.CENTER; text = label(minutes)
        }
        val view: LinearLayout = LinearLayout(this@ScheduleActivity).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(dp(230), ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(TextView(this@ScheduleActivity).apply {
                text = caption; textSize = 14f; setTextColor(color(R.color.lockMuted))
                gravity = Gravity.CENTER
            })
            addView(shown)
            addView(LinearLayout(this@ScheduleActivity).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_HORIZONTAL
                addView(button("▼") { bump(-1) })
                addView(button("▲") { bump(1) })
            })
        }

        private fun bump(dir: Int) {
            // Every Stepper in this screen is created with hour set to true, so each press moves
            // the time by 60 minutes.
            val step = if (hour) 60 else 5
            // Wraps around midnight in both directions. For example, 0 minus 60 gives -60 % 1440 =
            // -60, plus 1440 gives 1380, shown as 23:00.
            minutes = ((minutes + dir * step) % 1440 + 1440) % 1440
            shown.text = label(minutes)
        }

        // Locale.US keeps the digits in ASCII whatever locale the context uses. For example, 1380
        // becomes "23:00", which is the form hhmm hands to Schedule.
        private fun label(m: Int) = "%02d:%02d".format(Locale.US, m / 60, m % 60)
        val hhmm: String get() = label(minutes)
    }

    /** Day-of-week row: digits 1..7, any selection. */
    private inner class DayPicker(preset: String) {
        /**
         * The box at index i stands for day digit i + 1.
         */
        private val boxes = ArrayList<CheckBox>()
        val view: LinearLayout = LinearLayout(this@ScheduleActivity).apply {
            orientation = LinearLayout.VERTICAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
        }

        init {
            val row = LinearLayout(this@ScheduleActivity).apply {
                orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
            }
            for (d in 1..7) {
                val cb = CheckBox(this@ScheduleActivity).apply {
                    text = d.toString(); textSize = 16f; setTextColor(color(R.color.lockInk))
                    // A day starts checked when its digit appears anywhere in the preset string.
                    isChecked = preset.contains(d.toString())
                }
                boxes.add(cb)
                row.addView(cb)
            }
            view.addView(TextView(this@ScheduleActivity).apply {
                text = getString(R.string.days_legend); textSize = 13f
                setTextColor(color(R.color.lockMuted))
            })
            view.addView(row)
            view.addView(LinearLayout(this@ScheduleActivity).apply {
                orientation = LinearLayout.HORIZONTAL; layoutDirection = View.LAYOUT_DIRECTION_RTL
                addView(button(getString(R.string.days_all)) { set("1234567") })
                addView(button(getString(R.string.days_work)) { set("12345") })
                addView(button(getString(R.string.days_weekend)) { set("67") })
            })
        }

        private fun set(days: String) {
            // Replaces the whole selection, so days not in the string are unchecked.
            boxes.forEachIndexed { i, cb -> cb.isChecked = days.contains((i + 1).toString()) }
        }

        /**
         * Produces the checked digits in ascending order. For example, boxes 1, 3 and 5 give
         * "135", and no checked boxes give an empty string.
         */
        val selected: String get() = buildString {
            boxes.forEachIndexed { i, cb -> if (cb.isChecked) append(i + 1) }
        }
    }
}
