/*
 * Provides an offline item search screen: text typed in the search box is debounced for 300 ms on
 * a main-thread handler and then matched case-insensitively against one of two ItemRepository
 * lists, chosen by selectedVersion. Matches go to ItemSearchAdapter, whose rows call back into the
 * inner ItemActionListener. That listener opens either a command dialog that builds a /give line
 * with an amount from 1 to 999, or a recipe dialog fed from ItemRepository.recipesByResultId.
 * onViewCreated fills ItemRepository once per process, before any search can run. Three result
 * states (empty hint, no result, results card) are switched by showEmptyState and performSearch.
 */
package com.ralteto.blog.ui.items

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralteto.blog.R
import kotlin.jvm.internal.Ref

class OfflineItemsFragment : Fragment() {

    private lateinit var resultsList: RecyclerView
    lateinit var searchInput: EditText
    private lateinit var searchButton: Button
    private lateinit var clearSearchButton: Button
    private lateinit var clearButton: Button
    private lateinit var version052Button: Button
    private lateinit var version044Button: Button
    private lateinit var resultTitleView: TextView
    private lateinit var resultCountView: TextView
    private lateinit var statusView: TextView
    private lateinit var emptyHintView: TextView
    private lateinit var noResultView: TextView
    private lateinit var fileLabelView: TextView
    private lateinit var resultsCard: View
    /**
     * Holds the currently scheduled debounced search so that a newer keystroke, the search button,
     * the clear button or onDestroyView can cancel it; it is null when nothing is pending.
     */
    private var pendingSearch: Runnable? = null
    /** The command or recipe dialog last shown; onDestroyView dismisses it with the view. */
    private var openDialog: Dialog? = null

    /**
     * Created with the fragment rather than with its view, so the same adapter is reattached when
     * the view is rebuilt; its rows send clicks to the inner ItemActionListener.
     */
    private val adapter = ItemSearchAdapter(ItemActionListener())
    /**
     * Bound to the main looper so that debounced searches run on the UI thread, where the result
     * views may be touched.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Chooses which repository list performSearch reads and which file name fileLabelView shows;
     * after construction only setVersion changes it.
     */
    private var selectedVersion: String = "052"  // "052" 或 "044"

    /** 更新版本切换按钮的样式和文件标签 */
    private fun updateVersionButtons() {
        val is052 = selectedVersion == "052"
        val ctx = requireContext()

        val activeBg = android.content.res.ColorStateList.valueOf(ctx.getColor(R.color.crimson))
        val inactiveBg = android.content.res.ColorStateList.valueOf(ctx.getColor(R.color.mauve))
        val activeText = ctx.getColor(R.color.btn_on_color)
        val inactiveText = ctx.getColor(R.color.text)

        // The selected button gets the crimson tint and btn_on_color text, and the other gets
        // mauve and the text color, so exactly one of the pair looks active.
        version052Button.backgroundTintList = if (is052) activeBg else inactiveBg
        version052Button.setTextColor(if (is052) activeText else inactiveText)
        version044Button.backgroundTintList = if (is052) inactiveBg else activeBg
        version044Button.setTextColor(if (is052) inactiveText else activeText)

        // For "044" this shows itemdef044.txt.
        fileLabelView.text = "itemdef${selectedVersion}.txt"
    }

