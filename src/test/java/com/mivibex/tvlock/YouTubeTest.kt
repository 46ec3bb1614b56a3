package com.mivibex.tvlock

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Environment
import android.os.Looper
import android.view.TextureView
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.YouTubeStandIn
import java.io.File
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class YouTubeTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private val channel = "https://www.youtube.com/@calmnature"
    private fun watch(id: String) = "https://www.youtube.com/watch?v=$id"

    @Before fun up() {
        server = YouTubeStandIn.start(0, Paths.get("stubs/youtube"))
        base = "http://127.0.0.1:${server.address.port}"
        System.setProperty("tvlock.youtube", base)
    }

    @After fun down() { server.stop(0); System.clearProperty("tvlock.youtube") }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    /** A wall of YouTube links only, or with saved links. */
    private fun wall(saved: List<String> = emptyList()): Pair<VideoWall, FrameLayout> {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = FrameLayout(act).also { act.setContentView(it) }
        return VideoWall(act, host, Prefs(act).apply { ytSolo = saved.isEmpty(); videoUrls = saved.joinToString("\n") }) to host
    }

    /** Starts the wall and makes its surface ready, as the lock screen's window does. */
    private fun startOnSurface(wall: VideoWall, host: FrameLayout): List<MediaPlayer> {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        wall.start()
        val tv = host.getChildAt(0) as TextureView
        tv.setSurfaceTexture(SurfaceTexture(false))
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(tv.surfaceTexture!!, 1, 1)
        return players
    }

    @Test fun sourcesResolveInPageOrderAndFailuresAreCounted() {
        val r = YouTube.resolve(base, listOf(channel, "https://www.youtube.com/playlist?list=PLkidsFavourites",
            "https://www.youtube.com/@nobody"))
        assertEquals(listOf("calmBirds01", "calmRiver02", "calmRain003", "calmLive004", "kidsSongs05", "kidsDash006")
            .map(::watch), r.urls)
        assertEquals("مصادر 3 · مقاطع 6 · تعذّر 1", r.summary)
    }

    @Test fun cAndUserChannelLinksResolveToTheirVideos() {
        val r = YouTube.resolve(base, listOf("https://www.youtube.com/c/kidstunes", "https://www.youtube.com/user/kidstunes"))
        assertEquals(listOf("kidsSongs05", "kidsDash006").map(::watch), r.urls)
        assertEquals("مصادر 2 · مقاطع 2", r.summary)
    }

    @Test fun searchFindsByTitle() {
        assertEquals(listOf(YouTubeLocal.Entry("kidsSongs05", "Counting song for kids", watch("kidsSongs05"))),
            YouTube.search("counting SONG"))
    }

    @Test fun playableForPicksTheStreamOfEachKind() {
        val muxed = YouTubeLocal.playableFor(watch("calmBirds01"))!!
        assertEquals(listOf("$base/media/birds-720.mp4", "$base/media/birds-360.mp4", false), listOf(muxed.url, muxed.alt, muxed.live))
        val live = YouTubeLocal.playableFor("https://www.youtube.com/live/calmLive004")!!
        assertEquals(listOf("$base/media/lake-live.m3u8", true), listOf(live.url, live.live))
        val merged = YouTubeLocal.playableFor("https://youtu.be/calmRain003")!!
        assertEquals(listOf("$base/media/rain-1080v.mp4", "$base/media/rain.m4a"), listOf(merged.url, merged.audioOnly))
        assertTrue(YouTubeLocal.playableFor(watch("kidsDash006"))!!.dash)
        assertNull(YouTubeLocal.playableFor(watch("nosuchvideo")))
    }

    @Test fun videoWallPlaysResolvedYouTubeLinkThroughStreamPlayer() {
        val (wall, host) = wall()
        wall.remoteUrls = YouTube.resolve(base, listOf("https://www.youtube.com/playlist?list=PLcalmMornings")).urls
        assertEquals(2, wall.refresh())
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        wall.start()
        (host.getChildAt(0) as TextureView).setSurfaceTexture(SurfaceTexture(false))
        waitFor { wall.isPlaying }
        assertEquals(listOf("$base/media/birds-720.mp4"), players.map { shadowOf(it).sourceUri.toString() })
        wall.release()
    }

    @Test fun videoWallSkipsDashTriesAltThenPlaysMergedStreams() {
        val (wall, host) = wall()
        wall.remoteUrls = listOf("kidsDash006", "calmBirds01", "calmRain003").map(::watch)
        wall.refresh()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        listOf("birds-720.mp4", "birds-360.mp4").forEach {
            ShadowMediaPlayer.addException(DataSource.toDataSource("$base/media/$it"), java.io.IOException("broken"))
        }
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        wall.start()
        (host.getChildAt(0) as TextureView).setSurfaceTexture(SurfaceTexture(false))
        waitFor { wall.isPlaying }
        assertEquals(listOf("$base/media/rain-1080v.mp4", "$base/media/rain.m4a"),
            players.filter { shadowOf(it).state == ShadowMediaPlayer.State.STARTED }.map { shadowOf(it).sourceUri.toString() })
        assertEquals(4, players.size)
        assertTrue(ShadowLog.getLogsForTag("TvLockVideo").any { it.msg.startsWith("بدأ التشغيل: rain-1080v.mp4") })
        wall.release()
    }

    @Test fun savedDirectLinkOnTheStandInPlaysAsALink() {
        val link = "$base/media/river-240.mp4"
        val (wall, host) = wall(listOf(link))
        val players = startOnSurface(wall, host)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(wall.isPlaying)
        assertEquals(listOf(link), players.map { shadowOf(it).sourceUri.toString() })
        wall.release()
    }

    @Test fun streamReadyWhileDimmedStaysPausedUntilWake() {
        val (wall, host) = wall(listOf("http://nas.local/a.mp4"))
        startOnSurface(wall, host)
        wall.onDim()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(wall.isPlaying)
        wall.onWake()
        assertTrue(wall.isPlaying)
        wall.release()
    }

    @Test fun releasedWhileResolvingThenStartedPlays() {
        val (wall, host) = wall()
        wall.remoteUrls = listOf(watch("calmBirds01"))
        wall.refresh()
        wall.start()
        wall.release()
        Thread.sleep(1_600)   // past play()'s guard against the same request within 1.5 s
        startOnSurface(wall, host)
        waitFor { wall.isPlaying }
        wall.release()
    }

    @Test fun failedResumeOnWakeSkipsToTheNextItem() {
        val (wall, host) = wall(listOf("http://nas.local/a.mp4", "http://nas.local/b.mp4"))
        val players = startOnSurface(wall, host)
        shadowOf(Looper.getMainLooper()).idle()
        wall.onDim()
        shadowOf(players.single()).apply {
            invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT; setState(ShadowMediaPlayer.State.ERROR)
        }
        wall.onWake()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(wall.isPlaying)
        assertEquals("http://nas.local/b.mp4", shadowOf(players.last()).sourceUri.toString())
        wall.release()
    }

    @Test fun panelSearchAddsThePickedResult() {
        val ctx = RuntimeEnvironment.getApplication()
        val panel = Robolectric.buildActivity(AdminActivity::class.java,
            Intent(ctx, AdminActivity::class.java).putExtra("authorized", true)).setup().get()
        panel.findViewById<android.widget.Button>(R.id.btnYtSearch).performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(ask).view as android.widget.EditText).setText("rain")
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() !== ask }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(listOf(watch("calmRain003")), Prefs(ctx).ytUrlList())
    }

    @Test fun ytProbeWritesItsReport() {
        val ctx = RuntimeEnvironment.getApplication()
        val file = File(Environment.getExternalStorageDirectory(), "my_example/yt_probe.txt").apply { delete() }
        ctx.sendBroadcast(Intent(BootReceiver.ACTION_YT_PROBE).setPackage(ctx.packageName)
            .putExtra("code", "1234").putExtra("src", channel))
        waitFor { file.exists() && file.readText().contains("live:") }
        val report = file.readText()
        listOf("source: channel", "videos on page: 4", "count: 4", "  ${watch("calmBirds01")}\n",
            "play_host: 127.0.0.1:${server.address.port}").forEach { assertTrue(report, report.contains(it)) }
    }
}
