/*
 * Shows a list of suggested replies, passed in the launching intent, as a card pinned to the
 * bottom of a transparent, full-screen window. Tapping a normal suggestion copies it to the
 * clipboard and closes the window. The image bytes are read once from the shared ImageDataCache in
 * onCreate and kept in a field, so refreshSuggestions can send them to the static
 * suggestionService. onDestroy clears that cache, so other code must fill the cache before each
 * launch for refresh to work.
 */
package com.zalvovio.zhimachat.bubble

import cache.ImageDataCache
import compat.WindowBlur
import store.ImageStore
import suggestion.SuggestionService
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 智能回复弹窗Activity
 */
class ReplyDialogActivity : Activity() {

    /**
     * These fields live on the class, not the instance, so other code assigns them before or while
     * the dialog is open; every instance shares them.
     */
    companion object {
        private const val TAG = "ReplyDialogActivity"

        @JvmField
        var suggestionService: SuggestionService? = null

        @JvmField
        var imageStore: ImageStore? = null

        /**
         * 将主应用带到前台
         */
        private fun bringAppToForeground(activity: ReplyDialogActivity) {
            // The try block catches any exception from resolving or starting the intent, so the
            // caller's finish() still runs afterwards.
            try {
                // 获取主应用的启动Intent
                val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                // getLaunchIntentForPackage returns null when the package has no launcher entry
                // point, so nothing is started in that case.
                if (intent != null) {
                    // REORDER_TO_FRONT moves an existing instance of the launch activity to the
                    // top instead of creating a new one; SINGLE_TOP avoids a duplicate if it is
                    // already on top.
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    activity.startActivity(intent)
                    Log.d(TAG, "App brought to foreground using REORDER_TO_FRONT")
                } else {
                    Log.e(TAG, "Failed to get launch intent for package: ${activity.packageName}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to bring app to foreground", e)
            }
        }
    }

    /**
     * Nullable because it is built in onCreate; refreshSuggestions later empties and refills it in
     * place.
     */
    private var suggestionsContainer: LinearLayout? = null
    /**
     * Holding the reference here keeps the bytes available to refresh even after the shared cache
     * is cleared or replaced.
     */
    private var imageData: ByteArray? = null
    private var errorCode: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "ReplyDialogActivity created")

        // 获取 Intent 中的建议列表
        val suggestions = intent.getStringArrayListExtra("suggestions") ?: emptyList()
        
        // 从 ImageDataCache 获取图片数据
        imageData = ImageDataCache.data
        
        // 获取 errorCode（如果存在）
        errorCode = if (intent.hasExtra("errorCode")) {
            // -1 doubles as the default and as a sentinel, so an explicit errorCode of -1 is
            // stored as null, the same as a missing extra.
            val code = intent.getIntExtra("errorCode", -1)
            if (code != -1) code else null
        } else null
        
        Log.d(TAG, "Received ${suggestions.size} suggestions with errorCode: $errorCode, imageData size: ${imageData?.size ?: 0} bytes")

        // An empty or missing list closes the activity before any view is created.
        if (suggestions.isEmpty()) {
            Log.w(TAG, "No suggestions provided")
            finish()
            return
        }

        // 创建全屏透明容器
        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(Color.TRANSPARENT)