    /**
     * Runs synchronously on the caller's thread, which is the main looper for debounced calls. It
     * filters the selected list and switches the result views.
     */
    fun performSearch(query: String) {
        val trimmedQuery = query.trim()
        // Drops a stale debounced call: if the box now holds different trimmed text from the query
        // captured when the runnable was posted, a newer search is in charge. Surrounding spaces
        // are ignored, so a query of "stone " still runs while the box shows "stone".
        if (searchInput.text.toString().trim() != trimmedQuery) return

        // Whitespace-only input falls back to the empty hint instead of matching every item.
        if (trimmedQuery.isEmpty()) {
            showEmptyState()
            return
        }

        // An unknown version string falls back to the 052 list.
        val baseItems = when (selectedVersion) {
            "052" -> ItemRepository.allItems
            "044" -> ItemRepository.allItems044
            else -> ItemRepository.allItems
        }

        val results = if (trimmedQuery.isBlank()) {
            emptyList()
        } else {
            // Exact matches come first, then substring matches in list order, and the two groups
            // never overlap. For example, the query "Stone" over [Cobblestone, stone, Stone Brick]
            // yields [stone, Cobblestone, Stone Brick].
            val normalizedQuery = trimmedQuery.lowercase()
            val exactMatches = baseItems.filter { it.name.lowercase() == normalizedQuery }
            val partialMatches = baseItems.filter {
                val itemName = it.name.lowercase()
                itemName != normalizedQuery && itemName.contains(normalizedQuery)
            }
            exactMatches + partialMatches
        }

        // With no match, noResultView is shown and both the card and the empty hint are hidden, so
        // exactly one of the three states is visible.
        if (results.isEmpty()) {
            adapter.submitList(emptyList())
            resultsCard.visibility = View.GONE
            emptyHintView.visibility = View.GONE
            noResultView.visibility = View.VISIBLE
            statusView.text = ""
        } else {
            adapter.submitList(results)
            resultTitleView.text = "搜索结果"
            // Counts exact and partial matches together, e.g. 3 for the example above.
            resultCountView.text = "共 ${results.size} 项"
            resultsCard.visibility = View.VISIBLE
            emptyHintView.visibility = View.GONE
            noResultView.visibility = View.GONE
            statusView.text = ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_offline_items, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels the pending debounced search so it cannot call performSearch on this view's
        // widgets after they are gone; the next line also drops anything else posted on this
        // handler.
        pendingSearch?.let { handler.removeCallbacks(it) }
        handler.removeCallbacksAndMessages(null)
        openDialog?.dismiss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        resultsList = view.findViewById(R.id.resultsList)
        searchInput = view.findViewById(R.id.searchInput)
        searchButton = view.findViewById(R.id.searchButton)
        clearSearchButton = view.findViewById(R.id.clearSearchButton)
        clearButton = view.findViewById(R.id.clearInputButton)
        version052Button = view.findViewById(R.id.version052Button)
        version044Button = view.findViewById(R.id.version044Button)
        resultTitleView = view.findViewById(R.id.resultTitleView)
        resultCountView = view.findViewById(R.id.resultCountView)
        statusView = view.findViewById(R.id.statusView)
        emptyHintView = view.findViewById(R.id.emptyHintView)
        noResultView = view.findViewById(R.id.noResultView)
        fileLabelView = view.findViewById(R.id.fileLabelView)
        resultsCard = view.findViewById(R.id.resultsCard)

        resultsList.layoutManager = LinearLayoutManager(requireContext())
        resultsList.adapter = adapter

        // 搜索输入监听：实时搜索（300ms 防抖）
        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The clear-input button is visible only while the box holds text.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clearButton.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
                // 取消之前的延迟搜索
                pendingSearch?.let { handler.removeCallbacks(it) }
                pendingSearch = null
                val query = s?.toString()
                // Emptying the box resets the views at once instead of waiting for the debounce.
                if (query.isNullOrEmpty()) {
                    showEmptyState()
                } else {
                    // 300ms 防抖
                    pendingSearch = Runnable { performSearch(query) }
                    // The runnable captures this exact text; performSearch compares it with the
                    // box when it fires.
                    handler.postDelayed(pendingSearch!!, 300)
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // 清除按钮（清空输入框并回到默认状态）
        clearButton.setOnClickListener {
            // Setting empty text fires the watcher above, which cancels any pending search and
            // shows the empty state.
            searchInput.setText("")
        }

        // 搜索按钮：立即执行搜索
        searchButton.setOnClickListener {
            // Cancelling first keeps the same query from running twice, once now and once when the
            // 300 ms delay ends.
            pendingSearch?.let { handler.removeCallbacks(it) }
            pendingSearch = null
            val query = searchInput.text.toString()
            if (query.isNotBlank()) performSearch(query) else showEmptyState()
        }

        // 清空按钮：清除搜索内容并隐藏结果
        clearSearchButton.setOnClickListener {
            searchInput.setText("")
            pendingSearch?.let { handler.removeCallbacks(it) }
            pendingSearch = null
            showEmptyState()
        }

        // 版本切换按钮点击事件
        version052Button.setOnClickListener { setVersion("052") }
        version044Button.setOnClickListener { setVersion("044") }

        // 初始化 ItemRepository（首次调用时解析文件）
        val appContext = requireContext()
        // Double-checked loading: the outer test skips the lock once data is loaded, and the inner
        // test stops two callers from both parsing the files. isLoaded is set only after all three
        // fields are assigned.
        if (!ItemRepository.isLoaded) {
            synchronized(ItemRepository) {
                if (!ItemRepository.isLoaded) {
                    ItemRepository.allItems = ItemRepository.loadItems(
                        appContext,
                        R.raw.itemdef052_android
                    )
                    ItemRepository.allItems044 = ItemRepository.loadItems(
                        appContext,
                        R.raw.itemdef044_android
                    )
                    // Recipes are built from the 052 list only; the 044 list is not passed in.
                    ItemRepository.recipesByResultId = ItemRepository.loadRecipes(
                        appContext,
                        ItemRepository.allItems
                    )
                    ItemRepository.isLoaded = true
                }
            }
        }

        // 根据当前版本初始化按钮样式
        updateVersionButtons()
    }

    /**
     * Restores the initial state: an empty list, the hint visible, and the card and no-result view
     * hidden. It is used when the input is empty, blank or cleared.
     */
    private fun showEmptyState() {
        adapter.submitList(emptyList())
        resultsCard.visibility = View.GONE
        emptyHintView.visibility = View.VISIBLE
        noResultView.visibility = View.GONE
        statusView.text = ""
    }

    /** 设置当前物品版本并更新 UI */
    fun setVersion(version: String) {
        // Choosing the version already selected does nothing. On a change, a non-blank query is
        // run again at once against the new list so the results match the highlighted button; a
        // blank query leaves the views as they are.
        if (selectedVersion == version) return
        selectedVersion = version
        updateVersionButtons()
        val query = searchInput.text.toString()
        if (query.isNotBlank()) {
            performSearch(query)
        }
    }

/**
 * Inner so it can use requireContext and resources of the enclosing fragment, which therefore must
 * be attached when a row is tapped.
 */
private inner class ItemActionListener : ItemSearchViewHolder.ItemActionListener {

    override fun onItemAction(item: GameItem, actionType: Int) {
        // The dialog theme follows the app_font_enabled setting and uses the custom-font theme
        // when that setting is unset.
        val prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val useCustomFont = prefs.getBoolean("app_font_enabled", true)
        val themeRes = if (useCustomFont) R.style.AppTheme else R.style.AppTheme_SystemFont
        val dlg = Dialog(requireContext(), themeRes)
        dlg.setContentView(R.layout.dialog_item_action)
        // Only the close button dismisses the dialog; the back key and outside taps are disabled.
        dlg.setCanceledOnTouchOutside(false)
        dlg.setCancelable(false)
        dlg.window?.let { w ->
            w.setBackgroundDrawableResource(android.R.color.transparent)
            // The width is 88% of the screen, e.g. 950 px on a display 1080 px wide.
            w.setLayout(
                (resources.displayMetrics.widthPixels * 0.88).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Background blur is requested only on Android 12 (API 31) and later, while 40%
            // dimming applies on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val lp = w.attributes
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                lp.blurBehindRadius = 20
                w.attributes = lp
            }
            @Suppress("DEPRECATION")
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            w.setDimAmount(0.4f)
            w.setGravity(android.view.Gravity.CENTER)
        }

        dlg.findViewById<TextView>(R.id.dialogTitle).text = "生成指令"
        dlg.findViewById<TextView>(R.id.dialogItemName).text =
            "${item.name}（ID：${item.id}）"

        // actionType is used as the starting amount: search rows pass 1 and crafting material rows
        // pass the material count.
        val amount = actionType
        // The amount lives in a mutable box shared by both buttons, the text watcher and
        // updateCommandText, so all of them read the same current value.
        val amountRef = Ref.IntRef().apply { element = amount }
        val etAmount = dlg.findViewById<EditText>(R.id.etAmount)
        etAmount.setText(amount.toString())

        val tvCommand = dlg.findViewById<TextView>(R.id.tvCommand)
        updateCommandText(tvCommand, item, amountRef)

        dlg.findViewById<Button>(R.id.btnDecrease).setOnClickListener {
            // Decrease stops at 1 and increase stops at 999; the setText call then fires the
            // watcher below, which rebuilds the command once more.
            if (amountRef.element > 1) {
                amountRef.element--
                etAmount.setText(amountRef.element.toString())
                updateCommandText(tvCommand, item, amountRef)
            }
        }

        dlg.findViewById<Button>(R.id.btnIncrease).setOnClickListener {
            if (amountRef.element < 999) {
                amountRef.element++
                etAmount.setText(amountRef.element.toString())
                updateCommandText(tvCommand, item, amountRef)
            }
        }

        etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Empty or non-numeric text counts as 1, and values are clamped to 1..999, e.g.
                // "0" gives 1 and "5000" gives 999; the text in the field stays as typed.
                val value = s?.toString()?.toIntOrNull() ?: 1
                amountRef.element = value.coerceIn(1, 999)
                updateCommandText(tvCommand, item, amountRef)
            }
        })

        dlg.findViewById<Button>(R.id.btnCopy).setOnClickListener {
            // Copies exactly what the command line shows, e.g. "/give 12 64".
            val command = tvCommand.text.toString()
            val cm = requireContext()
                .getSystemService(
                    Context.CLIPBOARD_SERVICE
                ) as ClipboardManager

            cm.setPrimaryClip(ClipData.newPlainText("item_command", command))

            val old = it as Button
            // A second tap while the copied label shows keeps the restore that is already pending
            if (old.text.toString() == "已复制") return@setOnClickListener
            val oldText = old.text.toString()

            // The button shows a copied label for 1.2 s and then restores its earlier text.
            old.text = "已复制"
            old.postDelayed({ old.text = oldText }, 1200)
        }

        dlg.findViewById<Button>(R.id.btnClose).setOnClickListener {
            dlg.dismiss()
        }

        openDialog = dlg
        dlg.show()
    }

