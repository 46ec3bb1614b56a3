package com.mivibex.tvlock

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.app.Activity
import android.os.Environment
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers

/** خادم الربط على 127.0.0.1:8765 كما تشغّله RelayService، بمقابس حقيقية. */
@RunWith(RobolectricTestRunner::class)
class PairServerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private lateinit var relay: ServiceController<RelayService>

    // الخادم واحد في العملية: يُوقف ما بقي من اختبار سابق فتشغّله الخدمة بسياق هذا الاختبار.
    @Before fun startRelay() {
        PairServer.stop()
        relay = Robolectric.buildService(RelayService::class.java).create()
    }

    @After fun stopRelay() {
        relay.destroy()
        PairServer.stop()
    }

    private fun http(path: String, body: ByteArray = ByteArray(0)): JSONObject =
        Socket("127.0.0.1", PairServer.PORT).use { s ->
            // طلب واحد بكتابة واحدة: الخادم يقرأ الرأس والجسم معاً.
            s.getOutputStream().write("POST $path HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: ${body.size}\r\n\r\n"
                .toByteArray() + body)
            JSONObject(s.getInputStream().readBytes().toString(Charsets.UTF_8).substringAfter("\r\n\r\n"))
        }

    private fun post(path: String, o: JSONObject) = http(path, o.toString().toByteArray())

    private fun cmd(cmd: String, value: Any? = null) =
        post("/cmd", JSONObject().put("token", prefs.pairCode).put("cmd", cmd).putOpt("value", value))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun pairingThenLocknowLocksAndUnlockReleases() {
        assertEquals("TV Lock", http("/hello").getString("name"))
        assertEquals("bad-code", post("/pair", JSONObject().put("code", "000000")).getString("error"))
        val token = post("/pair", JSONObject().put("code", prefs.pairCode)).getString("token")

        assertTrue(post("/cmd", JSONObject().put("token", token).put("cmd", "locknow")).getBoolean("ok"))
        idle()
        assertTrue(prefs.locked)
        assertEquals(LockActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        post("/cmd", JSONObject().put("token", token).put("cmd", "unlock"))
        idle()
        assertFalse(prefs.locked)
    }

    @Test fun faultsAreRefused() {
        assertEquals("bad-json", http("/cmd", "{not json".toByteArray()).getString("error"))
        assertEquals("unauthorized", post("/cmd", JSONObject().put("cmd", "locknow")).getString("error"))
        assertEquals("unknown-cmd", cmd("explode").getString("error"))
        assertEquals("too-short", cmd("password", "URD").getString("error"))
        assertEquals("URDL", prefs.arrowSequence)
        // الرفع بلا مميّز صالح لا يكتب شيئاً.
        assertEquals("unauthorized", http("/upload?token=111111&name=x.mp4", byteArrayOf(1, 2)).getString("error"))
        assertEquals("unauthorized", http("/upload?name=x.mp4", byteArrayOf(1, 2)).getString("error"))
        assertFalse(File(MediaDirs.videosDir(app), "x.mp4").exists())
        idle()
        assertFalse(prefs.locked)
    }

    @Test fun fiveWrongCodesStopEveryCodeForAMinute() {
        repeat(5) { assertEquals("bad-code", post("/pair", JSONObject().put("code", "000000")).getString("error")) }
        assertEquals("bad-code", post("/pair", JSONObject().put("code", prefs.pairCode)).getString("error"))
        assertEquals("unauthorized", cmd("state").getString("error"))
    }

    @Test fun passwordOverlappingOwnerArrowsGetsDistinctOwner() {
        // كود المالك الافتراضي URDL بادئة للباسورد الجديد.
        val owner = cmd("password", "URDLUU").getString("ownerArrows")
        assertEquals("URDLUU", prefs.arrowSequence)
        assertEquals(owner, prefs.adminArrows)
        assertNotEquals("URDL", owner)
        assertFalse(UnlockEngine.overlapping("URDLUU", owner))
    }

    @Test fun uploadLandsInVideosDirAndStatusCountsIt() {
        val data = byteArrayOf(0, 1, 0x7f, 0x80.toByte(), 0xff.toByte(), 13, 10)
        val saved = http("/upload?token=${prefs.pairCode}&name=clip.mp4", data)
        assertTrue(saved.getBoolean("ok"))
        assertArrayEquals(data, File(MediaDirs.videosDir(app), "clip.mp4").readBytes())
        assertEquals(1, http("/status").getInt("videos"))
    }

    @Test fun uploadWithoutExternalStorageReachesTheWall() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN)
        assertTrue(http("/upload?token=${prefs.pairCode}&name=clip.mp4", byteArrayOf(1, 2)).getBoolean("ok"))
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertEquals(listOf("clip.mp4"), VideoWall.localFilesOf(act, prefs).map { it.name })
    }

    @Test fun mediaCommandSavesImageAndFailedDownloadLeavesNoFile() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())
        val web = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/pic.png") { ex -> ex.sendResponseHeaders(200, png.size.toLong()); ex.responseBody.use { it.write(png) } }
            createContext("/gone.png") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
            start()
        }
        try {
            val base = "http://127.0.0.1:${web.address.port}"
            assertTrue(cmd("media", JSONObject().put("url", "$base/pic.png").put("kind", "image").put("name", "pic.png"))
                .getBoolean("ok"))
            assertArrayEquals(png, File(MediaDirs.imagesDir(app), "pic.png").readBytes())

            assertEquals("download-failed", cmd("media", JSONObject().put("url", "$base/gone.png").put("kind", "image")
                .put("name", "gone.png")).getString("error"))
            assertEquals(listOf("pic.png"), MediaDirs.imagesDir(app).list()!!.toList())
        } finally { web.stop(0) }
    }

    @Test fun updateCommandRefusesAndReceiverRecordsStatus() {
        assertEquals("need-device-owner", cmd("update", "https://127.0.0.1/tv.apk").getString("error"))
        shadowOf(app.getSystemService(DevicePolicyManager::class.java))
            .setDeviceOwner(ComponentName(app, TvLockAdminReceiver::class.java))
        assertEquals("https-only", cmd("update", "http://127.0.0.1/tv.apk").getString("error"))
        // The installer adds its result to the callback that the session was committed with.
        assertTrue(Kiosk.installApk(app, File(app.cacheDir, "update.apk").apply { writeBytes(ByteArray(2048)) }))
        val installer = app.packageManager.packageInstaller
        val session = installer.openSession(installer.allSessions.single().sessionId)
        ReflectionHelpers.getField<IntentSender>(Shadow.extract(session), "statusReceiver")
            .sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        idle()
        assertTrue(prefs.lastUpdate, prefs.lastUpdate.startsWith("ok "))
        val done = Intent(app, UpdateReceiver::class.java).setAction(Kiosk.ACTION_UPDATE_DONE)
        app.sendBroadcast(Intent(done).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "bad apk"))
        idle()
        assertTrue(prefs.lastUpdate.startsWith("fail(1) bad apk"))
    }
}
