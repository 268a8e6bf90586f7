package com.velnovo.mobile.park

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide

/**
 * Full-screen preview laid over the picker: one item a page, swiped with a ViewPager, with a top
 * bar (close, the current item's badge) and a bottom bar (edit, original, send). The picker owns
 * the selection; this view only reads it and reports taps through the callbacks.
 */
class MediaPreviewView(
    context: Context,
    private val selection: AlbumSelection,
    private val enableEdit: Boolean,
    private val enableOriginal: Boolean,
    private val onClose: () -> Unit,
    private val onToggle: (MediaItem) -> Unit,
    private val onEdit: (MediaItem) -> Unit,
    private val onSend: () -> Unit,
    private val onOriginalChanged: (Boolean) -> Unit,
) : FrameLayout(context) {

    private var items: List<MediaItem> = emptyList()
    private var originalChecked = false
    private val pagerAdapter = PageAdapter()
    private val pager: ViewPager
    private val topBar: FrameLayout
    private val badge: SelectionBadgeView
    private val bottomBar: FrameLayout
    private val editButton: TextView
    private var originalDot: SelectionBadgeView? = null
    private val sendButton: TextView

    init {
        setBackgroundColor(Color.BLACK)
        // Clickable so touches never fall through to the grid underneath.
        isClickable = true
        visibility = View.GONE

        pager = ViewPager(context).apply {
            adapter = pagerAdapter
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) = updateBars()
            })
        }
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        topBar = FrameLayout(context).apply { setBackgroundColor(BAR_COLOR) }
        topBar.addView(TextView(context).apply {
            text = "✕"
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            setOnClickListener { onClose() }
        }, LayoutParams(dp(48), LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL or Gravity.START))
        badge = SelectionBadgeView(context)
        val badgeHit = FrameLayout(context).apply {
            isClickable = true
            setOnClickListener { currentItem()?.let(onToggle) }
            addView(badge, LayoutParams(dp(24), dp(24), Gravity.CENTER))
        }
        topBar.addView(badgeHit, LayoutParams(dp(48), LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL or Gravity.END))
        addView(topBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(56), Gravity.TOP))

        bottomBar = FrameLayout(context).apply { setBackgroundColor(BAR_COLOR) }
        editButton = TextView(context).apply {
            text = "编辑"
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(dp(16), 0, dp(16), 0)
            setOnClickListener { currentItem()?.let(onEdit) }
        }
        bottomBar.addView(editButton, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL or Gravity.START
        ))
        if (enableOriginal) {
            val dot = SelectionBadgeView(context).apply { useCheckMark = true }
            val originalWrap = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                setOnClickListener {
                    originalChecked = !originalChecked
                    updateBars()
                    onOriginalChanged(originalChecked)
                }
                addView(dot, LinearLayout.LayoutParams(dp(18), dp(18)))
                addView(TextView(context).apply {
                    text = "原图"
                    setTextColor(Color.WHITE)
                    textSize = 15f
                }, LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
                ).apply { leftMargin = dp(6) })
            }
            bottomBar.addView(originalWrap, LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER
            ))
            originalDot = dot
        }
        // Always enabled: with nothing selected the picker sends the item shown.
        sendButton = TextView(context).apply {
            setTextColor(Color.WHITE)
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(7), dp(16), dp(7))
            background = GradientDrawable().apply {
                cornerRadius = dp(4).toFloat()
                setColor(SEND_COLOR)
            }
            setOnClickListener { onSend() }
        }
        bottomBar.addView(sendButton, LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END
        ).apply { rightMargin = dp(12) })
        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, dp(52), Gravity.BOTTOM))

        // The picker draws behind the system bars, so the bars here grow by the insets, as its own do.
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            topBar.updatePadding(top = bars.top)
            topBar.updateLayoutParams { height = dp(56) + bars.top }
            bottomBar.updatePadding(bottom = bars.bottom)
            bottomBar.updateLayoutParams { height = dp(52) + bars.bottom }
            insets
        }
    }

    fun show(items: List<MediaItem>, startIndex: Int, originalChecked: Boolean) {
        this.items = items
        this.originalChecked = originalChecked
        pagerAdapter.notifyDataSetChanged()
        pager.setCurrentItem(startIndex.coerceIn(0, items.size - 1), false)
        visibility = View.VISIBLE
        ViewCompat.requestApplyInsets(this)
        updateBars()
    }

    fun hide() {
        visibility = View.GONE
    }

    fun isPreviewShowing(): Boolean = visibility == View.VISIBLE

    fun currentItem(): MediaItem? = items.getOrNull(pager.currentItem)

    /** Rebuilds the pages so the current one loads its newly edited file. */
    fun reloadCurrent() {
        pagerAdapter.notifyDataSetChanged()
        updateBars()
    }

    fun notifySelectionChanged() {
        updateBars()
    }

    private fun updateBars() {
        val item = currentItem() ?: return
        badge.order = selection.orderOf(item.stableId)
        editButton.visibility = if (enableEdit && !item.isVideo) View.VISIBLE else View.GONE
        originalDot?.order = if (originalChecked) 1 else 0
        val count = selection.size
        sendButton.text = if (count > 0) "完成($count)" else "完成"
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private inner class PageAdapter : PagerAdapter() {
        override fun getCount(): Int = items.size

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        // Every page is rebuilt on notifyDataSetChanged: a new list or an edited file.
        override fun getItemPosition(obj: Any): Int = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = items[position]
            val page = FrameLayout(context)
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            page.addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // A video shows its first frame with a play mark; it is not played here.
            Glide.with(context)
                .load(selection.editedPathOf(item.stableId) ?: item.uri)
                .dontAnimate()
                .into(image)
            if (item.isVideo) {
                page.addView(TextView(context).apply {
                    text = "▶"
                    setTextColor(Color.WHITE)
                    textSize = 26f
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0x66000000)
                    }
                }, LayoutParams(dp(64), dp(64), Gravity.CENTER))
            }
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    private companion object {
        const val BAR_COLOR = 0xE61A1A1A.toInt()
        const val SEND_COLOR = 0xFF07C160.toInt()
    }
}
