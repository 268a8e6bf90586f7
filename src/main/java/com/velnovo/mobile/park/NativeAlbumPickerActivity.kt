/*
 * Runs a full-screen photo and video picker as an activity. It reads the selection cap, media type
 * and feature flags from the launching intent, builds its whole view tree in code, and obtains
 * media read permission. It then fills a four-column grid, first from a quick first page and then
 * from the complete MediaStoreLoader result. The grid adapter, the preview overlay, the editor
 * callback and the bottom bar all read one shared AlbumSelection, and every change ends in
 * refreshAfterSelectionChange so those views stay in step. Sending runs each chosen item through
 * MediaProcessor on background threads and returns a JSON array as the activity result; onCreate
 * must create the selection before building the views that read it.
 */
package com.velnovo.mobile.park

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * The caller reads the outcome under EXTRA_RESULT_JSON. RESULT_OK carries a JSON array string.
 * RESULT_CANCELED carries either no intent, when the user backs out or permission is refused, or
 * an error message under that same key.
 */
class NativeAlbumPickerActivity : AppCompatActivity() {

    /**
     * Created in buildGrid during onCreate; loadMedia and the selection refreshes use it, so it
     * must not be read before the content view is built.
     */
    lateinit var gridAdapter: AlbumGridAdapter

    lateinit var titleText: TextView

    /**
     * Background work runs on the Default dispatcher. The SupervisorJob keeps one failing child
     * (cache cleanup, media loading or sending) from cancelling the others, and onDestroy cancels
     * the whole scope.
     */
    private val processingScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Caps how many items are processed at once when sending: the core count clamped to 2..4, so 8
     * cores give 4 and a single core still gives 2.
     */
    private val processingParallelism = Runtime.getRuntime().availableProcessors().coerceIn(2, 4)
    private lateinit var selection: AlbumSelection
    private lateinit var rootView: FrameLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var titleButton: LinearLayout
    private lateinit var titleArrow: View
    private lateinit var sendButton: TextView
    private lateinit var previewText: TextView

    /**
     * "image" and "video" restrict loading and permissions to that kind; any other value is
     * treated as both.
     */
    var mediaType: String = "all"
    var allItems: List<MediaItem> = emptyList()
    var buckets: List<MediaBucket> = emptyList()
    private var folderPopup: AlbumFolderPopup? = null
    /**
     * Bucket filter for the grid; "__ALL__" is passed to filterByBucket for the unfiltered view,
     * and loadMedia resets to it on every load.
     */
    var currentBucketId: String = "__ALL__"
    /**
     * The list behind the grid. The grid's tap callback passes a position that indexes into this
     * list, so it must change together with gridAdapter.submit.
     */
    var displayItems: List<MediaItem> = emptyList()

    private var previewView: MediaPreviewView? = null
    /**
     * Shared by the bottom-bar toggle and the preview; processSelected reads it once when sending
     * starts.
     */
    private var originalChecked = false
    // The bottom bar's original indicator, which the preview's toggle also updates.
    private var originalDot: View? = null

    // 部分访问横幅。
    private var partialBanner: TextView? = null
    // 正在编辑的 item；编辑器返回时清空。
    private var editingItem: MediaItem? = null
    private var enableOriginal = false
    private var enableEdit = false
    /**
     * Default only; onCreate replaces it with the clamped intent extra before the selection is
     * created.
     */
    private var maxCount = 9
    /**
     * The directory is created on first access, which is the cache cleanup launched from onCreate,
     * and MediaProcessor writes its output into it.
     */
    private val outputDir: File by lazy {
        File(cacheDir, "native_album_picker").apply { mkdirs() }
    }
    private val mediaProcessor: MediaProcessor by lazy {
        MediaProcessor(this, outputDir)
    }

    private var loadingOverlay: View? = null

    /**
     * Blocks a second send while one is running; each run ends by finishing the activity, so it is
     * not set back to false.
     */
    private var isSending = false
    private var processingOverlay: View? = null

