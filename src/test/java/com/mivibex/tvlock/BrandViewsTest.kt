package com.mivibex.tvlock

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** واجهات الهوية على شاشة القفل، وجدار الوسائط بالملفات المحلية. */
@RunWith(RobolectricTestRunner::class)
class BrandViewsTest {

    @Test fun lockScreenShowsBackdropLogoStarsDateAndCredit() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        // The first read of backdropTheme makes its one-time reset; the theme is chosen after it, as the panel does.
        Prefs(ctx).apply { locked = true; backdropTheme; backdropTheme = 2; showDate = true; ownerName = "Salma"; videoEnabled = false }
        val lock = Robolectric.buildActivity(LockActivity::class.java).setup()
        val act = lock.get()
        val root = act.findViewById<FrameLayout>(R.id.lockRoot)
        val backdrop = root.getChildAt(0) as CodeBackdropView
        assertEquals(2, backdrop.themeIndex)
        assertEquals(4, act.findViewById<StarRowView>(R.id.starRow).count)
        assertTrue(act.findViewById<TextView>(R.id.tvDate).text.isNotEmpty())
        assertTrue(act.findViewById<TextView>(R.id.tvCreditName).text.contains("Salma"))
        // كل واجهة ترسم دون خطأ بعد بضع نبضات.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1280, 720)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        listOf(backdrop, act.findViewById<BrandLogoView>(R.id.mark), act.findViewById<StarRowView>(R.id.starRow))
            .forEach { it.draw(Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))) }
        lock.pause().stop().destroy()
    }

    @Test fun backdropAttachedBeforeItsFirstLayoutStillAnimates() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val backdrop = CodeBackdropView(act).also { act.setContentView(it) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(backdrop.width > 0)
        shadowOf(backdrop).clearWasInvalidated()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(shadowOf(backdrop).wasInvalidated())
    }

    @Test fun imagesKeepCyclingPastAnUnplayableLink() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        listOf("a.png", "b.png").forEach { File(MediaDirs.imagesDir(act), it).writeBytes(byteArrayOf(0)) }
        val link = "http://nas.local/broken.mp4"
        ShadowMediaPlayer.addException(DataSource.toDataSource(link), java.io.IOException("broken"))
        val host = FrameLayout(act).also { act.setContentView(it) }
        val wall = VideoWall(act, host, Prefs(act).apply { videoUrls = link })
        assertEquals(3, wall.refresh())
        wall.start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * VideoWall.IMAGE_MS))
        val tv = host.getChildAt(0) as TextureView
        tv.setSurfaceTexture(SurfaceTexture(false))
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(tv.surfaceTexture!!, 1, 1)
        // each round shows both images and fails the link once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8 * VideoWall.IMAGE_MS))
        assertTrue(wall.isShowing)
        assertTrue(ShadowLog.getLogsForTag("TvLockVideo").none { it.msg.startsWith("تعذّر تشغيل أي عنصر") })
        wall.release()
    }

    @Test fun mediaWallShowsLocalImageForItsTimeThenTheVideo() {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val img = File(MediaDirs.imagesDir(act), "a.png")
        img.outputStream().use { out -> Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out) }
        // the file name decides the kind
        File(MediaDirs.videosDir(act), "b.mp4").writeBytes(byteArrayOf(0))
        val host = FrameLayout(act).also { act.setContentView(it) }
        val wall = VideoWall(act, host, Prefs(act))
        assertEquals(2, wall.refresh())
        wall.start()
        assertTrue(wall.isShowing)
        assertTrue(host.getChildAt(0) is ImageView)

        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = ArrayList<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { p, _ -> players += p }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoWall.IMAGE_MS))
        val tv = host.getChildAt(0) as TextureView
        assertEquals(View.GONE, host.getChildAt(1).visibility)
        tv.setSurfaceTexture(SurfaceTexture(false))
        tv.surfaceTextureListener!!.onSurfaceTextureAvailable(tv.surfaceTexture!!, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(players.single()).sourceUri.toString().endsWith("/b.mp4"))
        wall.release()
    }
}
