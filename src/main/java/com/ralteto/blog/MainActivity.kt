/*
 * Hosts the bottom-navigation shell. Each tab fragment is created once per menu ID, kept in
 * fragmentCache and switched by hide/show, so a tab keeps its state. The download page and the
 * external web page are added above the tabs as back-stack entries, and selectTab pops them before
 * it switches tabs. One back callback handles back presses in this order: close the overlay, step
 * a WebView back, pop the back stack, and finally exit only on a second press within two seconds.
 * The privacy dialog blocks a first launch. After the user agrees, onStart runs the update check
 * once per instance.
 */
package com.ralteto.blog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.style.URLSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.ralteto.blog.databinding.ActivityMainBinding
import com.ralteto.blog.downloader.DownloadFragment
import com.ralteto.blog.ui.about.AboutFragment
import com.ralteto.blog.ui.blog.BlogFragment
import com.ralteto.blog.ui.faq.FaqFragment
import com.ralteto.blog.ui.home.HomeFragment
import com.ralteto.blog.ui.items.ItemsFragment

/**
 * BaseActivity has already applied the font theme and the portrait lock by the time onCreate here
 * inflates the layout.
 */
class MainActivity : BaseActivity() {
    companion object {
        /**
         * 根据导航项 ID 创建对应的 Fragment，未知 ID 时返回首页。
         */
        fun createFragment(resId: Int): Fragment = when (resId) {
            R.id.navigation_home  -> HomeFragment()
            R.id.navigation_blog  -> BlogFragment()
            R.id.navigation_items -> ItemsFragment()
            R.id.navigation_faq   -> FaqFragment()
            R.id.navigation_about -> AboutFragment()
            else                  -> HomeFragment()
        }

        /**
         * Counts of 10000 or more are divided by 10000 and printed with one decimal plus the
         * suffix character, so 123456 becomes "12.3" plus the suffix. Smaller counts are printed
         * unchanged. String.format uses the default locale, so some locales print a comma as the
         * decimal separator.
         */
        fun formatCount(count: Int): String {
            return if (count >= 10000) {
                String.format("%.1f\u4E07", count / 10000.0)
            } else {
                count.toString()
            }
        }

        /**
         * Must be called on the UI thread because it changes views directly. Any ID missing from
         * dialogView gives null, and the ?. calls skip it. The Handler is bound to the main
         * looper, so anything the runnable posts through it runs on the UI thread while the
         * loading itself runs on the new thread.
         */
        fun doFetchStats(dialog: Dialog, dialogView: View) {
            val handler = Handler(Looper.getMainLooper())
            val todayIpText: TextView? = dialogView.findViewById(R.id.todayIpText)
            val totalIpText: TextView? = dialogView.findViewById(R.id.totalIpText)
            val todayVisitsText: TextView? = dialogView.findViewById(R.id.todayVisitsText)
            val yesterdayIpText: TextView? = dialogView.findViewById(R.id.yesterdayIpText)
            val yesterdayVisitsText: TextView? = dialogView.findViewById(R.id.yesterdayVisitsText)
            val onlineCountText: TextView? = dialogView.findViewById(R.id.onlineCountText)
            val loadingIndicator: View? = dialogView.findViewById(R.id.loadingIndicator)
            val onlineIpsContainer: LinearLayout? =
                dialogView.findViewById(R.id.onlineIpsContainer)
            val context = dialogView.context

            loadingIndicator?.visibility = View.VISIBLE
            onlineCountText?.text = "加载中..."

            Thread(
                StatsLoadRunnable(
                    handler,
                    dialog,
                    loadingIndicator,
                    onlineCountText,
                    todayIpText,
                    todayVisitsText,
                    yesterdayIpText,
                    yesterdayVisitsText,
                    totalIpText,
                    context,
                    onlineIpsContainer
                )
            ).start()
        }
    }