    override fun onItemDetails(item: GameItem) {
        // Recipes are keyed by the id of the resulting item; a null recipe or an empty materials
        // list leads to the empty message.
        val recipe = ItemRepository.recipesByResultId[item.id]
        val prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val useCustomFont = prefs.getBoolean("app_font_enabled", true)
        val themeRes = if (useCustomFont) R.style.AppTheme else R.style.AppTheme_SystemFont
        val dialog = android.app.Dialog(requireContext(), themeRes)
        dialog.setContentView(R.layout.dialog_crafting_details)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.window?.let { window ->
            window.setBackgroundDrawableResource(android.R.color.transparent)
            val width = (resources.displayMetrics.widthPixels * 0.88).toInt()
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val lp = window.attributes
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                lp.blurBehindRadius = 20
                window.attributes = lp
            }
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.setDimAmount(0.4f)
            window.setGravity(android.view.Gravity.CENTER)
        }

        val dialogTitle = dialog.findViewById<android.widget.TextView>(R.id.dialogTitle)
        val dialogItemName = dialog.findViewById<android.widget.TextView>(R.id.dialogItemName)
        val emptyTextView = dialog.findViewById<android.widget.TextView>(R.id.emptyTextView)
        val materialsListView = dialog.findViewById<RecyclerView>(R.id.materialsList)
        val closeButton = dialog.findViewById<Button>(R.id.closeButton)

