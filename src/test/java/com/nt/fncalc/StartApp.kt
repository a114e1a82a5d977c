package com.nt.fncalc

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on this machine, where Robolectric is its host: launches MainActivity, presses the
 * keys given in the system property keys (separated by spaces), waits for a page load to end and
 * prints what the screen shows. Run it with `mvn -B test -Dtest=StartApp -Dkeys="1 + 2 ="`.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Empty pieces are dropped, so an unset property or doubled spaces press nothing.
        rule.press(*System.getProperty("keys", "").split(' ').filter { it.isNotEmpty() }.toTypedArray())
        // An indeterminate progress bar means a load is still running; waitUntil fails after ten
        // seconds.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
        println(rule.onRoot().printToString())
        // Runs only when a WebView is on screen and prints the HTML last loaded into it.
        webView(rule.activity.window.decorView)?.let { println("WebView: " + shadowOf(it).lastLoadDataWithBaseURL.data) }
    }
}

// Clicks the buttons with these labels; the display may show the same text, but it is not clickable.
fun AndroidComposeTestRule<*, *>.press(vararg keys: String) =
    keys.forEach { onNode(hasText(it) and hasClickAction()).performClick() }

/**
 * Depth-first search of the view tree, giving the first WebView found or null.
 */
fun webView(view: View): WebView? =
    view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { webView(it) }
