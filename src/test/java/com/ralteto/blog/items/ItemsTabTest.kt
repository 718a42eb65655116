/*
 * Runs MainActivity's items tab as a user would: typing, tapping buttons and reading rows and
 * dialogs. launch stores the offline setting both in prefs and in AppConfig, selects the tab, and
 * takes the ItemsFragment from the activity's cache. The helpers then look up views in the offline
 * child page. The result list is a diffing adapter that settles off the main thread, so row checks
 * wait through settled before laying the list out by hand. The last test starts online and uses
 * the about tab's switch to go back to the offline page.
 */
package com.ralteto.blog.items

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralteto.blog.AppConfig
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.ui.items.CraftingMaterialAdapter
import com.ralteto.blog.ui.items.ItemSearchAdapter
import com.ralteto.blog.ui.items.ItemsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The items tab of MainActivity, offline list (the default) and online page, run as a user would. */
@RunWith(RobolectricTestRunner::class)
class ItemsTabTest {
    private lateinit var activity: MainActivity
    private lateinit var items: ItemsFragment

    /**
     * Without the AppConfig assignment the fragment could read a value left from another test,
     * since the stored pref alone may not be reread.
     */
    private fun launch(offline: Boolean = true): ItemsFragment {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_policy_agreed", true).putBoolean("offline_mode", offline).commit()
        AppConfig.offlineMode = offline
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting the selected id runs the navigation listener, just as a tap would.
        nav().selectedItemId = R.id.navigation_items
        idle()
        items = activity.fragmentCache[R.id.navigation_items] as ItemsFragment
        return items
    }

    private fun nav() = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * The non-null assertion makes any offline-page helper fail at once when the tab is in online
     * mode.
     */
    private fun page() = items.offlineFragment!!.requireView()
    private fun <T : View> v(id: Int): T = page().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    private fun clip() = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip!!.getItemAt(0).text.toString()
    /**
     * Reads the names from the list the adapter was last given, not from the rows on screen.
     */
    private fun names() = (v<RecyclerView>(R.id.resultsList).adapter as ItemSearchAdapter).currentList.map { it.name }

    /**
     * Waits 300 ms, the debounce that the first test pins down, so the search has run before the
     * helper returns.
     */
    private fun search(q: String) { v<EditText>(R.id.searchInput).setText(q); idle(300) }

