/*
 * Shows a read-only debug report. onViewCreated gathers build values, WebView user agent and
 * package version, device and OS fields, kernel text, local IPv4 address, screen metrics,
 * data-partition storage and runtime figures into one StringBuilder and sets it on a single
 * TextView. Each probe that can throw is wrapped, so a failure leaves an unknown marker or drops
 * the line instead of aborting the report. Navigation hidden by the opener is shown again in
 * onDestroyView.
 */
package com.ralteto.blog.ui.about

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import java.io.FileReader

/**
 * 调试信息页面。
 */
class DebugFragment : Fragment() {

    override fun onCreateView(
        inflater: android.view.LayoutInflater, container: android.view.ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View {
        return inflater.inflate(R.layout.fragment_debug, container, false)
    }

    /**
     * Undoes the setNavigationHidden(true) done when AboutClickListener opens this page; running
     * on view destruction covers both the back button and system Back.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as? MainActivity)?.setNavigationHidden(false)
    }

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        view.findViewById<android.widget.TextView>(R.id.btn_back).setOnClickListener { parentFragmentManager.popBackStack() }

        val tvDebugInfo = view.findViewById<android.widget.TextView>(R.id.tv_debug_info)
        val sb = StringBuilder()

        // 应用信息
        sb.append("▎ 应用信息\n")
        sb.append("  应用名称：${requireContext().getString(R.string.app_name)}\n")
        sb.append("  包名：${com.ralteto.blog.BuildConfig.APPLICATION_ID}\n")
        sb.append("  版本名称：${com.ralteto.blog.BuildConfig.VERSION_NAME}\n")
        sb.append("  版本号：${com.ralteto.blog.BuildConfig.VERSION_CODE}\n")
        sb.append("  Build类型：${com.ralteto.blog.BuildConfig.BUILD_TYPE}\n")

        // WebView 信息 —— 获取 UA 和 WebView/内核版本号
        sb.append("\n▎ WebView 内核\n")
        try {
            // A temporary WebView is built only to read its default user agent. Construction can
            // throw when no WebView provider is usable, and the catch turns that into a failure
            // line.
            val wv = WebView(requireContext())
            val ua = wv.settings.userAgentString
            // 从 UA 中提取 Chrome 版本号（内核版本）
            val chromeMatch = Regex("""Chrome/([\d.]+)""").find(ua ?: "")
            val chromeVer = chromeMatch?.groupValues?.get(1) ?: "未知"
            // 从 UA 中提取 WebView 版本号
            val versionMatch = Regex("""Version/([\d.]+)""").find(ua ?: "")
            // Empty when the user agent has no Version/ token, in which case the WebView version
            // line is left out.
            val versionVer = versionMatch?.groupValues?.get(1) ?: ""
            sb.append("  内核版本：Chrome/$chromeVer\n")
            if (versionVer.isNotEmpty()) {
                sb.append("  WebView版本：$versionVer\n")
            }
            sb.append("  User-Agent：$ua\n")
        } catch (e: Exception) {
            sb.append("  User-Agent：获取失败\n")
        }
        // WebView 包版本
        try {
            // getPackageInfo throws when the package is absent, so a second package name is tried;
            // if both are missing, no package-version line is written.
            val pInfo = requireContext().packageManager.getPackageInfo("com.google.android.webview", 0)
            sb.append("  WebView 包版本：${pInfo.versionName}\n")
        } catch (e: Exception) {
            // 部分设备使用不同包名
            try {
                val pInfo2 = requireContext().packageManager.getPackageInfo("com.android.webview", 0)
                sb.append("  WebView 包版本：${pInfo2.versionName}\n")
            } catch (_: Exception) {}
        }

        // 设备信息
        sb.append("\n▎ 设备信息\n")
        sb.append("  制造商：${Build.MANUFACTURER}\n")
        sb.append("  型号：${Build.MODEL}\n")
        sb.append("  产品：${Build.PRODUCT}\n")
        sb.append("  设备：${Build.DEVICE}\n")
        sb.append("  主板：${Build.BOARD}\n")
        sb.append("  硬件：${Build.HARDWARE}\n")
        sb.append("  品牌：${Build.BRAND}\n")

        // 系统信息
        sb.append("\n▎ 系统信息\n")
        sb.append("  Android版本：${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n")
        sb.append("  安全补丁：${Build.VERSION.SECURITY_PATCH}\n")
        sb.append("  Build ID：${Build.DISPLAY}\n")
        sb.append("  Fingerprint：${Build.FINGERPRINT}\n")
        sb.append("  SDK：${Build.VERSION.SDK}\n")
        // SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI; an empty array
        // is guarded.
        sb.append("  ABI：${if (Build.SUPPORTED_ABIS.isNotEmpty()) Build.SUPPORTED_ABIS[0] else "未知"}\n")

        // 内核信息
        sb.append("\n▎ 内核信息\n")
        sb.append("  内核版本：${System.getProperty("os.version")}\n")
        val linuxVer = try {
            // Only the first line of /proc/version is read; an empty file or a read error gives
            // the unknown marker.
            FileReader("/proc/version").buffered().use { it.readLine() ?: "未知" }
        } catch (e: Exception) {
            "未知"
        }
        sb.append("  Linux版本：$linuxVer\n")
        sb.append("  Java VM：${System.getProperty("java.vm.version")}\n")

        // 网络信息
        sb.append("\n▎ 网络信息\n")
        val localIp = getLocalIpAddress()
        sb.append("  本地IP：$localIp\n")
        sb.append("  主机名：${Build.HOST}\n")

        // 屏幕信息
        sb.append("\n▎ 屏幕信息\n")
        val displayMetrics = requireContext().resources.displayMetrics
        sb.append("  分辨率：${displayMetrics.widthPixels} × ${displayMetrics.heightPixels}\n")
        sb.append("  密度：${displayMetrics.densityDpi}dpi (${displayMetrics.density}x)\n")
        sb.append("  逻辑密度：${displayMetrics.xdpi.toInt()} × ${displayMetrics.ydpi.toInt()} dpi\n")
        // getIdentifier returns 0 when the platform has no such dimension, and the height is then
        // reported as 0px.
        val resourceId = requireContext().resources.getIdentifier("status_bar_height", "dimen", "android")
        val statusBarHeight = if (resourceId > 0) requireContext().resources.getDimensionPixelSize(resourceId) else 0
        sb.append("  状态栏高度：${statusBarHeight}px\n")

        // 存储信息
        sb.append("\n")
        // The storage header is inside the try, so the whole section is dropped if StatFs fails,
        // while the blank line before it is always written.
        try {
            val stat = android.os.StatFs(android.os.Environment.getDataDirectory().path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availBlocks = stat.availableBlocksLong
            sb.append("▎ 存储信息\n")
            // Byte totals are block counts times block size, computed in Long. Example: 1,000,000
            // blocks of 4096 bytes is 4,096,000,000 B, shown as "3.81 GB".
            sb.append("  总空间：${formatSize(totalBlocks * blockSize)}\n")
            sb.append("  可用空间：${formatSize(availBlocks * blockSize)}\n")
            sb.append("  已用：${formatSize((totalBlocks - availBlocks) * blockSize)}\n\n")
        } catch (_: Exception) {}

        // 运行时信息
        sb.append("▎ 运行时\n")
        sb.append("  Java版本：${System.getProperty("java.version")}\n")
        sb.append("  VM名称：${System.getProperty("java.vm.name")}\n")
        sb.append("  最大堆：${formatSize(Runtime.getRuntime().maxMemory())}\n")
        sb.append("  可用处理器：${Runtime.getRuntime().availableProcessors()}\n")

        tvDebugInfo.text = sb.toString()

        // 点击"查看日志"跳转 LogActivity
        view.findViewById<android.view.View>(R.id.btn_view_log).setOnClickListener {
            val intent = Intent(requireContext(), com.ralteto.blog.LogActivity::class.java)
            startActivity(intent)
        }

        // 点击"启动统计"打开启动统计对话框
        view.findViewById<android.view.View>(R.id.btn_launch_stats).setOnClickListener(DebugClickListener(this, 1))
    }

    /**
     * Walks interfaces in enumeration order and returns the first IPv4 non-loopback address on an
     * interface that is up, not loopback, and whose name does not start with "tun". IPv6 addresses
     * are skipped, and finding nothing or any exception returns the not-connected text.
     */
    private fun getLocalIpAddress(): String {
        return try {
            val interfaces = java.net.NetworkInterface.getNetworkInterfaces()
            while (interfaces?.hasMoreElements() == true) {
                val ni = interfaces.nextElement()
                if (ni.isUp && !ni.isLoopback && !ni.name.startsWith("tun")) {
                    val addrs = ni.inetAddresses
                    while (addrs?.hasMoreElements() == true) {
                        val addr = addrs.nextElement()
                        if (addr is java.net.Inet4Address && !addr.isLoopbackAddress) {
                            return addr.hostAddress ?: "未知"
                        }
                    }
                }
            }
            "未连接"
        } catch (e: Exception) {
            "未连接"
        }
    }

    companion object {
        /**
         * Picks the largest binary unit below the next threshold: 1023 gives "1023 B", 1536 gives
         * "1.5 KB", and values from 1 GiB up use two decimals. The decimal separator follows the
         * default locale.
         */
        @JvmStatic
        fun formatSize(bytes: Long): String = when {
            bytes < 1024 -> "${bytes} B"
            bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024))
            else -> "%.2f GB".format(bytes / (1024.0 * 1024 * 1024))
        }
    }
}
