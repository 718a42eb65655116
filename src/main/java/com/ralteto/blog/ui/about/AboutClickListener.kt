/*
 * Handles the About screen's four click branches, chosen by the action number given at
 * construction: cleaning the download folder, a hidden five-tap entry to the debug page, sharing,
 * and a manual update check. Each branch reads state from the owning AboutFragment or its
 * MainActivity and reports back through the fragment's confirm dialog or a toast. Any action other
 * than 0, 1 or 2 runs the update check.
 */
package com.ralteto.blog.ui.about

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import com.ralteto.blog.AppConfig
import com.ralteto.blog.BuildConfig
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import java.io.File

class AboutClickListener(private val fragment: AboutFragment, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            // getExternalFilesDir returns null when external storage is unavailable, so the folder
            // is then built under the internal filesDir instead.
            0 -> {
                // 清理下载目录
                val downloadDir = File(
                    fragment.requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                        ?: fragment.requireContext().filesDir,
                    "CedarHollowApps"
                )
                // A missing folder gets an information-only dialog with no confirm action, and so
                // does an existing folder that measures 0 bytes, so deletion is offered only when
                // there is something to delete.
                if (!downloadDir.exists()) {
                    fragment.showConfirmDialog("清理下载目录", "目录中无文件，无需清理", null)
                } else {
                    val size = AboutFragment.directorySize(downloadDir)
                    fragment.showConfirmDialog(
                        "清理下载目录",
                        if (size > 0L) "目录：/Android/data/" + fragment.requireContext().packageName +
                            "/files/Download/CedarHollowApps/\n占用：" + AboutFragment.formatSize(size) +
                            "\n\n确定要删除整个目录吗？" else "目录中无文件，无需清理",
                        if (size > 0L) CleanDownloadsAction(fragment, downloadDir) else null
                    )
                }
            }
            // tapCount is kept on the fragment and pre-incremented, so taps count 1, 2, 3, 4, 5
            // and the fifth opens the page and resets the count to 0; this branch places no time
            // limit between taps.
            1 -> {
                // 连续点击 5 次打开调试页面
                if (++fragment.tapCount >= 5) {
                    fragment.tapCount = 0
                    (fragment.activity as? MainActivity)?.setNavigationHidden(true)
                    // The debug page is added on top of the current fragment rather than replacing
                    // it and is put on the back stack, so Back pops it;
                    // DebugFragment.onDestroyView shows the navigation again.
                    fragment.parentFragmentManager.beginTransaction()
                        .add(R.id.fragmentContainer, DebugFragment())
                        .addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_NONE).commit()
                }
            }
            2 -> {
                // A null AppConfig.shareConfig falls back to a default-constructed ShareConfig; if
                // the chooser cannot be started, the catch shows a failure toast instead.
                val shareConfig = AppConfig.shareConfig ?: AppConfig.ShareConfig()
                try {
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/plain"
                    intent.putExtra(Intent.EXTRA_TEXT, shareConfig.text)
                    fragment.startActivity(Intent.createChooser(intent, shareConfig.title))
                } catch (e: Exception) {
                    Toast.makeText(fragment.requireContext(), "分享失败", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // 检查更新
                val mainAct = fragment.activity as? MainActivity
                if (mainAct != null) {
                    // Cleared before any check, even when no dialog ends up shown.
                    mainAct.updateChecked = false // 强制重新检查
                    val updateConfig = AppConfig.updateData
                    if (updateConfig != null) {
                        val currentVersionCode = mainAct.getVersionCode()
                        // All three must hold: a non-positive versionCode skips the numeric
                        // comparison, a blank versionName skips the name comparison, and
                        // downloadUrl must be non-blank. Example: remote code 12 against installed
                        // 10, with names "1.2" against "1.0", shows the dialog; equal names fall
                        // through to the toast.
                        if ((updateConfig.versionCode <= 0 || updateConfig.versionCode > currentVersionCode)
                            && (updateConfig.versionName.isBlank() || updateConfig.versionName != BuildConfig.VERSION_NAME)
                            && updateConfig.downloadUrl.isNotBlank()) {
                            mainAct.showUpdateDialog(updateConfig)
                            // Returning here skips the up-to-date toast below.
                            return
                        }
                    }
                }
                // Reached when the activity is not a MainActivity, when there is no update data,
                // or when any condition fails.
                Toast.makeText(fragment.requireContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
