/*
 * Checks that magic 703 opens NativeVideoPlayerActivity with the url, title, loop and muted
 * options, and how the player reacts to prepare and error callbacks. The tests fire those
 * callbacks by hand through ShadowVideoView, using a MediaPlayer prepared against registered media
 * info. views walks the whole view tree, so shown texts can be found without ids.
 */
package com.velnovo.mobile.park

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class NativeVideoPlayerTest {
    private val url = "https://example.com/a.mp4"

    /**
     * Depth first, each view before its children; views that are not ViewGroups appear once each
     * as leaves.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * isShown is true only when the view and all its ancestors are visible, so hidden message
     * views are left out.
     */
    private fun shownTexts(root: View) =
        views(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** Magic 703 on the launched app; returns the started player and its VideoView. */
    private fun play(): Pair<NativeVideoPlayerActivity, VideoView> {
        val entry = Harness.launchEntry().get()
        val options = Harness.options("url" to url, "title" to "停车指引", "loop" to false, "muted" to true)
        assertTrue(Harness.SysCall(703, options).run().last.ok)
        // The player is started without a result, so its intent comes from nextStartedActivity.
        val player = Robolectric.buildActivity(NativeVideoPlayerActivity::class.java, shadowOf(entry).nextStartedActivity)
            .setup().get()
        // single fails if the layout holds no VideoView or more than one.
        return player to views(player.window.decorView).filterIsInstance<VideoView>().single()
    }

    private fun preparedPlayer() = MediaPlayer().apply {
        // ShadowMediaPlayer needs media info registered for the data source before prepare; 1000
        // is the duration in milliseconds and 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1000, 0))
        setDataSource(url)
        prepare()
        // The shadow starts silent and not looping; a real player starts loud.
        setVolume(1f, 1f)
        isLooping = true
    }

    @Test
    fun playsUrlMutedWithoutLoop() {
        val (player, video) = play()
        assertTrue(shownTexts(player.window.decorView).contains("停车指引"))
        assertEquals(url, shadowOf(video).videoURIString)
        assertEquals(ShadowVideoView.START, shadowOf(video).currentVideoState)
        val mediaPlayer = preparedPlayer()
        // Firing onPrepared with a loud, looping player shows that the activity applies the
        // options itself: the volume drops to 0 and looping turns off.
        shadowOf(video).onPreparedListener.onPrepared(mediaPlayer)
        assertEquals(0f, shadowOf(mediaPlayer).leftVolume)
        assertFalse(mediaPlayer.isLooping)
    }

    @Test
    fun unplayableVideoShowsMessage() {
        val (player, video) = play()
        // onError must return true, which marks the error as handled, and the error text must then
        // be shown.
        assertTrue(shadowOf(video).onErrorListener.onError(preparedPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0))
        assertTrue(shownTexts(player.window.decorView).contains("视频无法播放"))
    }

    @Test
    fun noUrl() {
        Harness.launchEntry()
        assertEquals("no_url", Harness.SysCall(703, Harness.options("title" to "x")).run().last.msg)
    }
}