        dialogTitle.text = "合成配方"
        dialogItemName.text = "${item.name}（ID：${item.id}）"

        if (recipe != null && recipe.materials.isNotEmpty()) {
            emptyTextView.visibility = View.GONE
            // When a recipe exists, the header shows the recipe name and output count instead of
            // the item name.
            dialogItemName.text = "${recipe.name}（产物：${recipe.count}个）"
            materialsListView.layoutManager = LinearLayoutManager(requireContext())
            // Material rows get their own ItemActionListener, which CraftingMaterialClickListener
            // calls for its command action.
            val adapter = CraftingMaterialAdapter(ItemActionListener())
            materialsListView.adapter = adapter
            adapter.submitList(recipe.materials)
        } else {
            emptyTextView.visibility = View.VISIBLE
            // Without a recipe, the item name line is hidden, leaving only the title and the empty
            // message.
            dialogItemName.visibility = View.GONE
        }

        closeButton.setOnClickListener { dialog.dismiss() }
        openDialog = dialog
        dialog.show()
    }


}

companion object {
    /**
     * Formats the give command from the item id and the current amount; for example, id 12 with
     * amount 64 gives "/give 12 64".
     */
    fun updateCommandText(
        tv: android.widget.TextView,
        item: GameItem,
        amountRef: Ref.IntRef
    ) {
        tv.text = "/give ${item.id} ${amountRef.element}"
    }

}
}
