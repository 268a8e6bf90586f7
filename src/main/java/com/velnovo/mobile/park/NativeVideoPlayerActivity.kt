package com.velnovo.mobile.park

import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide

/**
 * Full-screen player for one video url, with the poster shown until the first frame and a title
 * bar with a close button.
 */
class NativeVideoPlayerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        val poster = intent.getStringExtra(EXTRA_POSTER) ?: ""
        val loop = intent.getBooleanExtra(EXTRA_LOOP, true)
        val muted = intent.getBooleanExtra(EXTRA_MUTED, false)

        val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        val videoView = VideoView(this)
        root.addView(videoView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER
        ))
        val posterView = ImageView(this).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        root.addView(posterView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        val errorText = TextView(this).apply {
            text = "视频无法播放"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 15f
            visibility = View.GONE
        }
        root.addView(errorText, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        ))
        root.addView(buildTitleBar(intent.getStringExtra(EXTRA_TITLE) ?: ""))
        setContentView(root)

        if (poster.isNotEmpty()) {
            Glide.with(this).load(poster).into(posterView)
        }
        videoView.setMediaController(MediaController(this).apply { setAnchorView(videoView) })
        // Looping and volume belong to the MediaPlayer, which exists only once prepared.
        videoView.setOnPreparedListener { player ->
            player.isLooping = loop
            if (muted) {
                player.setVolume(0f, 0f)
            }
        }
        videoView.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                posterView.visibility = View.GONE
            }
            false
        }
        // Handled here, so VideoView shows no dialog of its own.
        videoView.setOnErrorListener { _, _, _ ->
            posterView.visibility = View.GONE
            errorText.visibility = View.VISIBLE
            true
        }
        videoView.setVideoURI(Uri.parse(url))
        videoView.start()
    }

    private fun buildTitleBar(title: String): View {
        val bar = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56))
            setBackgroundColor(0x66000000)
        }
        bar.addView(TextView(this).apply {
            text = "✕"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                dp(48), ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.START }
            setOnClickListener { finish() }
        })
        bar.addView(TextView(this).apply {
            text = title
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 17f
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
                leftMargin = dp(56); rightMargin = dp(56)
            }
        })
        return bar
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_URL = "native_video_url"
        private const val EXTRA_POSTER = "native_video_poster"
        private const val EXTRA_TITLE = "native_video_title"
        private const val EXTRA_LOOP = "native_video_loop"
        private const val EXTRA_MUTED = "native_video_muted"
    }
}