    /**
     * Result of the first permission request: media loads when access is usable, including API 34
     * partial access; otherwise the picker leaves with RESULT_CANCELED.
     */
    private val mediaPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (hasUsableMediaAccess(result)) {
            loadMedia()
        } else {
            Toast.makeText(this, "需要存储权限才能选择媒体文件", Toast.LENGTH_SHORT).show()
            finishCancelled()
        }
    }

    // 管理可见内容：重新请求媒体权限，结果不论，返回后重新加载媒体。
    private val reselectLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        loadMedia()
    }

    // 编辑器返回：成功则登记编辑后路径并选中该图，再刷新网格/底栏/预览。
    private val editorLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val item = editingItem ?: run { editingItem = null; return@registerForActivityResult }
        editingItem = null
        if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val path = result.data?.getStringExtra("image_editor_result_path")
        if (path.isNullOrEmpty() || !File(path).exists()) return@registerForActivityResult

        // The snapshot is taken before the edit changes the selection, so the refresh can repaint
        // exactly the old and new selected cells and notice a change in fullness.
        val previousIds = selection.selectedIdsSnapshot()
        val previousFull = selection.isFull()

        // 登记编辑后路径 + 选中，再一次性刷新网格/底栏/预览。
        selection.setEditedPath(item, path)
        // The edited path stays registered even if selecting fails, so the edited version is used
        // when the user selects the item later.
        if (!selection.select(item)) {
            Toast.makeText(this, "已编辑，请取消其他选择后再选择此图", Toast.LENGTH_SHORT).show()
        }
        // Repaints just this cell so it shows the edited file instead of the original.
        gridAdapter.refreshItem(item.stableId)
        previewView?.reloadCurrent()
        refreshAfterSelectionChange(previousIds, previousFull)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 内容延伸到状态栏/导航条后方，由标题栏/底栏按系统栏 inset 自行留出空间（见 applyBarInsets）。
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Out-of-range caps are clamped: 0 becomes 1 and 500 becomes 100.
        maxCount = intent.getIntExtra(
            EXTRA_MAX_COUNT,
            9
        ).coerceIn(1, 100)
        mediaType = intent.getStringExtra(EXTRA_MEDIA_TYPE) ?: "all"
        enableOriginal = intent.getBooleanExtra(EXTRA_ENABLE_ORIGINAL, false)
        enableEdit = intent.getBooleanExtra(EXTRA_ENABLE_EDIT, false)
        // Must come before buildContentView, since the grid adapter and the bottom bar's buttons
        // read the selection.
        selection = AlbumSelection(maxCount)

        buildContentView()
        registerBackHandler()
        // Cache cleanup runs on an IO thread alongside loading; PREF_LAST_CLEANUP is the
        // preference key handed to it.
        processingScope.launch(Dispatchers.IO) {
            MediaProcessor.cleanupOldCacheFiles(
                this@NativeAlbumPickerActivity,
                outputDir,
                PREF_LAST_CLEANUP
            )
        }

        // If any required permission is missing, the request is launched and loading waits for its
        // callback; otherwise media loads at once.
        val permissions = requiredPermissions()
        val needRequest = permissions.any {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (needRequest) {
            mediaPermissionLauncher.launch(permissions)
            return
        }

        loadMedia()
    }

    /**
     * Cancelling first stops loading and processing coroutines before their results reach views;
     * the popup is dismissed so its window does not outlive the activity.
     */
    override fun onDestroy() {
        processingScope.cancel()
        folderPopup?.dismiss()
        super.onDestroy()
    }

    /**
     * Builds the permission set for the OS level and media type. On API 34 and up the
     * user-selected permission is always added, so "video" gives READ_MEDIA_VIDEO plus
     * READ_MEDIA_VISUAL_USER_SELECTED. API 33 asks only for the type-specific permissions. Older
     * versions ask for READ_EXTERNAL_STORAGE whatever the type.
     */
    private fun requiredPermissions(): Array<String> {
        if (Build.VERSION.SDK_INT >= 34) {
            val permissions = mutableListOf<String>()
            when (mediaType) {
                "image" -> permissions += Manifest.permission.READ_MEDIA_IMAGES
                "video" -> permissions += Manifest.permission.READ_MEDIA_VIDEO
                else -> {
                    permissions += Manifest.permission.READ_MEDIA_IMAGES
                    permissions += Manifest.permission.READ_MEDIA_VIDEO
                }
            }
            permissions += Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            return permissions.toTypedArray()
        }
        if (Build.VERSION.SDK_INT >= 33) {
            return when (mediaType) {
                "image" -> arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                "video" -> arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
                else -> arrayOf(
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
                )
            }
        }
        return arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    private fun hasUsableMediaAccess(result: Map<String, Boolean>): Boolean {
        // API 34 部分访问：用户只选了部分照片时完整媒体权限为拒绝，
        // 但 READ_MEDIA_VISUAL_USER_SELECTED 已授予，此时仍可放行。
        if (Build.VERSION.SDK_INT >= 34) {
            // Full access means every requested permission other than the user-selected one was
            // granted.
            val mediaPermissionGranted = result.entries
                .filter { it.key != Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED }
                .all { it.value }
            // Read from the live grant state rather than from the result map.
            val selectedMediaGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            ) == PackageManager.PERMISSION_GRANTED
            return mediaPermissionGranted || selectedMediaGranted
        }
        // Below API 34, every requested permission must be granted.
        return result.values.all { it }
    }

    // API 34+ 部分访问：只授予了用户选中授权权限。
    private fun isPartialMediaAccess(): Boolean {
        if (Build.VERSION.SDK_INT < 34) return false
        // Full access for "all" needs both images and video. For example, images granted, video
        // denied and user-selected granted counts as partial.
        val fullAccess = when (mediaType) {
            "image" -> isGranted(Manifest.permission.READ_MEDIA_IMAGES)
            "video" -> isGranted(Manifest.permission.READ_MEDIA_VIDEO)
            else -> isGranted(Manifest.permission.READ_MEDIA_IMAGES) && isGranted(Manifest.permission.READ_MEDIA_VIDEO)
        }
        if (fullAccess) return false
        return isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
    }

    private fun isGranted(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    // 部分访问时显示横幅，允许重新选择可见照片。
    fun updatePartialBanner() {
        // Called on the main thread after each load; it does nothing before the banner exists.
        partialBanner?.visibility = if (isPartialMediaAccess()) View.VISIBLE else View.GONE
    }

    private fun openReselectAccess() {
        // Requests the same permission set again.
        reselectLauncher.launch(requiredPermissions())
    }

    private fun buildContentView() {
        rootView = FrameLayout(this).apply { setBackgroundColor(0xFF111111.toInt()) }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // From top to bottom the column holds the title bar, the partial-access banner, the grid
        // area and the bottom bar; the two bar views are kept so applyBarInsets can resize them.
        val titleBar = buildTitleBar()
        val bottomBar = buildBottomBar()
        column.addView(titleBar)
        column.addView(buildPartialBanner())
        column.addView(buildGridArea())
        column.addView(bottomBar)
        rootView.addView(column)
        setContentView(rootView)

        // 全屏后顶部/底部栏与状态栏/导航条重合，按系统栏 inset 填充其内边距与高度，
        // 使内容落在系统栏之下、背景色铺满系统栏区域。
        applyBarInsets(titleBar, bottomBar)
    }

    private fun applyBarInsets(titleBar: View, bottomBar: View) {
        // Runs on every insets dispatch, so later bar changes resize the bars again. The base
        // heights stay and the inset is added: a 72px status bar gives the title bar a height of
        // dp(56) + 72, with the 72 as top padding.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            titleBar.updatePadding(top = bars.top)
            titleBar.updateLayoutParams { height = dp(56) + bars.top }
            bottomBar.updatePadding(bottom = bars.bottom)
            bottomBar.updateLayoutParams { height = dp(52) + bars.bottom }
            // Returned unconsumed, so the insets keep propagating to child views.
            insets
        }
        // Requests an initial pass so the bars are sized before any later insets change.
        ViewCompat.requestApplyInsets(rootView)
    }

    private fun buildGridArea(): View {
        // Height 0 with weight 1 makes this area fill whatever space the bars and banner leave.
        val area = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        // 网格在下，骨架屏覆盖其上，加载完成后由 dismissLoading 淡出移除
        area.addView(buildGrid())
        val skeleton = buildSkeleton()
        area.addView(skeleton, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        // Kept so dismissLoading can fade it out and remove it.
        loadingOverlay = skeleton
        return area
    }

    // 骨架屏：与最终网格等大——4 列、间距 = dp(2)、边缘留边 dp(2)，
    // cellSize 同样按屏宽算。行数取 屏高/(单元格+间距) + 1，铺满可见区域。
    // 每个占位格右上角显示一个空心选择框。
    private fun buildSkeleton(): View {
        val spacing = dp(2)
        val screenW = resources.displayMetrics.widthPixels
        val screenH = resources.displayMetrics.heightPixels
        // 与 buildGrid 一致：4 列，间距 dp(2)，左右各留 dp(2) 边缘
        val cellSize = (screenW - spacing * (SPAN_COUNT + 1)) / SPAN_COUNT
        val strokeColor = 0x3DFFFFFF.toInt()

        return FrameLayout(this).apply {
            setBackgroundColor(0xFF111111.toInt())
            // Clickable, so taps during loading are consumed and never reach the grid below.
            isClickable = true

            // 占位格容器：与 RecyclerView 一样四周留 dp(2) 边缘
            val grid = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(spacing, spacing, spacing, spacing)
            }

            // With cellSize 262, spacing 6 and a 2340px-tall screen, this gives 2340 / 268 + 1 = 9
            // rows; rows past the bottom are clipped by the frame.
            val rows = (screenH / (cellSize + spacing)) + 1
            for (r in 0 until rows) {
                val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                for (c in 0 until SPAN_COUNT) {
                    // 先建骨架格子，再往其中加选择框
                    val cell = FrameLayout(context).apply {
                        layoutParams = LinearLayout.LayoutParams(cellSize, cellSize).apply {
                            // Each cell carries its own right and bottom gap, so in the 1080px
                            // example a row is 4 × (262 + 6) = 1072px wide.
                            rightMargin = spacing; bottomMargin = spacing
                        }
                        setBackgroundColor(0xFF1C1C1C.toInt())

                        // 选择框占位：空心圆圈
                        addView(View(context).apply {
                            layoutParams = FrameLayout.LayoutParams(
                                dp(20), dp(20)
                            ).apply {
                                gravity = Gravity.TOP or Gravity.END
                                topMargin = dp(6); rightMargin = dp(6)
                            }
                            background = GradientDrawable().apply {
                                shape = GradientDrawable.OVAL
                                setColor(0x00000000)
                                // The stroke is dp(1) but never thinner than 2px; density 1.5
                                // gives 1px, which is raised to 2.
                                setStroke(dp(1).coerceAtLeast(2), strokeColor)
                            }
                        })
                    }
                    row.addView(cell)
                }
                grid.addView(row)
            }
            addView(grid)

            // 浮在占位格之上的加载卡片
            addView(makeLoadingCard(), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
        }
    }

    /**
     * Shared by the loading skeleton and the send overlay. It only draws; touches are stopped by
     * the parent that hosts it.
     */
    private fun makeLoadingCard(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        background = roundedDrawable(0xCC000000.toInt(), dp(12).toFloat())
        setPadding(dp(24), dp(20), dp(24), dp(18))

        val progress = ProgressBar(context).apply {
            layoutParams = LinearLayout.LayoutParams(dp(32), dp(32)).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            indeterminateTintList = ColorStateList.valueOf(0xFFFFFFFF.toInt())
        }
        addView(progress)

        addView(TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }
            text = "请稍候..."
            setTextColor(0xCCFFFFFF.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
            maxLines = 1
            isSingleLine = true
            setPadding(0, dp(10), 0, 0)
        })
    }

    private fun buildTitleBar(): View {
        // Base height is 56dp; applyBarInsets later adds the status-bar inset on top.
        val bar = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)
            )
            setBackgroundColor(0xFF1A1A1A.toInt())
        }
        bar.addView(TextView(this).apply {
            text = "✕"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 18f
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                dp(48), ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.START }
            // Same outcome as backing out at top level: RESULT_CANCELED with no data.
            setOnClickListener { finishCancelled() }
        })
        titleButton = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { gravity = Gravity.CENTER }
            isClickable = true
            // Tapping the title opens the folder popup, or closes it if it is already showing.
            setOnClickListener { toggleFolderPopup() }
        }
        titleText = TextView(this).apply {
            text = "相册"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 17f
        }
        titleArrow = buildArrow().apply {
            (layoutParams as? LinearLayout.LayoutParams)?.leftMargin = dp(6)
        }
        titleButton.addView(titleText)
        titleButton.addView(titleArrow)
        bar.addView(titleButton)
        return bar
    }

    // 部分访问提示横幅，点击重新请求权限以调整可见内容。
    // 仅部分授权时显示（updatePartialBanner 控制 visibility）。
    private fun buildPartialBanner(): View {
        return TextView(this).apply {
            text = "当前仅可访问部分照片，点按「管理」可调整可见内容 ›"
            setTextColor(0xE6FFFFFF.toInt())
            textSize = 12f
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(8), dp(14), dp(8))
            setBackgroundColor(0x33000000.toInt())
            // 最多两行，避免挤占网格高度
            maxLines = 2
            isClickable = true
            visibility = View.GONE
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setOnClickListener { openReselectAccess() }
            // Stored here so updatePartialBanner can show or hide it after each load.
            partialBanner = this
        }
    }

    /**
     * Chooses the toast text for an empty full load. Under partial access it points to the
     * banner's manage action instead of reporting that there is no media.
     */
    fun emptyMediaMessage(): String {
        return if (isPartialMediaAccess()) {
            "当前仅可访问部分照片，点按「管理」可调整可见内容"
        } else {
            "没有可选择的媒体文件"
        }
    }

    private fun buildArrow(): View {
        return TextView(this).apply {
            text = "▾"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    private fun buildGrid(): View {
        val spacing = dp(2)
        val screenW = resources.displayMetrics.widthPixels
        // Same formula as buildSkeleton, so the skeleton cells line up with the real ones.
        val cellSize = (screenW - spacing * (SPAN_COUNT + 1)) / SPAN_COUNT

        // The preview callback indexes displayItems at call time, so it opens whichever bucket is
        // currently shown.
        gridAdapter = AlbumGridAdapter(
            this,
            cellSize,
            selection,
            { position -> openPreview(displayItems, position) },
            { item -> onToggleSelection(item) },
        )
        recyclerView = RecyclerView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            layoutManager = GridLayoutManager(this@NativeAlbumPickerActivity, SPAN_COUNT)
            setPadding(spacing, spacing, spacing, spacing)
            clipToPadding = false
            adapter = gridAdapter
            // A fixed size holds because the size comes from the match-parent frame, not from the
            // content.
            setHasFixedSize(true)
            setItemViewCacheSize(16)
            // The decoration spreads the gaps between columns and the padding adds the outer
            // margin; clipToPadding off lets items scroll through the padding.
            addItemDecoration(GridSpacingItemDecoration(SPAN_COUNT, spacing))
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        return recyclerView
    }

    private fun buildBottomBar(): View {
        val bar = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52)
            )
            setBackgroundColor(0xFF1A1A1A.toInt())
        }

        previewText = TextView(this).apply {
            text = "预览"
            setTextColor(0xFF9B9B9B.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(dp(16), 0, dp(16), 0)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply { gravity = Gravity.CENTER_VERTICAL or Gravity.START }
            setOnClickListener {
                // Previews the selection in selection order, starting at the first chosen item.
                val ordered = selection.orderedItems()
                if (ordered.isNotEmpty()) openPreview(ordered, 0)
            }
        }
        bar.addView(previewText)

        // The original toggle exists only when the caller enabled it; otherwise originalDot stays
        // null.
        if (enableOriginal) {
            val originalWrap = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply { gravity = Gravity.CENTER }
                setOnClickListener {
                    originalChecked = !originalChecked
                    // getChildAt(0) is the badge, because the badge is added to this row before
                    // the label.
                    updateOriginalDot(getChildAt(0))
                }
            }
            val originalDot = SelectionBadgeView(this).apply {
                useCheckMark = true
                layoutParams = LinearLayout.LayoutParams(dp(18), dp(18))
            }
            originalWrap.addView(originalDot)
            // Kept so the preview's original toggle can update the same badge.
            this.originalDot = originalDot
            originalWrap.addView(TextView(this).apply {
                text = "原图"
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 15f
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { leftMargin = dp(6) }
            })
            updateOriginalDot(originalDot)
            bar.addView(originalWrap)
        }

        sendButton = TextView(this).apply {
            text = "完成"
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(7), dp(16), dp(7))
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.END
                rightMargin = dp(12)
            }
            setOnClickListener { onSendClicked() }
        }
        bar.addView(sendButton)
        // Puts both buttons in their empty-selection state before any media is shown.
        updateSendButton()
        updatePreviewText()
        return bar
    }

    /**
     * Sets order to 1 when checked and 0 when not. The safe cast turns a null or other view into a
     * no-op, which happens when the original toggle was never built.
     */
    private fun updateOriginalDot(dot: View?) {
        (dot as? SelectionBadgeView)?.order = if (originalChecked) 1 else 0
    }

    // 隐藏骨架屏覆盖层，带淡出动画。
    fun dismissLoading() {
        // loadMedia calls this after both the first page and the full load. The field is cleared
        // at once, so the second call finds nothing and the first fade is not restarted; the view
        // is removed when the 180ms fade ends.
        loadingOverlay?.let { overlay ->
            overlay.animate().alpha(0f).setDuration(180).withEndAction {
                (overlay.parent as? ViewGroup)?.removeView(overlay)
            }.start()
        }
        loadingOverlay = null
    }

    // 先加载首页媒体尽快展示，再加载完整结果替换。
    private fun loadMedia() {
        // Runs on the Default dispatcher. Reads happen on IO, and every field the grid depends on
        // is written on Main.
        processingScope.launch {
            currentBucketId = "__ALL__"
            val firstPage = withContext(Dispatchers.IO) {
                MediaStoreLoader.loadFirstPage(this@NativeAlbumPickerActivity, mediaType, FIRST_PAGE_SIZE)
            }
            // Stops here if the activity went away during the IO read, before any view is touched.
            if (isFinishing || isDestroyed) return@launch
            // An empty first page skips the early display, and the skeleton stays until the full
            // load.
            if (firstPage.isNotEmpty()) {
                // These buckets cover only the first-page items; the full result replaces them.
                val firstBuckets = MediaStoreLoader.buildBuckets(firstPage, mediaType)
                withContext(Dispatchers.Main) {
                    allItems = firstPage
                    buckets = firstBuckets
                    displayItems = firstPage
                    titleText.text = defaultAllBucketName()
                    gridAdapter.submit(displayItems)
                    dismissLoading()
                    updatePartialBanner()
                }
            }
            val result = withContext(Dispatchers.IO) {
                MediaStoreLoader.load(this@NativeAlbumPickerActivity, mediaType)
            }
            if (isFinishing || isDestroyed) return@launch
            withContext(Dispatchers.Main) {
                allItems = result.items
                buckets = result.buckets
                // Refiltered with currentBucketId, so a bucket picked from the first-page popup
                // while the full load ran stays applied to the complete list.
                displayItems = MediaStoreLoader.filterByBucket(allItems, currentBucketId)
                gridAdapter.submit(displayItems)
                dismissLoading()
                updatePartialBanner()
                if (allItems.isEmpty()) {
                    Toast.makeText(this@NativeAlbumPickerActivity, emptyMediaMessage(), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun defaultAllBucketName(): String = when (mediaType) {
        "image" -> "所有照片"
        "video" -> "所有视频"
        else -> "最近项目"
    }

    private fun toggleFolderPopup() {
        val popup = folderPopup
        if (popup?.isShowing == true) {
            popup.dismiss()
            return
        }
        // With at most one bucket but some items loaded, buckets are rebuilt from allItems before
        // the popup is shown.
        if (buckets.size <= 1 && allItems.isNotEmpty()) {
            buckets = MediaStoreLoader.buildBuckets(allItems, mediaType)
        }
        // No popup opens when there is nothing to list.
        if (buckets.isEmpty()) return
        // A new popup is built on each open, listing the current buckets and marking
        // currentBucketId.
        val popupView = AlbumFolderPopup(
            this,
            buckets,
            currentBucketId,
            { bucket -> onBucketSelected(bucket) }
        )
        // The arrow points up while the popup shows and turns back on any dismissal.
        popupView.setOnDismissListener { titleArrow.rotation = 0f }
        folderPopup = popupView
        titleArrow.rotation = 180f
        popupView.show(titleButton)
    }

    private fun onBucketSelected(bucket: MediaBucket) {
        currentBucketId = bucket.id
        titleText.text = bucket.name
        displayItems = MediaStoreLoader.filterByBucket(allItems, currentBucketId)
        gridAdapter.submit(displayItems)
        // The list was replaced, so the grid jumps back to the top.
        recyclerView.scrollToPosition(0)
    }

    private fun onToggleSelection(item: MediaItem) {
        // 先快照旧态，以便选择数量跨越上限边界时刷新"已满禁用"状态。
        val previousIds = selection.selectedIdsSnapshot()
        val previousFull = selection.isFull()
        val changed = selection.toggle(item)
        // false from toggle means nothing changed; the toast assumes the cap was the reason.
        if (!changed) {
            Toast.makeText(this, "最多选择 $maxCount 个", Toast.LENGTH_SHORT).show()
            return
        }
        refreshAfterSelectionChange(previousIds, previousFull)
    }

    private fun refreshAfterSelectionChange(
        previousSelectedIds: Set<String>? = null,
        previousWasFull: Boolean? = null,
    ) {
        // True when the previous fullness is unknown or has flipped. With max 3 and {a,b}
        // selected, selecting c fills the set, so every cell may need its full-state look updated,
        // not just the changed ones.
        val capBoundaryCrossed = previousWasFull == null || previousWasFull != selection.isFull()
        // Union of the old and new selected ids. In that example, {a,b} plus {a,b,c} gives
        // {a,b,c}; deselecting b later gives {a,b,c} plus {a,c}, which still includes b, so the
        // dropped cell is repainted too.
        val affectedIds = previousSelectedIds?.plus(selection.selectedIdsSnapshot()) ?: emptySet()
        // 旧态不可得时全量刷新选中态。
        if (previousSelectedIds != null && previousWasFull != null) {
            gridAdapter.refreshSelectionStates(affectedIds, capBoundaryCrossed)
        } else {
            gridAdapter.refreshSelectionStates()
        }
        // An open preview reflects the same selection change.
        previewView?.notifySelectionChanged()
        updateSendButton()
        updatePreviewText()
    }

    private fun updateSendButton() {
        val count = selection.size
        // The label shows the count, such as "完成(3)"; with nothing selected the button is dimmed
        // and disabled.
        sendButton.text = if (count > 0) "完成($count)" else "完成"
        sendButton.background = roundedDrawable(
            color = Color.parseColor(if (count > 0) "#07C160" else "#33000000"),
            radius = dp(4).toFloat()
        )
        sendButton.alpha = if (count > 0) 1f else 0.6f
        sendButton.isEnabled = count > 0
        sendButton.isClickable = count > 0
    }

    private fun updatePreviewText() {
        val count = selection.size
        val enabled = count > 0
        previewText.text = if (enabled) "预览($count)" else "预览"
        previewText.setTextColor(if (enabled) 0xFFFFFFFF.toInt() else 0xFF9B9B9B.toInt())
        previewText.isEnabled = enabled
        previewText.isClickable = enabled
    }

    private fun openPreview(previewItems: List<MediaItem>, startIndex: Int) {
        if (previewItems.isEmpty()) return
        // Created on first use and then reused; it is added as the last child of rootView, so it
        // covers the grid and both bars.
        val view = previewView ?: MediaPreviewView(
            this,
            selection,
            enableEdit,
            enableOriginal,
            { previewView?.hide() },
            { item -> onToggleSelection(item) },
            { item -> launchEditor(item) },
            { onSendFromPreview() },
            { checked -> originalChecked = checked; updateOriginalDot(originalDot) },
        ).also {
            rootView.addView(it, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))
            previewView = it
        }
        // Opens with the current original flag so both toggles agree.
        view.show(previewItems, startIndex, originalChecked)
    }

    private fun onSendFromPreview() {
        // With nothing selected, sending from the preview selects the item on screen, so tapping
        // send while viewing one picture sends that picture.
        if (selection.size == 0) {
            previewView?.currentItem()?.let { selection.select(it) }
        }
        onSendClicked()
    }

    private fun onSendClicked() {
        val ordered = selection.orderedItems()
        if (ordered.isEmpty()) {
            Toast.makeText(this, "请先选择媒体文件", Toast.LENGTH_SHORT).show()
            return
        }
        processSelected(ordered)
    }

    private fun launchEditor(item: MediaItem) {
        // Remembered for editorLauncher's callback, which clears it.
        editingItem = item
        // An already edited item opens its edited file, so a second edit builds on the first;
        // otherwise the content URI string is passed.
        val source = selection.editedPathOf(item.stableId) ?: item.uri.toString()
        editorLauncher.launch(
            Intent(this, ImageEditorActivity::class.java)
                .putExtra("image_editor_source", source)
        )
    }

    private fun processSelected(mediaList: List<MediaItem>) {
        if (isSending) return
        isSending = true
        showProcessingOverlay()

        val expectedCount = mediaList.size
        // Captured now, so toggling original while processing does not change this batch.
        val useOriginal = originalChecked

        processingScope.launch {
            // 有限并发逐张处理，结果保持输入顺序；单张失败返回 null，不影响整批。
            val semaphore = Semaphore(processingParallelism)
            // map followed by awaitAll keeps results in selection order, whatever order they
            // finish in.
            val results = mediaList.map { media ->
                async(Dispatchers.IO) {
                    try {
                        semaphore.withPermit {
                            // An item that throws or returns null counts as failed.
                            runCatching { processOne(media, useOriginal) }.getOrNull()
                        }
                    } catch (_: Throwable) {
                        null
                    }
                }
            }.awaitAll()
            val list = JSONArray()
            // Failed items are dropped: 5 selected with 2 failures gives a 3-element array plus
            // the partial-failure toast.
            for (item in results) {
                item?.let { list.put(it) }
            }
            val successCount = list.length()
            withContext(Dispatchers.Main) {
                dismissProcessingOverlay()
                // When every item fails, the picker finishes with the error message instead of a
                // result.
                if (successCount == 0) {
                    finishWithError("媒体转换失败")
                    return@withContext
                }
                if (successCount < expectedCount) {
                    Toast.makeText(this@NativeAlbumPickerActivity, "部分文件处理失败", Toast.LENGTH_SHORT).show()
                }
                returnWithJson(list.toString())
            }
        }
    }

    // 在 IO 线程调用；已编辑的图片直接处理编辑后的文件。
    @Throws(IOException::class, JSONException::class)
    fun processOne(item: MediaItem, useOriginal: Boolean): JSONObject? {
        // An edited image is always processed from its edited file, as an image with no content
        // URI; the original flag is not passed on this path.
        selection.editedPathOf(item.stableId)?.let { editedPath ->
            return mediaProcessor.processImage(
                editedPath,
                null,
            )
        }
        val sourceUri = item.uri.toString()
        // Videos pass the URI string, the URI, the duration and the MIME type; images also get the
        // original flag.
        return if (item.isVideo) {
            mediaProcessor.processVideo(
                sourceUri,
                item.uri,
                item.durationMs,
                item.mimeType,
            )
        } else {
            mediaProcessor.processImage(
                sourceUri,
                item.uri,
                useOriginal,
            )
        }
    }

    private fun showProcessingOverlay() {
        // Removes any previous overlay first, so at most one is ever attached.
        dismissProcessingOverlay()
        processingOverlay = FrameLayout(this).apply {
            setBackgroundColor(0x80000000.toInt())
            // Clickable, so the dimmed layer absorbs touches while processing runs.
            isClickable = true
            addView(makeLoadingCard(), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
            // Added as rootView's last child, so it also covers an open preview.
            this@NativeAlbumPickerActivity.rootView.addView(this, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
    }

    fun dismissProcessingOverlay() {
        processingOverlay?.let { overlay ->
            (overlay.parent as? ViewGroup)?.removeView(overlay)
        }
        processingOverlay = null
    }

    private fun registerBackHandler() {
        // Back closes the folder popup first, then the preview, and only then cancels the picker.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val popup = folderPopup
                if (popup?.isShowing == true) {
                    popup.dismiss()
                    return
                }
                val preview = previewView
                if (preview?.isPreviewShowing() == true) {
                    preview.hide()
                    return
                }
                finishCancelled()
            }
        })
    }

    fun returnWithJson(resultJson: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_RESULT_JSON, resultJson))
        finish()
    }

    private fun finishCancelled() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    fun finishWithError(message: String) {
        // Still RESULT_CANCELED, but with an intent carrying the message, so the caller can tell a
        // failure from a plain cancel, which has no intent.
        setResult(Activity.RESULT_CANCELED, Intent().putExtra(EXTRA_RESULT_JSON, message))
        finish()
    }

    /**
     * Truncates toward zero: dp(2) at density 2.625 is 5.25, giving 5px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun roundedDrawable(color: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(color)
        }
    }

    companion object {
        const val EXTRA_MAX_COUNT = "native_album_picker_max_count"
        const val EXTRA_MEDIA_TYPE = "native_album_picker_media_type"
        const val EXTRA_ENABLE_ORIGINAL = "native_album_picker_enable_original"
        const val EXTRA_ENABLE_EDIT = "native_album_picker_enable_edit"
        const val EXTRA_RESULT_JSON = "native_album_picker_result_json"
        private const val FIRST_PAGE_SIZE = 120
        private const val SPAN_COUNT = 4
        private const val PREF_LAST_CLEANUP = "album_picker_last_cleanup"
    }

    /**
     * Splits each gap so neighbouring columns are separated by exactly spacing, using integer
     * math. With spanCount 4 and spacing 6 the left/right offsets are 6/1, 5/3, 3/4 and 2/6, so
     * the adjacent gaps are 1+5, 3+3 and 4+2, all 6.
     */
    private class GridSpacingItemDecoration(
        private val spanCount: Int,
        private val spacing: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // Views with no adapter position, such as those being removed, keep zero offsets.
            if (position < 0) return
            val column = position % spanCount
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            // Only rows after the first get a top gap; the first row relies on the RecyclerView's
            // padding.
            outRect.top = if (position >= spanCount) spacing else 0
        }
    }
}
