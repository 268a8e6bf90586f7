package com.velnovo.mobile.park

import android.content.Context
import android.widget.FrameLayout

// SKELETON: to be written (issue 5)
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
    fun show(items: List<MediaItem>, startIndex: Int, originalChecked: Boolean) {}
    fun hide() {}
    fun isPreviewShowing(): Boolean = false
    fun currentItem(): MediaItem? = null
    fun reloadCurrent() {}
    fun notifySelectionChanged() {}
}
