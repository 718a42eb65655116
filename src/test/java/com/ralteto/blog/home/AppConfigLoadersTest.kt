/*
 * Drives AppConfig's JSON loaders directly with response bodies and checks what they store in
 * AppConfig's shared fields. A loop gives each loader one good body, then three failing bodies,
 * and requires the stored object to stay the same. Later assertions read values that the loop left
 * behind, so the statements must run in this order. The rest checks fallbacks for missing keys,
 * the config loader's tab rules, and how the block list parser reads hyphenated keys and splits
 * rule text.
 */
package com.ralteto.blog.home

import com.ralteto.blog.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of AppConfig's loaders, fed the bodies that SplashActivity hands them. */
class AppConfigLoadersTest {

    @Test
    fun nonSuccessOrBrokenBodiesKeepTheEarlierValue() {
        // Each entry holds a loader, a getter for the field that loader fills, and the inner JSON
        // members that the loop below wraps in whole bodies.
        val loads = listOf<Triple<(String) -> Unit, () -> Any?, String>>(
            Triple(AppConfig::loadHomeCards, { AppConfig.homePageData }, """"cards":[{"title":"卡片"}],"news":[{"title":"新闻"}]"""),
            Triple(AppConfig::loadPrivacy, { AppConfig.privacyData }, """"title":"协议""""),
            Triple(AppConfig::loadVersion, { AppConfig.updateData }, """"version_code":1300"""),
            Triple(AppConfig::loadAbout, { AppConfig.aboutData }, """"developer":"团队""""),
            Triple(AppConfig::loadQQAuthConfig, { AppConfig.qqAuthConfig }, """"title":"登录""""),
            Triple(AppConfig::loadShareConfig, { AppConfig.shareConfig }, """"text":"下载""""))
        for ((load, value, data) in loads) {
            load("""{"code":200,"data":{$data}}""")
            // The non-null assertion fails the test if a 200 body with data did not set the field.
            val earlier = value()!!
            load("""{"code":404,"data":{$data}}""")
            load("""{"code":200,"data":{$data""")
            load("<html>502 Bad Gateway</html>")
            // This compares identity, so failing bodies must not assign at all; an equal object
            // parsed again would still fail.
            assertSame(earlier, value())
        }
        // A QQ body without a code fails the 200 check
        AppConfig.loadQQAuthConfig("""{"data":{"title":"别的"}}""")
        // The value is still the "登录" from the loop, because a body with no code does not count as
        // 200.
        assertEquals("登录", AppConfig.qqAuthConfig!!.title)
        // Missing keys take the fallbacks, a news tagColor "primary"
        assertEquals(AppConfig.NewsItem("新闻", "", "primary", "", ""), AppConfig.homePageData!!.news[0])
        assertEquals(1300, AppConfig.updateData!!.versionCode)
        // The body has no update title, so the loader falls back to this text.
        assertEquals("发现新版本", AppConfig.updateData!!.updateTitle)
        // The successful home-cards loads above set this flag.
        assertTrue(AppConfig.homeDataLoaded)

        // Config: a failed body changes nothing; then blank values and disabled tabs keep theirs
        AppConfig.useRemoteUrls = false
        val blog = AppConfig.blogUrl
        val faq = AppConfig.faqUrl
        // With code 500 the tabs are ignored, so the flag stays false and the blog url is
        // unchanged.
        AppConfig.loadConfig("""{"code":500,"data":{"tabs":{"nav_blog":{"url":"https://x.example/","title":"X"}}}}""")
        assertEquals(false, AppConfig.useRemoteUrls)
        AppConfig.loadConfig("""{"code":200,"data":{"tabs":{"nav_blog":{"url":"","title":"文章"},
            "nav_faq":{"enabled":false,"url":"https://y.example/","title":"Y"}}}}""")
        // A blank url keeps the earlier blog url while its title still applies. A tab with enabled
        // false keeps its old url even though it supplies a new one.
        assertEquals(listOf(blog, "文章", faq), listOf(AppConfig.blogUrl, AppConfig.blogTabTitle, AppConfig.faqUrl))
        // A 200 config turns remote urls on, even though it applied no url.
        assertTrue(AppConfig.useRemoteUrls)
    }

    @Test
    fun blockListReadsHyphenatedKeysAndSplitsRulesIntoLines() {
        // The rules text holds a backslash-n pair, a CR LF, a blank line and a rule padded with
        // spaces. The expected list shows that each break form splits, blank lines drop and spaces
        // are trimmed.
        AppConfig.loadBlockList("""{"protocol-version":"2.0",
            "general-settings":{"allow-acceptable-ads":false,"filters-update-period":24,"appearance-theme":"dark"},
            "extension-specific-settings":{"collect-hits-count":true},
            "filters":{"enabled-filters":[1,2],"enabled-groups":[7],
                "user-filter":{"enabled":true,"rules":"a.example##.ad\\nb.example###banner\r\n\r\n  c.example##.pop ","disabled-rules":"b.example###banner"},
                "allowlist":{"inverted":true,"domains":["ok.example"],"inverted-domains":["no.example"]}}}""")
        val list = AppConfig.blockList!!
        assertEquals("2.0", list.protocolVersion)
        assertEquals(AppConfig.GeneralSettings(allowAcceptableAds = false, filtersUpdatePeriod = 24, appearanceTheme = "dark"), list.generalSettings)
        assertEquals(AppConfig.ExtensionSettings(collectHitsCount = true), list.extensionSettings)
        assertEquals(listOf(1, 2), list.filters.enabledFilters)
        assertEquals(listOf(7), list.filters.enabledGroups)
        assertEquals(listOf("a.example##.ad", "b.example###banner", "c.example##.pop"), list.filters.userFilter.rules)
        assertEquals(listOf("b.example###banner"), list.filters.userFilter.disabledRules)
        // The body sets only inverted, so one of the two true flags comes from an Allowlist
        // default.
        assertEquals(AppConfig.Allowlist(true, true, listOf("ok.example"), listOf("no.example")), list.filters.allowlist)

        // A broken body keeps it; a bare object gives every section its defaults
        AppConfig.loadBlockList("""{"filters":{"user-filter":""")
        // A truncated body leaves the earlier object in place.
        assertSame(list, AppConfig.blockList)
        AppConfig.loadBlockList("{}")
        // An empty object still replaces the list with one equal to the no-argument defaults, not
        // with null.
        assertEquals(AppConfig.BlockListData(), AppConfig.blockList)
    }
}
