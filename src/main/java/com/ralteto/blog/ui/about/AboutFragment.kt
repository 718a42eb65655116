/*
 * Shows the about and settings screen: version, texts from AppConfig.aboutData (with defaults when
 * it is null), update status, cache size, and three switches stored in the "app_settings"
 * preferences. Each click goes to a small listener object built with the fragment or a view plus
 * an integer code, so the code picks the action inside that listener class. The companion object
 * holds the directory helpers used by the cache and download actions. showConfirmDialog builds a
 * themed dialog whose confirm button runs a caller-supplied callback.
 */
package com.ralteto.blog.ui.about

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.ralteto.blog.AppConfig
import com.ralteto.blog.BuildConfig
import com.ralteto.blog.R
import java.io.File

class AboutFragment : Fragment() {

    var tapCount = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val tvAppName = view.findViewById<TextView>(R.id.tv_app_name)
        val appVersion = BuildConfig.VERSION_NAME
        tvAppName.text = getString(R.string.about_version_format, appVersion)
        // Codes are only meaningful per listener class: code 1 here and code 1 on the terms button
        // go to different classes.
        tvAppName.setOnClickListener(AboutClickListener(this, 1))

        var aboutData = AppConfig.aboutData
        // A default AboutData keeps every text assignment below from dereferencing null.
        if (aboutData == null) aboutData = AppConfig.AboutData()

        view.findViewById<TextView>(R.id.tv_app_description).text = aboutData.description
        view.findViewById<TextView>(R.id.tv_developer_name).text = aboutData.developer
        val websiteName = view.findViewById<TextView>(R.id.tv_website_name)
        websiteName.text = aboutData.websiteName
        view.findViewById<TextView>(R.id.tv_copyright).text = aboutData.copyright

        val tvIcp = view.findViewById<TextView>(R.id.tv_icp)
        // The ICP line appears only when it is enabled and its text has non-whitespace characters.
        // Otherwise the visibility from the layout is kept and no click handler is set.
        if (aboutData.icpEnabled && !aboutData.icpText.isBlank()) {
            tvIcp.text = aboutData.icpText
            tvIcp.visibility = View.VISIBLE
            tvIcp.setOnClickListener(AboutLinkClickListener(this, aboutData, 3))
        }

        view.findViewById<Button>(R.id.btn_website).text = aboutData.websiteText
        view.findViewById<Button>(R.id.btn_website).setOnClickListener(AboutLinkClickListener(this, aboutData, 4))

        view.findViewById<Button>(R.id.btn_feedback).text = aboutData.feedbackText
        view.findViewById<Button>(R.id.btn_feedback).setOnClickListener(AboutLinkClickListener(this, aboutData, 5))

        view.findViewById<Button>(R.id.btn_privacy_policy).text = aboutData.privacyText
        view.findViewById<Button>(R.id.btn_privacy_policy).setOnClickListener(AboutLinkClickListener(this, aboutData, 0))

        view.findViewById<Button>(R.id.btn_terms).text = aboutData.termsText
        view.findViewById<Button>(R.id.btn_terms).setOnClickListener(AboutLinkClickListener(this, aboutData, 1))

        view.findViewById<Button>(R.id.btn_contact_tech_book).text = aboutData.kefuText
        view.findViewById<Button>(R.id.btn_contact_tech_book).setOnClickListener(AboutLinkClickListener(this, aboutData, 2))

