package com.mivibex.tvlock

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue

/**
 * Starts the app as Android would, with Robolectric as the host (no test: `mvn -B -q -Pstart test`).
 * The host's part only: boot broadcast, the services and activities the app asks for, the main launcher icon,
 * the main looper in real time for -Dstart.seconds (60), and the remote / hands read from standard input:
 * `key DPAD_UP`, `key 5`, `key BACK`, `click <id>`, `type <id> <text>`, `screen`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val pm = app.packageManager
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private var shown = ""
    private var toasts = 0
    private var logs = 0

    @Test fun run() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()) // the app's clock is the wall clock
        val input = LinkedBlockingQueue<String>()
        Thread { runCatching { System.`in`.bufferedReader().forEachLine { input.put(it) } } }.apply { isDaemon = true }.start()
        println("* boot: ${app.packageName}")
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        step()
        val icon = mainIcon()
        println("* launcher icon: ${icon.className}")
        guard { open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(icon).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        step()
        val seconds = (System.getProperty("start.seconds") ?: "60").toLong()
        val end = Instant.now().plusSeconds(seconds)
        while (Instant.now() < end) {
            input.poll()?.let { line -> guard { command(line.trim()) }; step(); print(true) }
            step()
            Thread.sleep(20)
        }
        println("* stopped after $seconds s")
    }

    /** Runs due work on the main looper up to the wall clock, then starts what the app asked for. */
    private fun step() {
        repeat(20) {
            guard {
                val lag = Instant.now().toEpochMilli() - SystemClock.uptimeMillis()
                if (lag > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lag)) else shadowOf(Looper.getMainLooper()).idle()
            }
            val sa = shadowOf(app)
            var moved = false
            sa.nextStoppedService?.let { i -> services.remove(Class.forName(i.component!!.className))?.let { guard { it.destroy() } }; moved = true }
            sa.nextStartedService?.let { i -> guard { startService(i) }; moved = true }
            sa.nextStartedActivity?.let { i -> guard { open(i) }; moved = true }
            services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) guard { c.destroy() } } }
            stack.lastOrNull { it.get().isFinishing }?.let { guard { finish(it) }; moved = true }
            if (!moved) { print(false); return }
        }
    }

    private fun startService(i: Intent) {
        val info = pm.resolveService(i, 0)?.serviceInfo
        if (info == null || info.packageName != app.packageName) { println("* service outside the app: $i"); return }
        val cls = Class.forName(info.name)
        val c = services.getOrPut(cls) { println("* service: ${cls.simpleName}"); Robolectric.buildService(cls.asSubclass(Service::class.java), i).create() }
        c.withIntent(i).startCommand(0, 1)
    }

    /** The enabled IconMain* launcher alias, as a TV launcher lists it. */
    private fun mainIcon(): ComponentName {
        val q = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        return pm.queryIntentActivities(q, PackageManager.MATCH_DISABLED_COMPONENTS).map { ComponentName(app.packageName, it.activityInfo.name) }
            .firstOrNull { it.className.substringAfterLast('.').startsWith("IconMain") && enabled(it) }
            ?: ComponentName(app.packageName, "${app.packageName}.${IconSwitcher.MAIN[IconSwitcher.currentMainSafe(app)]}")
    }

    private fun enabled(cn: ComponentName) = when (pm.getComponentEnabledSetting(cn)) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED -> true
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED -> false
        else -> runCatching { pm.getActivityInfo(cn, PackageManager.MATCH_DISABLED_COMPONENTS).enabled }.getOrDefault(false)
    }

    /** Starts an activity as the system would: reuses singleTask / singleTop / CLEAR_TOP, covers the front one. */
    private fun open(i: Intent) {
        val info: ActivityInfo? = if (i.component != null) runCatching { pm.getActivityInfo(i.component!!, 0) }.getOrNull()
                                  else pm.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo
        if (info == null || info.packageName != app.packageName) { println("* outside the app: $i"); return }
        val cls = Class.forName(info.targetActivity ?: info.name).asSubclass(Activity::class.java)
        val at = stack.indexOfLast { it.get().javaClass == cls }
        val reuse = at >= 0 && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE ||
            i.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 || at == stack.lastIndex &&
            (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || i.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0))
        val front = stack.lastOrNull()
        if (reuse) {
            while (stack.lastIndex > at) stack.removeAt(stack.lastIndex).let { if (it === front) it.pause().stop().destroy() else it.destroy() }
            val c = stack[at]
            if (c === front) c.pause().newIntent(i).resume() else c.newIntent(i).restart().resume().windowFocusChanged(true)
        } else {
            front?.pause()
            stack.add(try { Robolectric.buildActivity(cls, i).setup() } catch (e: Throwable) { front?.resume(); throw e })
            front?.stop()
        }
    }

    /** A finished activity leaves; the one below comes back, or the home screen when none is left. */
    private fun finish(c: ActivityController<out Activity>) {
        val wasFront = c === stack.last()
        stack.remove(c)
        if (wasFront) c.pause().stop().destroy() else c.destroy()
        if (!wasFront) return
        val below = stack.lastOrNull()
        if (below != null) below.restart().resume().windowFocusChanged(true)
        else open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun window(): View? = dialog()?.window?.decorView ?: stack.lastOrNull()?.get()?.window?.decorView

    private fun command(line: String) {
        val (verb, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val root = window() ?: return println("* no screen")
        when (verb) {
            "key" -> key(root, KeyEvent.keyCodeFromString("KEYCODE_" + arg.trim().uppercase()))
            "click" -> find(root, arg.trim())?.performClick()
            "type" -> arg.split(' ', limit = 2).let { (find(root, it[0]) as? TextView)?.setText(it.getOrElse(1) { "" }) }
            "screen" -> shown = ""
            "" -> {}
            else -> println("* commands: key NAME | click ID | type ID TEXT | screen")
        }
    }

    /** A remote key: down and up through the window, then focus moves as the system's view root would move it. */
    private fun key(root: View, code: Int) {
        if (code == KeyEvent.KEYCODE_UNKNOWN) return println("* unknown key")
        if (code == KeyEvent.KEYCODE_HOME) return open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.packageName))
        val t = SystemClock.uptimeMillis()
        val handled = root.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        root.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP; KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT; KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT; else -> 0
        }
        if (!handled && dir != 0) {
            val f = root.findFocus()
            (if (f == null) views(root).firstOrNull { it.isFocusable && it.isShown } else f.focusSearch(dir))?.requestFocusFromTouch()
        }
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (k in 0 until v.childCount) yieldAll(views(v.getChildAt(k)))
    }

    private fun idName(v: View) = if (v.id == View.NO_ID) "" else runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("")
    private fun find(root: View, name: String) = views(root).firstOrNull { idName(it) == name } ?: run { println("* no view $name"); null }

    /** Prints the screen with its visible texts: a new screen always, a changed one after a command (`screen`: again). */
    private fun print(changed: Boolean) {
        ShadowLog.getLogs().drop(logs).also { logs += it.size }.filter { it.type >= Log.INFO && it.tag.startsWith("TvLock") }
            .forEach { println("* log ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "")) }
        while (toasts < ShadowToast.shownToastCount()) { toasts = ShadowToast.shownToastCount(); println("* toast: ${ShadowToast.getTextOfLatestToast()}") }
        val c = stack.lastOrNull() ?: return
        val root = window() ?: return
        val name = c.get().javaClass.simpleName + (c.get().intent?.component?.className?.substringAfterLast('.')
            ?.takeIf { it != c.get().javaClass.simpleName }?.let { " via $it" } ?: "") + (if (dialog() != null) " + dialog" else "")
        val lines = views(root).filter { it is TextView && it.isShown && (it is EditText || it.text.isNotEmpty()) }.map { v ->
            v as TextView
            val id = idName(v).ifEmpty { v.javaClass.simpleName }
            val state = if (v is CompoundButton) (if (v.isChecked) "[x] " else "[ ] ") else ""
            val hint = if (v is EditText && v.text.isEmpty() && v.hint != null) " (hint: ${v.hint})" else ""
            (if (v.isFocused) "> " else "  ") + "$id: $state${v.text.trimEnd().replace(Regex("\\s*\n\\s*"), " | ")}$hint"
        }.joinToString("\n")
        val screen = "=== $name ===\n" + lines.ifEmpty { "  (no text)" }
        if (screen != shown && (changed || screen.substringBefore('\n') != shown.substringBefore('\n'))) { println(screen); shown = screen }
    }

    private fun guard(block: () -> Unit) = try { block() } catch (e: Throwable) {
        println("* error: $e" + e.stackTrace.take(3).joinToString("") { "\n    at $it" })
    }
}
