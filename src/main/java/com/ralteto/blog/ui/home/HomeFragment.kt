/*
 * Builds the home screen from AppConfig.homePageData and loads a banner image. The content side
 * polls every 1.5 s until the shared data is loaded or marked as failed, then fills up to two
 * cards and a list of news rows. The banner comes from the memory cache when it can; otherwise an
 * OkHttp request runs on a background thread and hands its result to the UI thread through
 * TaskResultUpdater or BannerStatusRunnable. A BannerStatusRunnable with mode 0 is always posted
 * after the timeout. All pending handler work is cleared in onDestroy.
 */
package com.ralteto.blog.ui.home

import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.ralteto.blog.AppConfig
import com.ralteto.blog.ImageMemoryCache
import com.ralteto.blog.MainActivity
import com.ralteto.blog.R
import com.ralteto.blog.SplashActivity
import com.ralteto.blog.downloader.TaskResultUpdater
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class HomeFragment : Fragment() {

    /**
     * Serves both as the banner request URL and as the key for ImageMemoryCache.
     */
    val apiUrl = SplashActivity.apiUrls[0]
    /**
     * Used as the connect, read and write timeout, and also as the delay before the mode-0 status
     * runnable runs.
     */
    val timeoutMs = 8000L

    lateinit var ivBanner: ImageView
    lateinit var tvBannerStatus: TextView
    lateinit var llCards: LinearLayout
    lateinit var llNewsContainer: LinearLayout
    lateinit var tvNewsTitle: TextView
    lateinit var tvApiStatus: TextView
    lateinit var tvHomeTitle: TextView
    lateinit var handler: Handler
    /**
     * Set to true here when the banner comes from the cache.
     */
    var bannerLoaded = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        ivBanner = view.findViewById(R.id.ivBanner)
        tvBannerStatus = view.findViewById(R.id.tvBannerStatus)
        llCards = view.findViewById(R.id.llCards)
        llNewsContainer = view.findViewById(R.id.llNewsContainer)
        tvNewsTitle = view.findViewById(R.id.tvNewsTitle)
        tvApiStatus = view.findViewById(R.id.tvApiStatus)
        tvHomeTitle = view.findViewById(R.id.tvHomeTitle)
        // The handler has to exist before renderContent runs, because renderContent may post a
        // retry to it straight away.
        handler = Handler(Looper.getMainLooper())

        renderContent(view)

        val cached = ImageMemoryCache.get(apiUrl)
        if (cached != null) {
            bannerLoaded = true
            ivBanner.setImageBitmap(cached)
            tvBannerStatus.visibility = View.GONE
        } else {
            // A new client is built each time the view is created. Its callbacks run off the main
            // thread, so every result goes through runOnUiThread. If the fragment is detached,
            // activity is null and the result is dropped.
            OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
                .newCall(Request.Builder().url(apiUrl).build())
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // Mode 1 covers network failures, such as a timeout or no connection.
                        activity?.runOnUiThread(BannerStatusRunnable(this@HomeFragment, 1))
                    }
                    override fun onResponse(call: Call, response: Response) {
                        if (response.isSuccessful) {
                            // decodeStream returns null when the body is not a decodable image,
                            // and that null is still passed on to TaskResultUpdater.
                            val bitmap = BitmapFactory.decodeStream(response.body?.byteStream())
                            // Here `this` is the Callback object, not the fragment; the fragment
                            // is passed separately.
                            activity?.runOnUiThread(TaskResultUpdater(bitmap, this, this@HomeFragment, 1))
                        } else {
                            // Mode 2 covers HTTP responses that are not successful.
                            activity?.runOnUiThread(BannerStatusRunnable(this@HomeFragment, 2))
                        }
                        // The response is closed on both branches, which releases the connection.
                        response.close()
                    }
                })
        }

        // This is posted even on a cache hit, so the mode-0 runnable always runs 8000 ms later
        // unless onDestroy clears it first.
        handler.postDelayed(BannerStatusRunnable(this, 0), timeoutMs)

        return view
    }

    fun renderContent(view: View) {
        // While home data is not loaded yet, a retry is scheduled after 1.5 s and a loading state
        // is shown. Because this runs again on each retry, it keeps polling until the data arrives,
        // the load fails or the handler is cleared.
        if (!AppConfig.homeDataLoaded && !AppConfig.homeCardsFailed) {
            handler.postDelayed({ renderContent(view) }, 1500)
            tvApiStatus.text = "\u5185\u5bb9\u52a0\u8f7d\u4e2d..."
            tvApiStatus.visibility = View.VISIBLE
            llCards.visibility = View.GONE
            tvNewsTitle.visibility = View.GONE
            llNewsContainer.removeAllViews()
            return
        }
        val homeData = AppConfig.homePageData
        // Data marked loaded, or failed, but null is treated as an API error (the else branch).
        if (homeData != null) {
            tvApiStatus.visibility = View.GONE
            llCards.visibility = View.VISIBLE

            // A blank title keeps whatever text the layout already shows.
            if (homeData.bannerTitle.isNotBlank()) tvHomeTitle.text = homeData.bannerTitle

            val card1 = view.findViewById<LinearLayout>(R.id.llCard1)
            val card2 = view.findViewById<LinearLayout>(R.id.llCard2)
            val card1Title = view.findViewById<TextView>(R.id.tvCard1Title)
            val card1Sub = view.findViewById<TextView>(R.id.tvCard1Sub)
            val card2Title = view.findViewById<TextView>(R.id.tvCard2Title)
            val card2Sub = view.findViewById<TextView>(R.id.tvCard2Sub)

            // Only the first two cards are shown and any others are ignored. The index given to
            // CardClickListener is 0 or 1, matching the card slot.
            if (homeData.cards.isNotEmpty()) {
                val firstCard = homeData.cards[0]
                card1Title.text = firstCard.title
                card1Sub.text = firstCard.subtitle
                card1.visibility = View.VISIBLE
                card1.setOnClickListener(CardClickListener(this, firstCard, 0))
                if (homeData.cards.size > 1) {
                    val secondCard = homeData.cards[1]
                    card2Title.text = secondCard.title
                    card2Sub.text = secondCard.subtitle
                    card2.visibility = View.VISIBLE
                    card2.setOnClickListener(CardClickListener(this, secondCard, 1))
                } else {
                    card2.visibility = View.GONE
                }
            } else {
                card1.visibility = View.GONE
                card2.visibility = View.GONE
            }

            tvNewsTitle.text = homeData.newsTitle
            tvNewsTitle.visibility = View.VISIBLE
            llNewsContainer.removeAllViews()
            homeData.news.forEach { item ->
                val row = LayoutInflater.from(requireContext())
                    .inflate(R.layout.view_news_item, llNewsContainer, false)
                // Every row after the first gets a top margin of 12 raw pixels, so rows are spaced
                // but the first one sits flush.
                if (llNewsContainer.childCount > 0) {
                    (row.layoutParams as? LinearLayout.LayoutParams)?.topMargin = 12
                }
                val tvTitle = row.findViewById<TextView>(R.id.tvItemTitle)
                val tvTag = row.findViewById<TextView>(R.id.tvItemTag)
                val tvTime = row.findViewById<TextView>(R.id.tvItemTime)
                tvTitle.text = item.title
                tvTag.text = item.tag
                // The time is parsed in the device's default time zone and shown as a relative age
                // using integer division. For example, 5,400,000 ms is at least one hour but under
                // a day, so 5,400,000 / 3,600,000 shows 1 hour. A month is counted as 30 days. A
                // future time gives a negative difference, which falls into the first bucket. A
                // time that cannot be parsed is shown as the raw string.
                tvTime.text = if (item.time.isBlank()) "" else try {
                    val d = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(item.time)
                    if (d == null) item.time else {
                        val diff = System.currentTimeMillis() - d.time
                        when {
                            diff < 60000 -> "\u521a\u521a"
                            diff < 3600000 -> "${diff / 60000}\u5206\u949f\u524d"
                            diff < 86400000 -> "${diff / 3600000}\u5c0f\u65f6\u524d"
                            diff < 604800000 -> "${diff / 86400000}\u5929\u524d"
                            diff < 2592000000 -> "${diff / 604800000}\u5468\u524d"
                            else -> "${diff / 2592000000}\u4e2a\u6708\u524d"
                        }
                    }
                } catch (e: Exception) { item.time }
                // The colour name is matched without regard to case. An unknown or empty name
                // falls back to the primary style. This list and the text-colour list below must
                // name the same colours so the background and text stay paired.
                tvTag.setBackgroundResource(when (item.tagColor.lowercase()) {
                    "blue" -> R.drawable.bg_tag_blue; "cyan" -> R.drawable.bg_tag_cyan
                    "green" -> R.drawable.bg_tag_green; "indigo" -> R.drawable.bg_tag_indigo
                    "orange" -> R.drawable.bg_tag_orange; "pink" -> R.drawable.bg_tag_pink
                    "purple" -> R.drawable.bg_tag_purple; "red" -> R.drawable.bg_tag_red
                    "teal" -> R.drawable.bg_tag_teal; "yellow" -> R.drawable.bg_tag_yellow
                    else -> R.drawable.bg_tag_primary
                })
                tvTag.setTextColor(ContextCompat.getColor(requireContext(), when (item.tagColor.lowercase()) {
                    "blue" -> R.color.tag_blue; "cyan" -> R.color.tag_cyan
                    "green" -> R.color.tag_green; "indigo" -> R.color.tag_indigo
                    "orange" -> R.color.tag_orange; "pink" -> R.color.tag_pink
                    "purple" -> R.color.tag_purple; "red" -> R.color.tag_red
                    "teal" -> R.color.tag_teal; "yellow" -> R.color.tag_yellow
                    else -> R.color.primary
                }))
                // News rows use mode 2, which sets them apart from the two cards (0 and 1).
                row.setOnClickListener(CardClickListener(this, item, 2))
                llNewsContainer.addView(row)
            }
        } else {
            // Reached when loading is finished or has failed but no home data exists, so the cards
            // and news are hidden.
            tvApiStatus.text = "api\u5185\u5bb9\u8fd4\u56de\u5f02\u5e38\uff0c\u52a0\u8f7d\u5931\u8d25"
            tvApiStatus.visibility = View.VISIBLE
            llCards.visibility = View.GONE
            tvNewsTitle.visibility = View.GONE
            llNewsContainer.removeAllViews()
        }
    }

    /**
     * Blank links are ignored, and the link opens only when the host activity is MainActivity.
     */
    fun openNewsLink(link: String) {
        if (link.isNotBlank()) {
            (activity as? MainActivity)?.showExternalWebView(link)
        }
    }

    override fun onDestroy() {
        // This clears the 1.5 s polling retries and the pending timeout runnable so they don't
        // touch views after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