            // 点击背景关闭弹窗
            setOnClickListener {
                finish()
            }
        }

        // 创建主容器
        val mainContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        // 智能回复区域（一体化布局：建议列表 + 操作按钮）
        suggestionsContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#F5FFFFFF")) // iOS白色半透明
                cornerRadius = dpToPx(16).toFloat()
            }
            elevation = dpToPx(8).toFloat()
        }

        // 过滤掉操作按钮类型的消息（刷新、修改）
        val actionMessages = listOf("🔄", "⚙️")
        // Entries containing either action emoji are dropped, because the action row is always
        // added separately below. For example, ["Hi", "🔄 换一换"] becomes ["Hi"].
        val copyableSuggestions = suggestions.filter { suggestion ->
            // 排除操作按钮消息
            !actionMessages.any { emoji -> suggestion.contains(emoji) }
        }

        // 添加回复建议
        copyableSuggestions.forEachIndexed { index, suggestion ->
            val isError = suggestion.contains("❌") // 错误消息特殊处理

            // Error entries get red text, and their click goes to onErrorMessageClicked instead of
            // the clipboard.
            val textView = TextView(this).apply {
                text = suggestion
                textSize = 16f
                setTextColor(if (isError) Color.parseColor("#E53935") else Color.parseColor("#1A73E8"))
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.TRANSPARENT)
                    cornerRadius = 0f
                }

                setOnClickListener {
                    if (isError) {
                        // 错误消息交由错误处理
                        onErrorMessageClicked()
                    } else {
                        // 正常建议：复制到剪贴板
                        copyToClipboard(suggestion)
                        finish()
                    }
                }
            }

            suggestionsContainer?.addView(textView)

            // 添加分隔线（除最后一项外）
            if (index < copyableSuggestions.size - 1) {
                // Dividers go only between rows: three suggestions produce dividers after index 0
                // and index 1.
                val divider = View(this).apply {
                    setBackgroundColor(Color.parseColor("#E0E0E0"))
                }
                // The height of 1 is in raw pixels, not dp, so the line stays one pixel thin at
                // any density.
                suggestionsContainer?.addView(divider, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1
                ).apply {
                    leftMargin = dpToPx(16)
                    rightMargin = dpToPx(16)
                })
            }
        }

        // 总是添加分隔线（因为总是有操作按钮）
        val divider2 = View(this).apply {
            setBackgroundColor(Color.parseColor("#E0E0E0"))
        }
        suggestionsContainer?.addView(divider2, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 1
        ).apply {
            leftMargin = dpToPx(16)
            rightMargin = dpToPx(16)
        })

        // 总是添加操作按钮区域
        // 刷新和修改按钮区域
        val actionButtonsContainer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))

            // 刷新按钮
            addView(TextView(this@ReplyDialogActivity).apply {
                text = "🔄 换一换"
                textSize = 13.5f
                setTextColor(Color.parseColor("#007AFF"))
                gravity = Gravity.CENTER
                setPadding(dpToPx(10), dpToPx(9), dpToPx(10), dpToPx(9))

                // Each button gets its own drawable, because a GradientDrawable shared between
                // views would also share its state.
                background = createButtonBackground()

                setOnClickListener {
                    // The dialog stays open, and its card is rebuilt by refreshSuggestions.
                    refreshSuggestions()
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

            // 间距
            addView(View(this@ReplyDialogActivity).apply {
                // This 8 dp spacer sits between two buttons whose width is 0 and weight is 1, so
                // the buttons split the remaining width equally.
                layoutParams = LinearLayout.LayoutParams(dpToPx(8), 0)
            })

            // 修改按钮
            addView(TextView(this@ReplyDialogActivity).apply {
                text = "⚙️ 打开App调整"
                textSize = 13.5f
                setTextColor(Color.parseColor("#007AFF"))
                gravity = Gravity.CENTER
                setPadding(dpToPx(10), dpToPx(9), dpToPx(10), dpToPx(9))

                background = createButtonBackground()

                setOnClickListener {
                    // 将主应用带到前台
                    bringAppToForeground(this@ReplyDialogActivity)
                    finish()
                }
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }

        suggestionsContainer?.addView(actionButtonsContainer)



        // The suggestions card and the cancel card are stacked vertically, 8 dp apart.
        mainContainer.addView(suggestionsContainer)

        // 取消按钮
        val cancelButton = TextView(this).apply {
            text = "取消"
            textSize = 16f
            setTextColor(Color.parseColor("#1A73E8"))
            gravity = Gravity.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))

            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.parseColor("#F5FFFFFF")) // iOS样式按钮背景
                cornerRadius = dpToPx(16).toFloat()
            }
            elevation = dpToPx(8).toFloat()

            setOnClickListener {
                finish()
            }
        }

        mainContainer.addView(cancelButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dpToPx(8)
        })

        // 添加主容器到根布局（底部，宽度铺满）
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // With BOTTOM gravity and WRAP_CONTENT height, the cards sit at the bottom, and the
            // space above them belongs to the closing layer.
            gravity = Gravity.BOTTOM
            leftMargin = dpToPx(6)
            rightMargin = dpToPx(6)
            bottomMargin = dpToPx(10) // 控制与底部的间距
        }

        rootLayout.addView(mainContainer, params)

        // 设置内容视图
        setContentView(rootLayout)

        // 设置窗口透明背景
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.statusBarColor = Color.TRANSPARENT

        // Apply background blur if supported (Android 12+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                WindowBlur.applyBlur(window)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to set background blur radius", e)
            }
        }
    }

    /**
     * dp转px
     */
    private fun dpToPx(dp: Int): Int {
        // The result is truncated, not rounded. At density 2.75, 16 dp gives 44.0, which becomes
        // 44; at density 1.5, 3 dp gives 4.5, which becomes 4.
        val density = this.resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * 创建按钮背景
     */
    private fun createButtonBackground(): GradientDrawable {
        // A new drawable is returned on each call.
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.parseColor("#E8F0FE")) // 浅蓝色背景
            cornerRadius = dpToPx(8).toFloat()
        }
    }

    /**
     * 处理错误消息点击
     */
    private fun onErrorMessageClicked() {
        // errorCode is only logged here. The finish() inside the launched coroutine runs on the
        // main dispatcher.
        Log.d(TAG, "Error message clicked with errorCode: $errorCode")

        // 在主线程协程中处理
        CoroutineScope(Dispatchers.Main).launch {
            // 关闭弹窗
            finish()
        }
    }

    /**
     * 刷新建议（重新请求新的建议）
     */
    private fun refreshSuggestions() {
        // Copying the field into a local val lets the null check smart-cast it for the request
        // below.
        val data = imageData
        
        if (data == null) {
            android.widget.Toast.makeText(this, "无法刷新：缺少图片数据", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        Log.d(TAG, "Refreshing suggestions...")
        
        // 清空当前建议列表
        suggestionsContainer?.removeAllViews()
        
        // 显示加载提示
        val loadingView = TextView(this).apply {
            text = "⏳ 正在生成新的建议..."
            textSize = 18f
            setTextColor(Color.parseColor("#666666"))
            gravity = Gravity.CENTER
            setPadding(dpToPx(32), dpToPx(48), dpToPx(32), dpToPx(48))
        }
        suggestionsContainer?.addView(loadingView)
        
        // 请求新的建议
        suggestionService?.requestSuggestions(data) { success ->
            if (!success) {
                Log.w(TAG, "Failed to refresh suggestions")
                // 如果失败，移除加载视图并显示错误
                suggestionsContainer?.removeAllViews()
                val errorView = TextView(this@ReplyDialogActivity).apply {
                    text = "❌ 生成建议失败，请重试"
                    textSize = 14f
                    setTextColor(Color.parseColor("#E53935"))
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.TRANSPARENT)
                        cornerRadius = 0f
                    }
                    // A tap clears the card again and sends a new request with the same image
                    // bytes.
                    setOnClickListener { refreshSuggestions() }
                }
                suggestionsContainer?.addView(errorView)
            }
        }
    }

    /**
     * 复制文本到剪贴板
     */
    private fun copyToClipboard(text: String) {
        try {
            // The cast assumes the system returns a ClipboardManager. Any exception from it or
            // from setPrimaryClip falls to the catch block, which shows the failure toast.
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("智能回复", text)
            clipboard.setPrimaryClip(clip)

            // 显示复制成功提示
            android.widget.Toast.makeText(
                this,
                "已复制到剪贴板: ${text.take(20)}...",
                android.widget.Toast.LENGTH_SHORT
            ).show()

            // The full suggestion text is written to the debug log.
            Log.d(TAG, "Copied to clipboard: $text")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to copy to clipboard", e)
            android.widget.Toast.makeText(
                this,
                "复制失败",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        
        // 清理缓存，释放内存
        ImageDataCache.data = null
        Log.d("ImageDataCache", "Cleared image data cache")
        
        Log.d(TAG, "ReplyDialogActivity destroyed")
    }
}
