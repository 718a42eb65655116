/*
 * Fetches daily launch counts over HTTP and fills a statistics dialog with today's, yesterday's,
 * seven-day and all-time totals, a day-over-day trend and a newest-first list of every day. run()
 * blocks on the request, with 10-second connect and read timeouts, so it has to run off the main
 * thread. The result is handed to handler, whose thread then updates the views. A network error, a
 * non-2xx status, a body that is not JSON or a missing "daily_launches" object all end in the same
 * failure text.
 */
package com.ralteto.blog

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class StatsLoadRunnable(
    private val handler: Handler,
    private val dialog: Dialog,
    private val loadingView: View?,
    private val statusView: TextView?,
    private val todayView: TextView?,
    private val yesterdayView: TextView?,
    private val weekView: TextView?,
    private val totalView: TextView?,
    private val trendView: TextView?,
    private val context: Context,
    private val listContainer: LinearLayout?
) : Runnable {

    override fun run() {
        var result: String? = null
        try {
            val response = OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(10L, TimeUnit.SECONDS)
                .build()
                .newCall(
                    Request.Builder()
                        .url("https://api.stats-service.example/app_api/fetch_stats.php?verify=YOUR_STATS_KEY")
                        .header("User-Agent", "BlogClient")
                        .get()
                        .build()
                )
                .execute()
            // A non-2xx response leaves result null, which the UI step reports as a load failure.
            if (response.isSuccessful) {
                result = response.body?.string()
            }
            response.close()
        } catch (e: Exception) {
            // 请求失败时 result 保持为 null
        }
        handler.post(Runnable {
            // If the dialog was dismissed while the request was in flight, no view is touched.
            if (!dialog.isShowing) return@Runnable
            loadingView?.visibility = View.GONE

            if (result == null) {
                statusView?.text = "加载失败"
                return@Runnable
            }

            try {
                val gson = Gson()
                // Gson turns a JSON object into a Map and JSON numbers into Double, which is why
                // counts go through Number below.
                val map = gson.fromJson(result, Map::class.java) as? Map<*, *>
                val dailyData = map?.get("daily_launches") as? Map<*, *> ?: run {
                    statusView?.text = "加载失败"
                    return@Runnable
                }

                val countMap = mutableMapOf<String, Int>()
                for ((key, value) in dailyData) {
                    if (key != null) {
                        countMap[key.toString()] = (value as? Number)?.toInt() ?: 0
                    }
                }
                if (countMap.isEmpty()) {
                    statusView?.text = "暂无数据"
                    return@Runnable
                }

                // 月、日补零到两位
                val padDatePart: (Int) -> String = { it.toString().padStart(2, '0') }

                val cal = Calendar.getInstance()
                // Keys are matched as year-month-day with zero-padded parts; for example, month 3
                // and day 7 become "03" and "07".
                val today = "${cal.get(Calendar.YEAR)}-${padDatePart(cal.get(Calendar.MONTH) + 1)}-${padDatePart(cal.get(Calendar.DAY_OF_MONTH))}"
                cal.add(Calendar.DAY_OF_MONTH, -1)
                val yesterday = "${cal.get(Calendar.YEAR)}-${padDatePart(cal.get(Calendar.MONTH) + 1)}-${padDatePart(cal.get(Calendar.DAY_OF_MONTH))}"

                val todayCount = countMap[today] ?: 0
                val yesterdayCount = countMap[yesterday] ?: 0

                var weekTotal = 0
                for (i in 0 until 7) {
                    // cal was moved back one day above, so it is reset to now for each offset;
                    // offsets 0 to 6 cover today and the six days before it.
                    cal.time = Date()
                    cal.add(Calendar.DAY_OF_MONTH, -i)
                    val d = "${cal.get(Calendar.YEAR)}-${padDatePart(cal.get(Calendar.MONTH) + 1)}-${padDatePart(cal.get(Calendar.DAY_OF_MONTH))}"
                    weekTotal += countMap[d] ?: 0
                }
                // The total adds every day in the response, not only the seven-day window.
                val total = countMap.values.sum()

                todayView?.text = MainActivity.formatCount(todayCount)
                yesterdayView?.text = MainActivity.formatCount(yesterdayCount)
                weekView?.text = MainActivity.formatCount(weekTotal)
                totalView?.text = MainActivity.formatCount(total)
                statusView?.text = "最后同步: ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date())}"

                // With no count for yesterday there is no percentage, so any launches today show
                // the new-record label in the neutral colour.
                if (yesterdayCount == 0) {
                    trendView?.text = if (todayCount > 0) "新纪录" else ""
                    trendView?.setTextColor(context.getColor(R.color.trend_neutral))
                } else {
                    // The result is truncated toward zero. Today 30 against 20 gives "↑ 50%",
                    // today 15 gives -25 and "↓ 25%", and 199 against 200 gives -0.5, which
                    // becomes 0 and shows "↑ 0%".
                    val pct = ((todayCount - yesterdayCount).toFloat() / yesterdayCount * 100).toInt()
                    trendView?.text = if (pct >= 0) "↑ $pct%" else "↓ ${Math.abs(pct)}%"
                    trendView?.setTextColor(
                        if (pct >= 0) context.getColor(R.color.trend_up)
                        else context.getColor(R.color.trend_down)
                    )
                }

                // 按最近日期优先显示（降序）
                listContainer?.removeAllViews()
                val inflater = LayoutInflater.from(context)
                // Descending string order puts the newest day first, because zero-padded
                // year-month-day keys sort by date.
                for (dateStr in countMap.keys.sortedDescending()) {
                    val count = countMap[dateStr] ?: 0
                    // With attachToRoot false, the row gets the container's layout params without
                    // being attached; addView attaches it afterwards.
                    val row = inflater.inflate(R.layout.dialog_stats_row, listContainer, false)
                    row.findViewById<TextView>(R.id.tvStatDate).text = dateStr
                    row.findViewById<TextView>(R.id.tvStatCount).text = MainActivity.formatCount(count)
                    row.findViewById<TextView>(R.id.tvStatCount).setTextColor(context.getColor(R.color.trend_neutral))
                    listContainer?.addView(row)
                }
            } catch (e: Exception) {
                // A body that is not JSON shows the same failure text.
                statusView?.text = "加载失败"
            }
        })
    }
}
