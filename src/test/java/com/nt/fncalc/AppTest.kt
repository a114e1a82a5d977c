/*
 * Drives the app through MainActivity as a user would: press clicks labelled keys and display
 * checks non-clickable text. Tests that open the HTML screen queue one MockWebServer response and
 * point the fncalc.contentUrl property at the server before entering 1+1+1=.
 */
package com.nt.fncalc

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

// The app's jobs, run through MainActivity as a user runs them.
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val server = MockWebServer()

    @After
    fun stopServer() = server.shutdown()

    /**
     * Keys such as 0 share their text with the display, and excluding clickable nodes keeps onNode
     * to a single match.
     */
    private fun display(text: String) = rule.onNode(hasText(text) and !hasClickAction()).assertIsDisplayed()

    @Test
    fun opensOnCalculatorShowingZero() {
        display("0")
    }

    @Test
    fun equalsShowsValueOrError() {
        rule.press("1", "+", "2", "=")
        display("3")
        rule.press("/", "8", "=")
        // The display already holds 3, so this evaluates 3/8 = 0.375, which rounds half-even to
        // 0.38.
        display("0.38")
        rule.press("+", "=")
        display("Error")
    }

    @Test
    fun clearKeysDropLastCharacterOrAll() {
        // C drops one character, and removing the last one shows 0 instead of an empty display.
        rule.press("1", "2", "C")
        display("1")
        rule.press("C")
        display("0")
        rule.press("7", "AC")
        display("0")
    }

    @Test
    fun currencyModeConvertsAmount() {
        rule.press("1", "0", "0", "$€")
        display("100")
        display("92.00")
        rule.press("€", "₽ Рубль")
        display("9200.00")
        // Leaving currency mode keeps the amount 100 but removes the converted value from the
        // screen.
        rule.press("$€")
        display("100")
        rule.onAllNodes(hasText("9200.00")).assertCountEquals(0)
    }

    private fun openHtmlScreen(response: MockResponse) {
        server.enqueue(response)
        // The property is set before the keys are pressed, so it is already in place when the
        // expression is entered.
        System.setProperty("fncalc.contentUrl", server.url("/content").toString())
        rule.press("1", "+", "1", "+", "1", "=")
    }

    @Test
    fun specialExpressionShowsServedHtml() {
        openHtmlScreen(MockResponse().setBody("<p>served</p>"))
        rule.waitUntil(5_000) { webView(rule.activity.window.decorView) != null }
        // The Robolectric shadow records the data of the last loadDataWithBaseURL call, which
        // shows that the served body was passed in as data.
        assertEquals("<p>served</p>", shadowOf(webView(rule.activity.window.decorView)).lastLoadDataWithBaseURL.data)
        val request = server.takeRequest()
        assertEquals("/content", request.path)
        assertEquals("text/html", request.getHeader("accept"))
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNode(hasText("=") and hasClickAction()).assertIsDisplayed()
    }

    @Test
    fun failedLoadShowsErrorText() {
        openHtmlScreen(MockResponse().setResponseCode(500))
        // waitUntil fails the test if this text does not appear within 5 seconds.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("Ошибка: Ошибка сети: 500")).fetchSemanticsNodes().isNotEmpty() }
    }
}