        // This is the same preference file that showConfirmDialog reads. The font switch therefore
        // also decides which dialog theme is used.
        val prefs = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE)

        val cardLicense = view.findViewById<LinearLayout>(R.id.card_license)
        cardLicense.setOnClickListener(AboutClickListener(this, 2))

        val tvUpdateStatus = view.findViewById<TextView>(R.id.tv_update_status)
        val updateInfo = AppConfig.updateData
        // A versionCode above 0 marks an available update and shows its name. Null data or a code
        // of 0 falls back to the fixed label.
        tvUpdateStatus.text = if (updateInfo != null && updateInfo.versionCode > 0) "v${updateInfo.versionName}" else "当前已是最新"

        val cardCheckUpdate = view.findViewById<LinearLayout>(R.id.card_check_update)
        cardCheckUpdate.setOnClickListener(AboutClickListener(this, 3))

        val tvCacheSize = view.findViewById<TextView>(R.id.tv_cache_size)
        // onViewCreated runs on the main thread, so the directory walk in getCacheSize delays this
        // view when the cache is large.
        tvCacheSize.text = AboutFragment.formatSize(getCacheSize())

        val cardClearCache = view.findViewById<LinearLayout>(R.id.card_clear_cache)
        cardClearCache.setOnClickListener(ActionClickListener(this, tvCacheSize, 0))

        val cardDownloadDir = view.findViewById<LinearLayout>(R.id.card_download_dir)
        cardDownloadDir.setOnClickListener(AboutClickListener(this, 0))

        val toggleDoubleTapRefresh = view.findViewById<SwitchCompat>(R.id.toggle_double_tap_refresh)
        // Each switch reads as on when its key has never been written.
        toggleDoubleTapRefresh.setChecked(prefs.getBoolean("double_tap_refresh", true))
        toggleDoubleTapRefresh.setOnCheckedChangeListener(DoubleTapRefreshToggle(prefs))

        val navBar = view.findViewById<LinearLayout>(R.id.nav_bar_about)
        view.findViewById<View>(R.id.btn_back).setOnClickListener(ViewClickListener(navBar, 2))
        // The scroll listener is attached only when the root view is itself a ScrollView; any
        // other root leaves the nav bar without one.
        if (view is ScrollView) {
            view.setOnScrollChangeListener(ScrollHideListener(navBar))
        }

        val appFontToggle = view.findViewById<SwitchCompat>(R.id.toggle_app_font)
        appFontToggle.setChecked(prefs.getBoolean("app_font_enabled", true))
        appFontToggle.setOnCheckedChangeListener(FontSwitchListener(prefs, this, appFontToggle))

        val offlineModeToggle = view.findViewById<SwitchCompat>(R.id.toggle_offline_mode)
        offlineModeToggle.setChecked(prefs.getBoolean("offline_mode", true))
        offlineModeToggle.setOnCheckedChangeListener(OfflineSwitchListener(prefs, this))
    }

    fun getCacheSize(): Long {
        var size = 0L
        // Each source is summed inside its own try, so a failure in one directory still counts the
        // others. The WebView data folder is counted only if it exists.
        try { size += directorySize(requireContext().cacheDir) } catch (_: Exception) {}
        try { size += directorySize(File(requireContext().codeCacheDir.path)) } catch (_: Exception) {}
        try {
            val webviewCacheDir = File(requireContext().dataDir, "app_webview")
            if (webviewCacheDir.exists()) size += directorySize(webviewCacheDir)
        } catch (_: Exception) {}
        return size
    }

    fun openUrl(url: String) {
        // A URI with no matching activity (ActivityNotFoundException) is silently ignored, so the
        // tap does nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) {}
    }

    fun showConfirmDialog(title: String, message: String, onConfirm: (() -> Unit)?) {
        val isFontEnabled = requireContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("app_font_enabled", true)
        // The dialog theme follows the app_font_enabled switch, which defaults to on.
        val styleRes = if (isFontEnabled) R.style.Theme_SongZhiReader_Dialog else R.style.Theme_SongZhiReader_Dialog_NoAppFont
        val dialog = Dialog(requireContext(), styleRes)
        dialog.setContentView(R.layout.dialog_confirm)
        dialog.setCanceledOnTouchOutside(true)

        dialog.window?.let { w ->
            w.setBackgroundDrawableResource(android.R.color.transparent)
            // The width is 88% of the screen, truncated to whole pixels: a screen 1080 px wide
            // gives 950 px.
            w.setLayout((resources.displayMetrics.widthPixels * 0.88).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            // Blur behind a window needs API 31 (S) or later; older devices get only the 40% dim
            // set below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val lp = w.attributes
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_BLUR_BEHIND
                lp.blurBehindRadius = 20
                w.attributes = lp
            }
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            w.setDimAmount(0.4f)
        }

        dialog.findViewById<TextView>(R.id.tv_title)?.setText(title)
        dialog.findViewById<TextView>(R.id.tv_message)?.setText(message)
        dialog.findViewById<TextView>(R.id.btn_cancel)?.setOnClickListener(ViewClickListener(dialog, 0))
        dialog.findViewById<TextView>(R.id.btn_confirm)?.let { btnConfirm ->
            if (onConfirm != null) {
                btnConfirm.setOnClickListener(ActionClickListener(dialog, onConfirm, 1))
            } else {
                btnConfirm.visibility = View.GONE
            }
        }
        dialog.show()
    }

    companion object {
        /**
         * KB uses integer division, so 1536 gives "1 KB". Larger sizes keep decimals: 5,242,880
         * gives "5.0 MB", and 1,610,612,736 gives "1.50 GB". format uses the default locale, so
         * the decimal separator can be a comma.
         */
        fun formatSize(b: Long): String = when {
            b < 1024L -> "$b B"
            b < 1024L * 1024L -> "${b / 1024L} KB"
            b < 1024L * 1024L * 1024L -> "%.1f MB".format(b / (1024.0 * 1024.0))
            else -> "%.2f GB".format(b / (1024.0 * 1024.0 * 1024.0))
        }

        fun deleteRecursively(dir: File) {
            try {
                // Children are deleted before their parent because File.delete fails on a
                // non-empty directory. A null listFiles, for a non-directory or an unreadable one,
                // goes straight to deleting dir itself.
                dir.listFiles()?.forEach { f ->
                    if (f.isDirectory) deleteRecursively(f)
                    f.delete()
                }
                dir.delete()
            } catch (_: Exception) {}
        }

        fun directorySize(dir: File): Long {
            var size = 0L
            try {
                // Sums file lengths recursively. A null listFiles adds nothing, and an exception
                // stops the walk but keeps the partial sum.
                dir.listFiles()?.forEach { f ->
                    size += if (f.isDirectory) directorySize(f) else f.length()
                }
            } catch (_: Exception) {}
            return size
        }

        /**
         * Performs the same walk as directorySize, with the same handling of null listings and
         * exceptions.
         */
        fun calculateSize(dir: File): Long {
            var size = 0L
            try {
                dir.listFiles()?.forEach { f ->
                    size += if (f.isDirectory) calculateSize(f) else f.length()
                }
            } catch (_: Exception) {}
            return size
        }
    }
}
