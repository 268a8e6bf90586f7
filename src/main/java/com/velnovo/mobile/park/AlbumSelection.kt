/*
 * Keeps selected ids in the order they were added, capped at maxCount, together with the MediaItem
 * behind each id and any edited output path. The grid adapter reads orderOf, isFull and
 * editedPathOf, and orderedItems maps ids back to items. Deselecting removes only the id, so the
 * item and its edited path stay cached.
 */
package com.velnovo.mobile.park

/**
 * 相册多选模型：
 * - 选中顺序 = 添加顺序，角标显示 1/2/3...；
 * - 同时缓存已编辑结果（editedPathById）。
 */
class AlbumSelection(val maxCount: Int) {
    /** 选中顺序 = 添加顺序。 */
    private val selectedIds = LinkedHashSet<String>()
    /**
     * Entries are added on select and edit but never removed, so orderedItems filters them through
     * selectedIds.
     */
    private val itemById = HashMap<String, MediaItem>()
    /** 编辑后的路径（stableId -> path），用于列表替换预览。 */
    private val editedPathById = HashMap<String, String>()

    val size: Int get() = selectedIds.size

    fun isSelected(id: String): Boolean = id in selectedIds

    /**
     * A maxCount of zero or less makes the selection full from the start.
     */
    fun isFull(): Boolean = selectedIds.size >= maxCount

    /**
     * Walks the set in insertion order, so the third id added returns 3 and an unknown id returns
     * 0; the cost grows with the selection size.
     */
    fun orderOf(id: String): Int {
        if (id !in selectedIds) return 0
        var order = 1
        for (sid in selectedIds) {
            if (sid == id) return order
            order++
        }
        return 0
    }

    /** 切换选中；已满时无法加入，返回 false。 */
    fun toggle(item: MediaItem): Boolean {
        return if (item.stableId in selectedIds) {
            selectedIds.remove(item.stableId)
            true
        } else if (isFull()) {
            false
        } else {
            selectedIds.add(item.stableId)
            itemById[item.stableId] = item
            true
        }
    }

    /**
     * 把该项加入选中。
     * 已选中返回 true；未选中且未满则加入并返回 true；满员返回 false。
     */
    fun select(item: MediaItem): Boolean {
        return when {
            item.stableId in selectedIds -> true
            isFull() -> false
            else -> {
                selectedIds.add(item.stableId)
                itemById[item.stableId] = item
                true
            }
        }
    }

    fun setEditedPath(item: MediaItem, path: String) {
        itemById[item.stableId] = item
        editedPathById[item.stableId] = path
    }

    fun editedPathOf(id: String): String? = editedPathById[id]

    /**
     * Returns a copy, so later toggles do not change the snapshot.
     */
    fun selectedIdsSnapshot(): Set<String> = LinkedHashSet(selectedIds)

    fun orderedItems(): List<MediaItem> = selectedIds.mapNotNull { itemById[it] }
}