    /** Lays the list out by hand (the test window is not drawn) and gives row i. */
    private fun row(list: RecyclerView, i: Int): View {
        // Both dimensions are exactly 1080 px, so only rows that fit in that square get view
        // holders.
        val spec = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY)
        list.measure(spec, spec); list.layout(0, 0, 1080, 1080)
        // Fails with a null error if row i was not laid out within that square.
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }
    /** A changed list is diffed on a background thread: wait until row 0 holds [name]. */
    private fun firstRow(name: String): View {
        assertTrue(settled { names().firstOrNull() == name })
        return row(v(R.id.resultsList), 0)
    }
    private fun settled(done: () -> Boolean): Boolean {
        // Tries up to 200 rounds, each running looper tasks and then sleeping 10 ms, so it gives
        // up after at least two seconds of sleeping.
        repeat(200) { idle(); if (done()) return true; Thread.sleep(10) }
        return false
    }

    @Test
    fun liveSearchWaitsForTheDebounceShowsExactMatchFirstAndClears() {
        launch()
        // With an empty box, only the hint is shown.
        assertTrue(shown(R.id.emptyHintView))
        v<EditText>(R.id.searchInput).setText("星石")
        // The clear button appears as soon as there is text, before the search runs.
        assertTrue(shown(R.id.clearInputButton))
        // One ms short of the debounce, no results are shown yet; one more ms reaches 300 and they
        // appear.
        idle(299)
        assertFalse(shown(R.id.resultsCard))
        idle(1)
        assertTrue(shown(R.id.resultsCard))
        // The exact name comes first, followed by the names that contain it.
        assertEquals(listOf("星石", "碎星石", "星石砖", "星石镐"), names())
        assertEquals("共 4 项", text(R.id.resultCountView))

        search("不存在的物品")
        // A query with no match shows only the no-result view and hides both the results and the
        // hint.
        assertTrue(shown(R.id.noResultView))
        assertFalse(shown(R.id.resultsCard) || shown(R.id.emptyHintView))

        v<Button>(R.id.clearInputButton).performClick()
        assertEquals("", text(R.id.searchInput))
        assertTrue(shown(R.id.emptyHintView))
        // Clearing returns to the start state: empty box, hint shown, no clear button.
        assertFalse(shown(R.id.noResultView) || shown(R.id.clearInputButton))

        // The search button runs at once; a blank box only shows the hint.
        v<EditText>(R.id.searchInput).setText("铁")
        v<Button>(R.id.searchButton).performClick()
        // The result count is checked with no looper advance, so the button searches without the
        // debounce.
        assertEquals("共 4 项", text(R.id.resultCountView))
        v<Button>(R.id.clearSearchButton).performClick()
        // Lets any debounce started by the clearing run out, so results cannot come back
        // afterwards.
        idle(300)
        assertEquals("", text(R.id.searchInput))
        assertTrue(shown(R.id.emptyHintView))
        assertFalse(shown(R.id.resultsCard))
        v<EditText>(R.id.searchInput).setText("   ")
        v<Button>(R.id.searchButton).performClick()
        // A box holding only spaces counts as blank.
        assertTrue(shown(R.id.emptyHintView))
    }

    @Test
    fun versionButtonsSwitchTheListAndRerunTheQuery() {
        launch()
        // The 052 list is the default.
        assertEquals("itemdef052.txt", text(R.id.fileLabelView))
        search("星石")
        v<Button>(R.id.version044Button).performClick()
        assertEquals("itemdef044.txt", text(R.id.fileLabelView))
        // The query is run again on the 044 list without retyping, and that list has only two
        // matches.
        assertTrue(settled { names() == listOf("碎星石", "星石砖") })
        // The active version button uses btn_on_color, and the other uses the plain text color.
        assertEquals(activity.getColor(R.color.btn_on_color), v<Button>(R.id.version044Button).currentTextColor)
        assertEquals(activity.getColor(R.color.text), v<Button>(R.id.version052Button).currentTextColor)
        v<Button>(R.id.version052Button).performClick()
        assertEquals("共 4 项", text(R.id.resultCountView))
    }

    @Test
    fun copyIdPutsTheItemIdOnTheClipboard() {
        launch()
        search("星石")
        val copy = firstRow("星石").findViewById<Button>(R.id.copyIdButton)
        copy.performClick()
        // The row's own id is what gets copied.
        assertEquals("3", clip())
        assertEquals("✓", copy.text.toString())
        idle(1200)
        // After 1200 ms the check mark has reverted to the button's label.
        assertEquals("ID", copy.text.toString())
    }

    @Test
    fun giveCommandKeepsTheAmountWithin1To999AndCopies() {
        launch()
        search("星石")
        // This button opens the give-command dialog for the row's item.
        firstRow("星石").findViewById<Button>(R.id.addCraftingButton).performClick()
        val dlg = ShadowDialog.getLatestDialog()
        val cmd = dlg.findViewById<TextView>(R.id.tvCommand)
        val amount = dlg.findViewById<EditText>(R.id.etAmount)
        assertEquals("星石（ID：3）", dlg.findViewById<TextView>(R.id.dialogItemName).text.toString())
        assertEquals("/give 3 1", cmd.text.toString())
        dlg.findViewById<Button>(R.id.btnDecrease).performClick()
        // Decreasing at 1 leaves the amount at 1.
        assertEquals("1", amount.text.toString())
        dlg.findViewById<Button>(R.id.btnIncrease).performClick()
        assertEquals("/give 3 2", cmd.text.toString())
        // Typing slips: 0 and an empty box count as 1, too much is held at 999.
        amount.setText("0")
        assertEquals("/give 3 1", cmd.text.toString())
        amount.setText("")
        assertEquals("/give 3 1", cmd.text.toString())
        amount.setText("5000")
        assertEquals("/give 3 999", cmd.text.toString())
        dlg.findViewById<Button>(R.id.btnIncrease).performClick()
        // Increasing at 999 stays at the cap.
        assertEquals("/give 3 999", cmd.text.toString())

        val copy = dlg.findViewById<Button>(R.id.btnCopy)
        copy.performClick()
        assertEquals("/give 3 999", clip())
        // The button shows "已复制" after copying and is back to "复制" by 1200 ms.
        assertEquals("已复制", copy.text.toString())
        idle(1200)
        assertEquals("复制", copy.text.toString())
        dlg.findViewById<Button>(R.id.btnClose).performClick()
        assertFalse(dlg.isShowing)
    }

    @Test
    fun recipeDialogListsMaterialsEachWithItsOwnCommand() {
        launch()
        search("星石")
        // Items without a recipe hide the recipe button.
        assertEquals(View.GONE, firstRow("星石").findViewById<View>(R.id.recipeButton).visibility)
        search("铁剑")
        firstRow("铁剑").findViewById<Button>(R.id.recipeButton).performClick()
        val dlg = ShadowDialog.getLatestDialog()
        assertEquals("铁剑（产物：1个）", dlg.findViewById<TextView>(R.id.dialogItemName).text.toString())
        assertEquals(View.GONE, dlg.findViewById<View>(R.id.emptyTextView).visibility)
        val list = dlg.findViewById<RecyclerView>(R.id.materialsList)
        // Materials keep their recipe order, each with its count.
        assertEquals(listOf("铁锭" to 2, "木棍" to 1),
            (list.adapter as CraftingMaterialAdapter).currentList.map { it.name to it.count })
        val iron = row(list, 0)
        assertEquals("×2", iron.findViewById<TextView>(R.id.materialCountText).text.toString())
        iron.findViewById<Button>(R.id.copyMaterialIdButton).performClick()
        assertEquals("8", clip())
        // The quantity button opens a give dialog for the material with the recipe count as the
        // amount, as the next assertion shows.
        iron.findViewById<Button>(R.id.copyMaterialQuantityButton).performClick()
        val give = ShadowDialog.getLatestDialog()
        assertEquals("/give 8 2", give.findViewById<TextView>(R.id.tvCommand).text.toString())
    }

    @Test
    fun reselectingTheTabRebuildsTheOfflineList() {
        launch()
        search("星石")
        val old = items.offlineFragment
        // Selecting the tab that is already selected rebuilds its offline page.
        nav().selectedItemId = R.id.navigation_items
        idle()
        assertNotSame(old, items.offlineFragment)
        // Only the new page is left in the child manager; the old one has been removed.
        assertEquals(listOf(items.offlineFragment), items.childFragmentManager.fragments)
        // The rebuilt page has lost the query and shows the hint again.
        assertTrue(shown(R.id.emptyHintView))
    }

    @Test
    fun onlineModeLoadsTheItemsUrlAndTheAboutSwitchGoesBackOffline() {
        val (remote, url) = AppConfig.useRemoteUrls to AppConfig.itemsBaseUrl
        // The URL settings are global, so they are restored even if an assertion fails.
        try { onlineThenOffline() } finally { AppConfig.useRemoteUrls = remote; AppConfig.itemsBaseUrl = url }
    }

    private fun onlineThenOffline() {
        AppConfig.useRemoteUrls = true
        AppConfig.itemsBaseUrl = "https://blog.example/items/all"
        launch(offline = false)
        // In online mode there is no offline page, and the web page has loaded the items URL.
        assertNull(items.offlineFragment)
        assertEquals("https://blog.example/items/all", shadowOf(items.webFragment!!.webView).lastLoadedUrl)

        nav().selectedItemId = R.id.navigation_about
        idle()
        // The offline switch lives on the about tab, so that tab is opened first.
        activity.findViewById<SwitchCompat>(R.id.toggle_offline_mode).performClick()
        idle()
        assertTrue(AppConfig.offlineMode)
        assertNull(items.webFragment)
        // Going offline removes the web page and leaves only the new offline page in the child
        // manager.
        assertEquals(listOf(items.offlineFragment!!), items.childFragmentManager.fragments)
    }
}
