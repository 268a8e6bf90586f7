/*
 * Shows a drop-down list of media buckets and reports which one the user taps. The RecyclerView
 * and the PopupWindow wrapping it are built once in init, and show only anchors that same window
 * under a view. Each row shows a cover, a name and a count, plus a check mark on the bucket whose
 * id matches selectedBucketId. Tapping a row stores that id, rebinds every row, calls onPick and
 * then dismisses. Dismissal then runs any listener given to setOnDismissListener. No method
 * replaces the buckets list, so the rows always come from the list passed in.
 */
package com.velnovo.mobile.park

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class AlbumFolderPopup(
    private val context: Context,
    private val buckets: List<MediaBucket>,
    private var selectedBucketId: String,
    private val onPick: (MediaBucket) -> Unit,
) {
    /**
     * Screen density used by dp to turn dp into pixels, truncated toward zero; at density 2.75,
     * dp(14f) is 38.5 and becomes 38.
     */
    private val density = context.resources.displayMetrics.density
    private val adapter = FolderAdapter()
    private val popup: PopupWindow

    init {
        val listView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@AlbumFolderPopup.adapter
            setBackgroundColor(Color.parseColor("#1A1A1A"))
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        popup = PopupWindow(
            listView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            // Because the window is focusable and takes outside touches, a tap outside it or the
            // back key closes it without a pick.
            isOutsideTouchable = true
            isFocusable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // This fixed height replaces the WRAP_CONTENT given above, so the popup takes 60% of
            // the screen height and a long list scrolls inside it; a 2400 px screen gives 1440 px.
            height = (context.resources.displayMetrics.heightPixels * 0.6f).toInt()
            animationStyle = android.R.style.Animation_Dialog
        }
    }

    private fun dp(v: Float): Int = (v * density).toInt()

    val isShowing: Boolean get() = popup.isShowing

    fun dismiss() {
        popup.dismiss()
    }

    fun show(anchor: View) {
        // Zero offsets put the popup's top-left corner at the anchor's bottom-left corner.
        popup.showAsDropDown(anchor, 0, 0)
    }

    fun setOnDismissListener(listener: () -> Unit) {
        // Wraps the lambda as the window's single dismiss listener, so each call replaces the
        // last. It fires on every dismissal, including the one after a row pick, and then runs
        // after onPick.
        popup.setOnDismissListener { listener() }
    }

    private inner class FolderAdapter : RecyclerView.Adapter<FolderAdapter.VH>() {
        /**
         * Each row is a 64 dp FrameLayout. Its children are placed only by gravity and margins,
         * with the cover and name at the start edge and the count and check at the end edge.
         */
        inner class VH(ctx: Context) : RecyclerView.ViewHolder(FrameLayout(ctx)) {
            val cover: ImageView
            val name: TextView
            val count: TextView
            val check: TextView

            init {
                val root = itemView as FrameLayout
                root.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(64f),
                )
                root.setPadding(dp(14f), 0, dp(14f), 0)
                root.isClickable = true
                root.foreground = null
                cover = ImageView(ctx).apply {
                    layoutParams = FrameLayout.LayoutParams(dp(48f), dp(48f)).apply {
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    }
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                root.addView(cover)
                name = TextView(ctx).apply {
                    setTextColor(Color.WHITE)
                    textSize = 15f
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        // 62 dp is the 48 dp cover plus a 14 dp gap, so the name never overlaps
                        // the image.
                        leftMargin = dp(62f)
                    }
                }
                root.addView(name)
                count = TextView(ctx).apply {
                    setTextColor(Color.parseColor("#9B9B9B"))
                    textSize = 13f
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL
                        // The 28 dp right margin leaves room for the check mark, which sits at the
                        // same end edge with no margin.
                        rightMargin = dp(28f)
                    }
                }
                root.addView(count)
                check = TextView(ctx).apply {
                    text = "✓"
                    setTextColor(Color.parseColor("#07C160"))
                    textSize = 16f
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    ).apply {
                        gravity = Gravity.END or Gravity.CENTER_VERTICAL
                    }
                    visibility = View.GONE
                }
                root.addView(check)
            }
        }

        override fun getItemCount(): Int = buckets.size

        /**
         * Ignores parent and builds the row from the popup's own context.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(context)

        override fun onBindViewHolder(holder: VH, position: Int) {
            val bucket = buckets[position]
            Glide.with(context)
                .load(bucket.coverUri)
                .override(dp(48f), dp(48f))
                .centerCrop()
                .placeholder(ColorDrawable(Color.parseColor("#2C2C2C")))
                .into(holder.cover)
            holder.name.text = bucket.name
            holder.count.text = bucket.count.toString()
            // Both branches are set because holders are recycled, so a row that once held the
            // check must be hidden again.
            holder.check.visibility = if (bucket.id == selectedBucketId) View.VISIBLE else View.GONE
            holder.itemView.setOnClickListener {
                // The id is stored and all rows rebound before onPick runs, so the check has moved
                // by the time the caller reacts. Dismissing last means the dismiss listener sees
                // the new choice.
                selectedBucketId = bucket.id
                notifyDataSetChanged()
                onPick(bucket)
                popup.dismiss()
            }
        }
    }
}
