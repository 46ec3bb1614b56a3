package com.mivibex.tvlock

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.util.concurrent.LinkedBlockingQueue

/**
 * Starts the app as Android would, with Robolectric as the host (no test: `mvn -B -q -Pstart test`).
 * The host's part only: boot broadcast, the services and activities the app asks for, the main launcher icon,
 * the main looper in real time for -Dstart.seconds (60), the display's surfaces, a decoder for MediaPlayer, and the
 * remote / hands / adb read from standard input: `key DPAD_UP`, `key 5`, `key BACK`, `click <id or text>`,
 * `type <id> <text>`, `screen`, `broadcast ACTION name=value ...`, `launch <icon>`, `owner`.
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
        ShadowChoreographer.setPaused(true) // frames (and animations) come as step() moves the clock, not ahead of it
        ShadowMediaPlayer.setMediaInfoProvider { decode(it) }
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
            input.poll()?.let { line -> guard { command(line.trim()) }; frame(); step(); print(true) }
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
            window()?.let { views(it) }?.filterIsInstance<TextureView>()?.filter { it.isShown && !it.isAvailable }?.forEach { tv ->
                moved = true // the display gives a shown TextureView its surface
                guard { SurfaceTexture(0).also { tv.setSurfaceTexture(it); tv.surfaceTextureListener?.onSurfaceTextureAvailable(it, tv.width, tv.height) } }
            }
            if (!moved) { print(false); return }
        }
    }

    /** The display's next frame, queued behind what a command posted: a recreated screen is laid out before it takes focus. */
    private fun frame() = Handler(Looper.getMainLooper()).post { SystemClock.sleep(ShadowChoreographer.getFrameDelay().toMillis()) }

    private fun startService(i: Intent) {
        val info = pm.resolveService(i, 0)?.serviceInfo
        if (info == null || info.packageName != app.packageName) { println("* service outside the app: $i"); return }
        val cls = Class.forName(info.name)
        val c = services.getOrPut(cls) { println("* service: ${cls.simpleName}"); Robolectric.buildService(cls.asSubclass(Service::class.java), i).create() }
        c.withIntent(i).startCommand(0, 1)
    }

    /** The enabled IconMain* launcher alias, as a TV launcher lists it. */
    private fun mainIcon(): ComponentName = icons().firstOrNull { it.className.substringAfterLast('.').startsWith("IconMain") && enabled(it) }
        ?: ComponentName(app.packageName, "${app.packageName}.${IconSwitcher.MAIN[IconSwitcher.currentMainSafe(app)]}")

    private fun icons(): List<ComponentName> {
        val q = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        return pm.queryIntentActivities(q, PackageManager.MATCH_DISABLED_COMPONENTS).map { ComponentName(app.packageName, it.activityInfo.name) }
    }

    /** `launch IconNowLockBolt`: opens that launcher icon as the TV launcher would; a disabled one is not listed there. */
    private fun launch(name: String) {
        val icon = icons().firstOrNull { it.className.substringAfterLast('.') == name.substringAfterLast('.') && enabled(it) }
            ?: return println("* the launcher lists no icon $name")
        println("* launcher icon: ${icon.className}")
        open(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(icon).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** `owner`: makes the app device owner, as `dpm set-device-owner <app>/.TvLockAdminReceiver` does. */
    private fun owner() {
        val admin = ComponentName(app, TvLockAdminReceiver::class.java)
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).apply { setActiveAdmin(admin); setDeviceOwner(admin) }
        println("* device owner: ${admin.flattenToShortString()}")
    }

    /**
     * `broadcast ACTION code=1234 minutes:int=5 on:bool=true`: sends it to the app as `am broadcast -p <app> -a ACTION`
     * with --es / --ei / --ez would. A value in "quotes" may hold spaces, and \n in a value is a line break.
     */
    private fun broadcast(arg: String) {
        val action = arg.trim().substringBefore(' ')
        if (action.isEmpty()) return println("* broadcast ACTION [name=value | name:int=N | name:bool=true ...]")
        val i = Intent(action).setPackage(app.packageName)
        Regex("""(\S+?)(?::(int|bool))?=("[^"]*"|\S*)""").findAll(arg.trim().substringAfter(' ', "")).forEach { m ->
            val (name, type, raw) = m.destructured
            val value = raw.removeSurrounding("\"").replace("\\n", "\n")
            when (type) { "int" -> i.putExtra(name, value.toInt()); "bool" -> i.putExtra(name, value.toBoolean()); else -> i.putExtra(name, value) }
        }
        println("* broadcast: $action ${i.extras?.keySet()?.joinToString(" ") ?: ""}".trimEnd())
        app.sendBroadcast(i)
    }

    /**
     * The device's decoder for MediaPlayer: a local file that exists, or an http(s) URL that answers, plays for a few
     * seconds and completes; anything else fails when the source is set, as a real player's open would.
     */
    private fun decode(source: DataSource): ShadowMediaPlayer.MediaInfo {
        val uri = Uri.parse(DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String)
        val plays = when (uri.scheme) {
            null, "file" -> File(uri.path ?: "").isFile
            "content" -> runCatching { app.contentResolver.openInputStream(uri)!!.close() }.isSuccess
            "http", "https" -> runCatching {
                (URL(uri.toString()).openConnection() as HttpURLConnection).run {
                    connectTimeout = 3000; readTimeout = 3000
                    try { responseCode in 200..299 } finally { disconnect() }
                }
            }.getOrDefault(false)
            else -> false
        }
        if (!plays) throw IOException("no media at $uri")
        return ShadowMediaPlayer.MediaInfo(5000, 200)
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
        when (verb) {
            "broadcast" -> return broadcast(arg)
            "launch" -> return launch(arg.trim())
            "owner" -> return owner()
        }
        val root = window() ?: return println("* no screen")
        when (verb) {
            "key" -> key(root, KeyEvent.keyCodeFromString("KEYCODE_" + arg.trim().uppercase()))
            "click" -> click(root, arg.trim())
            "type" -> arg.split(' ', limit = 2).let { (find(root, it[0]) as? TextView)?.setText(it.getOrElse(1) { "" }) }
            "screen" -> shown = ""
            "" -> {}
            else -> println("* commands: key NAME | click ID|TEXT | type ID TEXT | screen | broadcast ACTION name=value ... | launch ICON | owner")
        }
    }

    /** Clicks the view with that id or, when none has it, the shown text: a list's item is chosen as a tap would choose it. */
    private fun click(root: View, name: String) {
        val v = views(root).firstOrNull { label(it) == name } ?: views(root).firstOrNull { it is TextView && it.isShown && shownText(it) == name }
            ?: return println("* no view $name")
        val list = v.parent as? AdapterView<*>
        if (list == null) v.performClick() else list.getPositionForView(v).let { list.performItemClick(v, it, list.getItemIdAtPosition(it)) }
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
    /** A view's name as the screen shows it: its id, or its class when it has none. */
    private fun label(v: View) = idName(v).ifEmpty { v.javaClass.simpleName }
    private fun find(root: View, name: String) = views(root).firstOrNull { label(it) == name } ?: run { println("* no view $name"); null }

    /** Prints the screen with its visible texts: a new screen always, a changed one after a command (`screen`: again). */
    private fun print(changed: Boolean) {
        ShadowLog.getLogs().drop(logs).also { logs += it.size }.filter { it.type >= Log.INFO && it.tag.startsWith("TvLock") }
            .forEach { println("* log ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " ($t)" } ?: "")) }
        while (toasts < ShadowToast.shownToastCount()) { toasts = ShadowToast.shownToastCount(); println("* toast: ${ShadowToast.getTextOfLatestToast()}") }
        val c = stack.lastOrNull() ?: return
        val root = window() ?: return
        val dimmed = views(root).any { it.isShown && ((it.foreground as? ColorDrawable)?.alpha ?: 0) >= 128 }
        val name = c.get().javaClass.simpleName + (c.get().intent?.component?.className?.substringAfterLast('.')
            ?.takeIf { it != c.get().javaClass.simpleName }?.let { " via $it" } ?: "") + (if (dialog() != null) " + dialog" else "") +
            (if (dimmed) " (dimmed)" else "")
        val lines = views(root).filter { it.isShown && (it is TextView && (it is EditText || it.text.isNotEmpty()) || drawn(it)) }.map { v ->
            val id = label(v)
            if (v !is TextView) return@map "  $id: ${v.javaClass.simpleName} ${v.width}x${v.height}"
            val state = if (v is CompoundButton) (if (v.isChecked) "[x] " else "[ ] ") else ""
            val hint = if (v is EditText && v.text.isEmpty() && v.hint != null) " (hint: ${v.hint})" else ""
            (if (v.isFocused) "> " else "  ") + "$id: $state${shownText(v)}$hint"
        }.joinToString("\n")
        val screen = "=== $name ===\n" + lines.ifEmpty { "  (no text)" }
        if (screen != shown && (changed || screen.substringBefore('\n') != shown.substringBefore('\n'))) { println(screen); shown = screen }
    }

    private fun shownText(v: TextView) = v.text.trimEnd().replace(Regex("\\s*\n\\s*"), " | ")

    /** A view of the app's own classes that draws itself (the brand views). */
    private fun drawn(v: View) = v !is TextView && v.javaClass.name.startsWith(app.packageName) && v.javaClass.declaredMethods.any { it.name == "onDraw" }

    private fun guard(block: () -> Unit) = try { block() } catch (e: Throwable) {
        println("* error: $e" + e.stackTrace.take(3).joinToString("") { "\n    at $it" })
    }
}
