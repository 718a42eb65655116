/*
 * Opens one of the About screen's links or the feedback email, selected by the action number.
 * Actions 0 and 1 go through MainActivity's in-app web view and do nothing under another activity
 * type. Actions 2 to 4 use fragment.openUrl, and any other value builds a mailto intent.
 */
package com.ralteto.blog.ui.about

import android.content.Intent
import android.net.Uri
import android.view.View
import com.ralteto.blog.AppConfig
import com.ralteto.blog.MainActivity

class AboutLinkClickListener(private val fragment: AboutFragment, private val data: AppConfig.AboutData, private val action: Int) : View.OnClickListener {
            override fun onClick(v: View) {
                when (action) {
                    0 -> (fragment.activity as? MainActivity)?.showExternalWebView(data.privacyUrl)
                    1 -> (fragment.activity as? MainActivity)?.showExternalWebView(data.termsUrl)
                    2 -> fragment.openUrl(data.kefuUrl)
                    3 -> fragment.openUrl(data.icpUrl)
                    4 -> fragment.openUrl(data.websiteUrl)
                    else -> {
                        try {
                            val intent = Intent(Intent.ACTION_SENDTO).apply {
                                // Inside apply, data is the Intent's own property, so the
                                // listener's AboutData has to be reached through
                                // this@AboutLinkClickListener.
                                data = Uri.parse("mailto:")
                                putExtra(Intent.EXTRA_EMAIL, arrayOf(this@AboutLinkClickListener.data.feedbackEmail))
                                putExtra(Intent.EXTRA_SUBJECT, this@AboutLinkClickListener.data.feedbackSubject)
                            }
                            // Any exception from starting the email app, such as when no app
                            // handles the intent, is swallowed without feedback.
                            fragment.startActivity(intent)
                        } catch (_: Exception) {}
                    }
                }
            }
        }
