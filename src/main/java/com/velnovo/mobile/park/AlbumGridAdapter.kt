/*
 * Binds a grid of square thumbnails from a list of MediaItem and reads selection order, full state
 * and edited paths from an AlbumSelection. A full bind loads the image with Glide, preferring an
 * edited path over the item's uri, and sets the video bar, edit tag and selection look. The
 * adapter never changes the selection itself. A thumbnail tap passes the current position to
 * onItemClick, and a badge tap passes the item to onToggle. After the caller changes the
 * selection, it calls a refreshSelectionStates overload, which posts PAYLOAD_SELECTION. That
 * partial bind redraws only the badge and mask, not the image.
 */
package com.velnovo.mobile.park

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import java.util.Locale

class AlbumGridAdapter(
    private val context: Context,
    private val cellSize: Int,
    private val selection: AlbumSelection,
    private val onItemClick: (position: Int) -> Unit,
    private val onToggle: (MediaItem) -> Unit,
) : RecyclerView.Adapter<AlbumGridAdapter.GridViewHolder>() {

    /**
     * A single placeholder drawable is shared by every cell.
     */
    private val placeholder = ColorDrawable(Color.parseColor("#1E1E1E"))
    private var items: List<MediaItem> = emptyList()

    fun submit(newItems: List<MediaItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * The new list is expected to be the old one plus items at the end, but the prefix is not
     * checked. Growing from 30 to 50 items notifies 20 insertions at 30, while an equal or shorter
     * list falls back to a full refresh.
     */
    fun appendItems(fullItems: List<MediaItem>) {
        val oldSize = items.size
        items = fullItems
        if (fullItems.size > oldSize) {
            notifyItemRangeInserted(oldSize, fullItems.size - oldSize)
        } else {
            notifyDataSetChanged()
        }
    }

    fun refreshSelectionStates() {
        // Every row is rebound because filling or unfilling the selection changes the mask on all
        // unselected cells, not just the tapped one.
        notifyItemRangeChanged(0, itemCount, PAYLOAD_SELECTION)
    }

    fun refreshSelectionStates(changedStableIds: Set<String>, refreshDisabledMask: Boolean) {
        // When the mask may have changed, the id set is ignored and all rows are refreshed.
        if (refreshDisabledMask) {
            refreshSelectionStates()
            return
        }
        if (changedStableIds.isNotEmpty()) {
            changedStableIds.forEach { id ->
                val index = items.indexOfFirst { it.stableId == id }
                if (index >= 0) notifyItemChanged(index, PAYLOAD_SELECTION)
            }
        }
    }

    /** 刷新指定项（如编辑标记 / 缩略图更新） */
    fun refreshItem(itemStableId: String) {
        val index = items.indexOfFirst { it.stableId == itemStableId }
        // With no payload, this goes through the full bind, so the thumbnail reloads and picks up
        // a new edited path.
        if (index >= 0) notifyItemChanged(index)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridViewHolder {
        return GridViewHolder(context, cellSize)
    }

    override fun onBindViewHolder(holder: GridViewHolder, position: Int) {
        val item = items[position]
        val editedPath = selection.editedPathOf(item.stableId)
        // Decoding at cell size in RGB_565 uses 2 bytes per pixel instead of 4, and dontAnimate
        // keeps rebinds from fading in again.
        Glide.with(context)
            .load(editedPath ?: item.uri)
            .placeholder(placeholder)
            .override(cellSize, cellSize)
            .format(DecodeFormat.PREFER_RGB_565)
            .dontAnimate()
            .centerCrop()
            .into(holder.thumb)

        if (item.isVideo) {
            holder.videoBar.visibility = View.VISIBLE
            holder.durationText.text = formatDuration(item.durationMs)
        } else {
            holder.videoBar.visibility = View.GONE
        }
        // 已编辑的图显示左下角编辑标记。
        holder.editedTag.visibility = if (editedPath == null) View.GONE else View.VISIBLE
        // The full bind sets the badge and mask with the same code the payload path uses, so both
        // stay in step.
        bindSelectionState(holder, item)

        holder.thumb.setOnClickListener {
            // The position is read at tap time rather than taken from the bind argument, because
            // inserts can shift rows without a rebind. A holder that is being removed reports
            // NO_POSITION and is ignored.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick(position)
        }
        // The item captured here is the one from this bind.
        holder.badgeHit.setOnClickListener {
            // 只有角标触点改变选中状态。
            onToggle(item)
        }
    }

    override fun onBindViewHolder(holder: GridViewHolder, position: Int, payloads: MutableList<Any>) {
        // A payload bind skips the Glide load. Any other payload, or none, falls through to super,
        // which does the full bind.
        if (payloads.contains(PAYLOAD_SELECTION)) {
            bindSelectionState(holder, items[position])
            return
        }
        super.onBindViewHolder(holder, position, payloads)
    }

    private fun bindSelectionState(holder: GridViewHolder, item: MediaItem) {
        // An order of 0 means not selected. Selected cells get a light mask, unselected cells get
        // a dark one once the limit is reached, and other cells get no mask. With maxCount 9 and 9
        // selected, every unselected cell turns dark.
        val order = selection.orderOf(item.stableId)
        val selected = order > 0
        val disabled = selection.isFull() && !selected
        holder.badge.setOrder(order)
        holder.dimMask.visibility = if (disabled || selected) View.VISIBLE else View.GONE
        holder.dimMask.setBackgroundColor(
            Color.parseColor(if (disabled) "#99000000" else "#33000000"),
        )
    }

    private fun formatDuration(durationMs: Long): String {
        // Negative durations clamp to 0, and minutes never roll into hours. For example, 125400 ms
        // gives "2:05", and 3725 s gives "62:05". Locale.US keeps the digits ASCII.
        val totalSec = (durationMs / 1000).coerceAtLeast(0)
        return String.format(Locale.US, "%d:%02d", totalSec / 60, totalSec % 60)
    }

    /**
     * 单格 ViewHolder。
     * 所有视图在 init 中程序化构建。
     */
    class GridViewHolder(context: Context, cellSize: Int) : RecyclerView.ViewHolder(FrameLayout(context)) {
        private val density = context.resources.displayMetrics.density

        private fun dp(v: Float): Int = (v * density).toInt()

        val thumb: ImageView
        val dimMask: View
        val videoBar: View
        val durationText: TextView
        val badgeHit: FrameLayout
        val badge: SelectionBadgeView
        val editedTag: ImageView

        init {
            val root = itemView as FrameLayout
            // The cell is cellSize pixels square, matching the Glide override size.
            root.layoutParams = RecyclerView.LayoutParams(cellSize, cellSize)
            thumb = ImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            root.addView(thumb)
            dimMask = View(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                visibility = View.GONE
                // The mask does not take clicks, so taps reach the thumbnail under it.
                isClickable = false
            }
            root.addView(dimMask)
            videoBar = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(24f),
                ).apply { gravity = Gravity.BOTTOM }
                background = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(Color.parseColor("#99000000"), Color.TRANSPARENT),
                )
                visibility = View.GONE
            }
            durationText = TextView(context).apply {
                setTextColor(Color.WHITE)
                textSize = 11f
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    rightMargin = dp(6f)
                }
            }
            (videoBar as FrameLayout).addView(durationText)
            root.addView(videoBar)

            badgeHit = FrameLayout(context).apply {
                // The 40 dp touch target wraps the 22 dp badge, so the badge is easier to hit than
                // its drawn size suggests.
                layoutParams = FrameLayout.LayoutParams(dp(40f), dp(40f)).apply {
                    gravity = Gravity.TOP or Gravity.END
                }
                isClickable = true
            }
            badge = SelectionBadgeView(context).apply {
                layoutParams = FrameLayout.LayoutParams(dp(22f), dp(22f)).apply {
                    gravity = Gravity.TOP or Gravity.END
                    topMargin = dp(6f)
                    rightMargin = dp(6f)
                }
            }
            badgeHit.addView(badge)
            root.addView(badgeHit)
            // 编辑图标（左下）
            editedTag = ImageView(context).apply {
                setImageResource(R.drawable.ic_album_edited)
                visibility = View.GONE
                layoutParams = FrameLayout.LayoutParams(dp(26f), dp(24f)).apply {
                    gravity = Gravity.START or Gravity.BOTTOM
                }
            }
            root.addView(editedTag)
        }
    }

    companion object {
        /**
         * A private Object compared by identity, so only this adapter's own notifications trigger
         * the partial bind.
         */
        private val PAYLOAD_SELECTION = Any()
    }
}