    /** 获取当前应用的 versionCode，获取失败时返回 1200 */
    fun getVersionCode(): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // longVersionCode keeps versionCodeMajor in its high 32 bits, and toInt keeps only
                // the low 32 bits, which hold the plain versionCode.
                packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0).versionCode
            }
        } catch (e: Exception) {
            // On any lookup failure, returns the version code compiled into BuildConfig.
            BuildConfig.VERSION_CODE
        }
    }

    /**
     * Assigned in onCreate. Any method here that touches binding before that point throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * The tab currently shown. It is null until the first selectTab or the restore loop in
     * onCreate, and selectTab hides it when switching.
     */
    var currentFragment: Fragment? = null
    
    /**
     * onStart runs each time the activity becomes visible, and this flag limits checkForUpdate to
     * one real run per activity instance.
     */
    var updateChecked = false

    /** 主线程 Handler */
    val mainHandler = Handler(Looper.getMainLooper())

    /** 回退栈变化监听器 */
    var backStackListener: BackStackChangedListener? = null

    /**
     * hideOverlay sets this to true just before the fade-out starts.
     */
    var overlayDismissed = false
    var startTime = 0L

    /** Fragment 缓存，按导航项 ID 复用 */
    val fragmentCache = mutableMapOf<Int, Fragment>()

    /** 遮罩视图 */
    var overlayView: View? = null
    /**
     * Starts at 0, so the first back press always falls outside the two-second window and shows
     * the toast.
     */
    var lastBackPressTime: Long = 0

    /**
     * GONE takes the bar out of layout, so the content can use its space. INVISIBLE would keep
     * that space reserved.
     */
    fun setNavigationHidden(hidden: Boolean) {
        binding.bottomNavigation.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    fun hideOverlay() {
        // The early return keeps repeated calls, such as quick back presses, from restarting the
        // fade.
        if (binding.overlayContainer.visibility != View.VISIBLE) return
        
        // Clears the render effect on API 31+, where setRenderEffect exists, and detaches the view
        // before dropping the reference to it.
        overlayView?.let { view ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                view.setRenderEffect(null)
            }
            (view.parent as? ViewGroup)?.removeView(view)
        }
        overlayView = null
        
        // 统一使用 overlayDismissed 标志和渐隐动画
        overlayDismissed = true
        // Shrinks to half size and fades out over 150 ms. ActivityUiRunnable with code 0 runs only
        // when that animation ends.
        binding.overlayContent.animate()
            .alpha(0f)
            .scaleX(0.5f)
            .scaleY(0.5f)
            .setDuration(150)
            .withEndAction(ActivityUiRunnable(this, 0))
            .start()
    }

    fun showDownloadPage() {
        // The tag check stops a second tap from stacking another download page on top of the
        // first.
        if (supportFragmentManager.findFragmentByTag("DownloadPage") != null) return
        
        val transaction = supportFragmentManager.beginTransaction()
        // The four arguments are enter, exit, pop-enter and pop-exit, so the page slides up when
        // it opens and slides back out when it is popped.
        transaction.setCustomAnimations(
            R.anim.slide_up_in,
            R.anim.slide_up_out,
            android.R.anim.fade_in,
            R.anim.slide_up_out
        )
        transaction.add(R.id.fragmentContainer, DownloadFragment(), "DownloadPage")
        // Putting the page on the back stack lets the back callback's pop and selectTab's pop
        // remove it again.
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun showExternalWebView(url: String) {
        val fragmentTag = "ExternalWebView"
        if (supportFragmentManager.findFragmentByTag(fragmentTag) != null) return
        
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_up_in,
            R.anim.slide_up_out,
            android.R.anim.fade_in,
            R.anim.slide_up_out
        )
        val fragment = ExternalWebViewFragment()
        val args = Bundle()
        // The URL goes in through the arguments Bundle under "arg_url", and arguments are kept
        // when the fragment is recreated.
        args.putString("arg_url", url)
        fragment.arguments = args
        transaction.add(R.id.fragmentContainer, fragment, fragmentTag)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun selectTab(itemId: Int) {
        // Overlay pages are popped immediately, so the hide/show transaction below runs with them
        // already gone and the chosen tab is not left underneath them. Each check pops the top
        // entry once.
        updateMenuTitles()

        if (supportFragmentManager.findFragmentByTag("DownloadPage") != null) {
            supportFragmentManager.popBackStackImmediate()
        }
        
        if (supportFragmentManager.findFragmentByTag("ExternalWebView") != null) {
            supportFragmentManager.popBackStackImmediate()
        }

        // The first visit creates the fragment and later visits reuse it. An unknown ID still gets
        // a HomeFragment, cached under that unknown ID.
        val newFragment = fragmentCache.getOrPut(itemId) {
            createFragment(itemId)
        }

        // Reselecting the tab already shown does nothing.
        if (newFragment === currentFragment) return

        val transaction = supportFragmentManager.beginTransaction()
        currentFragment?.let { transaction.hide(it) }

        if (!newFragment.isAdded) {
            // The tag "tab_<id>" is how onCreate finds this fragment again after the activity is
            // recreated.
            transaction.add(R.id.fragmentContainer, newFragment, "tab_$itemId")
        } else {
            transaction.show(newFragment)
        }
        // commit() is asynchronous, but currentFragment is updated right away, so a quick second
        // call already sees the new tab.
        transaction.commit()
        currentFragment = newFragment
    }

    /**
     * The same font setting and default as BaseActivity choose the dialog theme. The dialog cannot
     * be cancelled, so only its two buttons close it.
     */
    fun showPrivacyPolicyDialog() {
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val isAppFontEnabled = prefs.getBoolean("app_font_enabled", true)
        val themeRes = if (isAppFontEnabled) {
            R.style.Theme_SidebarNovels_Dialog
        } else {
            R.style.Theme_SidebarNovels_Dialog_NoFont
        }

        val dialog = Dialog(this, themeRes)
        dialog.setContentView(R.layout.dialog_privacy_policy)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        // 设置透明背景 + 全局模糊
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            // The dialog takes 92% of the screen width, rounded down. For example, 1080 px gives
            // 993 px (993.6 truncated).
            setLayout(
                (resources.displayMetrics.widthPixels * 0.92).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )

            // 自底部弹出
            attributes = attributes.apply {
                gravity = Gravity.BOTTOM
                windowAnimations = R.style.PrivacyDialogAnimation
            }

            // API 31+ 额外启用背景模糊，所有版本都使用暗色遮罩
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                attributes = attributes.apply {
                    flags = flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                    blurBehindRadius = 20
                }
            }
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.5f)
        }

        // 从配置获取数据，如果为空则使用默认值
        val privacyData = AppConfig.privacyData ?: AppConfig.PrivacyData()
        
        // 替换内容中的链接占位符
        var content = privacyData.content
        // The placeholders are filled in before HTML parsing, so the substituted URLs and texts
        // become part of the markup.
        content = content.replace("{{agreement_url}}", privacyData.agreementUrl)
        content = content.replace("{{agreement_text}}", privacyData.agreementText)
        content = content.replace("{{privacy_url}}", privacyData.privacyUrl)
        content = content.replace("{{privacy_text}}", privacyData.privacyText)
        // Html.fromHtml treats plain newlines as whitespace, so they are turned into <br> tags to
        // keep the line breaks.
        content = content.replace("\n", "<br>") // 支持换行

        // 设置标题和内容
        dialog.findViewById<TextView>(R.id.privacyDialogTitle)?.text = privacyData.title
        
        val contentTextView = dialog.findViewById<TextView>(R.id.privacyDialogContent)
        val spanned = Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY)
        // Copying the text into a SpannableString makes its spans editable. Each URLSpan is
        // swapped for a ClickableSpan with the same range and flags. A tap then closes the dialog
        // and opens the link in the in-app ExternalWebView, instead of sending an ACTION_VIEW
        // intent.
        val spannable = android.text.SpannableString(spanned)
        val urlSpans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
        for (span in urlSpans) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            val flags = spannable.getSpanFlags(span)
            val url = span.url
            
            // 移除默认的链接样式
            spannable.removeSpan(span)
            
            spannable.setSpan(object : android.text.style.ClickableSpan() {
                override fun onClick(widget: View) {
                    dialog.dismiss()
                    showExternalWebView(url)
                }
            }, start, end, flags)
        }
        contentTextView?.text = spannable
        // Without LinkMovementMethod, taps on a ClickableSpan are not delivered.
        contentTextView?.movementMethod = android.text.method.LinkMovementMethod.getInstance()

        // 设置文本
        dialog.findViewById<TextView>(R.id.privacyExitButton)?.text = privacyData.exitButton
        dialog.findViewById<TextView>(R.id.privacyAgreeButton)?.text = privacyData.agreeButton

        // 退出按钮
        dialog.findViewById<View>(R.id.privacyExitButton)?.setOnClickListener(DialogClickListener(dialog, this, 0))

        // 同意按钮
        dialog.findViewById<View>(R.id.privacyAgreeButton)?.setOnClickListener(DialogClickListener(this, dialog))

        dialog.show()
    }

    fun showUpdateDialog(updateData: AppConfig.UpdateData) {
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val isAppFontEnabled = prefs.getBoolean("app_font_enabled", true)
        val themeRes = if (isAppFontEnabled) {
            R.style.Theme_SidebarNovels_Dialog
        } else {
            R.style.Theme_SidebarNovels_Dialog_NoFont
        }

        val dialog = Dialog(this, themeRes)
        dialog.setContentView(R.layout.dialog_update)
        // A forced update can't be dismissed with back or an outside tap, and its log button is
        // hidden below.
        dialog.setCancelable(!updateData.forceUpdate) // 如果强制更新，则不可取消
        dialog.setCanceledOnTouchOutside(!updateData.forceUpdate)

        // 设置透明背景 + 全局模糊
        dialog.window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setLayout(
                (resources.displayMetrics.widthPixels * 0.92).toInt(),
                WindowManager.LayoutParams.WRAP_CONTENT
            )

            // API 31+ 额外启用背景模糊，所有版本都使用暗色遮罩
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                attributes = attributes.apply {
                    flags = flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                    blurBehindRadius = 20
                }
            }
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.5f)
        }

        // 设置更新信息
        dialog.findViewById<TextView>(R.id.updateTitle)?.text = updateData.updateTitle
        // The version is shown with a "v" prefix, so "2.1" is displayed as "v2.1".
        dialog.findViewById<TextView>(R.id.updateVersion)?.text = "v${updateData.versionName}"
        dialog.findViewById<TextView>(R.id.updateContent)?.text = updateData.updateContent

        // 如果强制更新，隐藏该按钮
        if (updateData.forceUpdate) {
            dialog.findViewById<View>(R.id.updateLogButton)?.visibility = View.GONE
        }

        dialog.findViewById<View>(R.id.updateLogButton)?.setOnClickListener(
            DialogDismissListener(dialog, 3)
        )

        // 立即更新按钮
        dialog.findViewById<View>(R.id.updateNowButton)?.setOnClickListener(
            UpdateDialogClickListener(dialog, this, updateData)
        )

        dialog.show()
    }

    /**
     * Does nothing unless remote URLs are in use. Only the blog, items and FAQ titles come from
     * AppConfig, while home and about keep their titles from the menu resource.
     */
    fun updateMenuTitles() {
        if (!AppConfig.useRemoteUrls) return
        val menu = binding.bottomNavigation.menu
        val updates = mapOf(
            R.id.navigation_blog to AppConfig.blogTabTitle,
            R.id.navigation_items to AppConfig.itemsTabTitle,
            R.id.navigation_faq to AppConfig.faqTabTitle
        )
        for ((id, title) in updates) {
            menu.findItem(id)?.title = title
        }
    }

    fun checkForUpdate() {
        if (updateChecked) {
            return
        }
        // The flag is set before updateData is read. If the config is still null on the first
        // call, later onStart calls in this instance will not check again.
        updateChecked = true

        val updateData = AppConfig.updateData ?: return

        val currentVersion = getVersionCode()
        val remoteVersion = updateData.versionCode

        // A remote code of 120 against an installed 121 returns early. A remote code of 0 or less
        // skips this comparison and leaves the decision to the name and URL checks.
        if (remoteVersion > 0 && remoteVersion <= currentVersion) return
        // A non-blank remote versionName equal to the built one also suppresses the dialog,
        // whatever the codes say.
        if (updateData.versionName.isNotBlank() && updateData.versionName == BuildConfig.VERSION_NAME) return
        if (updateData.downloadUrl.isBlank()) return

        showUpdateDialog(updateData)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // ActivityUiRunnable with code 4 is posted to the root view, so it runs after the view is
        // attached.
        binding.root.post(ActivityUiRunnable(this, 4))

        // 监听全局布局变化
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(KeyboardLayoutListener(this))

        updateMenuTitles()

        binding.bottomNavigation.setOnItemSelectedListener(MainNavigationListener(this))

        // Selection and reselection each get their own MainNavigationListener instance.
        binding.bottomNavigation.setOnItemReselectedListener(MainNavigationListener(this))

        // 统一处理返回事件：优先关闭遮罩，其次 WebView 回退和回退栈，最后两次返回退出
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.overlayContainer.visibility == View.VISIBLE) {
                    hideOverlay()
                    return
                }

                // 优先处理 ExternalWebView 内部 WebView 回退
                val externalFragment = supportFragmentManager.findFragmentByTag("ExternalWebView")
                // The external page's own WebView history is walked back before the page itself is
                // popped.
                if (externalFragment is ExternalWebViewFragment) {
                    val webView = externalFragment.webView
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack()
                        return
                    }
                }

                // This pops the download or external page, when one is open.
                if (supportFragmentManager.backStackEntryCount > 0) {
                    supportFragmentManager.popBackStackImmediate()
                    return
                }

                // 优先让当前 Fragment 内的 WebView 进行返回
                val fragment = currentFragment
                // ItemsFragment keeps its WebView inside a nested webFragment, so that history is
                // checked separately.
                if (fragment is ItemsFragment) {
                    val itemWebView = fragment.webFragment?.webView
                    if (itemWebView != null && itemWebView.canGoBack()) {
                        itemWebView.goBack()
                        return
                    }
                }
                
                if (fragment is WebViewFragment && fragment.canGoBack()) {
                    fragment.goBack()
                    return
                }

                val currentTime = System.currentTimeMillis()
                // For example, a first press at t=10000 stores the time. A second press at 11500
                // is 1500 ms later and exits, while one at 12500 shows the toast again and
                // restarts the window.
                if (currentTime - lastBackPressTime < 2000) {
                    // 在 2 秒内再次按返回键，退出软件
                    // 禁用当前回调后再分发事件，确保系统正常关闭 Activity
                    isEnabled = false
                    // With this callback disabled, the dispatcher passes the press to the default
                    // handling, which finishes the activity.
                    onBackPressedDispatcher.onBackPressed()
                } else {
                    lastBackPressTime = currentTime
                    Toast.makeText(this@MainActivity, "再按一次退出软件", Toast.LENGTH_SHORT).show()
                }
            }
        })

        // A null state means a fresh start: open Home and run ActivityUiRunnable code 3 after 800
        // ms. Otherwise the fragments already exist and are picked up again.
        if (savedInstanceState == null) {
            selectTab(R.id.navigation_home)
            
            val prefetchRunnable = ActivityUiRunnable(this, 3)
            mainHandler.postDelayed(prefetchRunnable, 800)
        } else {
            // 重建时系统已恢复各标签页：按 tag 放回缓存复用，未隐藏的那个即当前页，切换时才会隐藏它
            val menu = binding.bottomNavigation.menu
            // Menu IDs with neither a "tab_" nor a "preload_" fragment are skipped. If more than
            // one restored fragment is visible, the last one becomes currentFragment.
            for (i in 0 until menu.size()) {
                val id = menu.getItem(i).itemId
                val restored = supportFragmentManager.findFragmentByTag("tab_$id")
                    ?: supportFragmentManager.findFragmentByTag("preload_$id") ?: continue
                fragmentCache[id] = restored
                if (!restored.isHidden) currentFragment = restored
            }
        }

        // 检查隐私协议
        val prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val hasAgreed = prefs.getBoolean("privacy_policy_agreed", false)
        if (!hasAgreed) {
            showPrivacyPolicyDialog()
            // 监听回退栈变化
            if (backStackListener == null) {
                val listener = BackStackChangedListener(this)
                backStackListener = listener
                supportFragmentManager.addOnBackStackChangedListener(listener)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // 确保 WebView 的 Cookie 被持久化
        android.webkit.CookieManager.getInstance().flush()
    }

    override fun onStart() {
        super.onStart()

        // 隐私协议已同意时触发版本检查
        val prefs = (application as BlogApplication).getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val hasAgreed = prefs.getBoolean("privacy_policy_agreed", false)
        // Until the user has agreed, no update check runs. Once they have, updateChecked limits
        // the check to the first onStart.
        if (hasAgreed) {
            checkForUpdate()
        }
    }

    override fun onResume() {
        super.onResume()
        // Titles are re-read from AppConfig each time the activity resumes.
        updateMenuTitles()
    }
}
