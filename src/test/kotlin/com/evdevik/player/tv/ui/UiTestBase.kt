/*
 * Drives MainActivity under Robolectric on a 1280×720 dp screen. A first rule runs
 * TestSupport.reset and, for a given user, TestSupport.signIn and seed; only then does the Compose
 * rule launch the activity. The helpers wait up to 20 s for text, clickable nodes or scrolled
 * lists before acting, as a remote would.
 */
package com.evdevik.player.tv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.evdevik.player.tv.AppContainer
import com.evdevik.player.tv.EvdevikApplication
import com.evdevik.player.tv.MainActivity
import com.evdevik.player.tv.TestSupport
import com.evdevik.stubs.server.EvdevikStubServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * MainActivity under Robolectric against the server stand-in, driven as a user would: [user] is
 * signed in before the start (null: the login screen), after [seed] has run on the server's state.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "+w1280dp-h720dp")
abstract class UiTestBase(private val user: String? = "admin") {
    /**
     * Order 0 makes this rule wrap the Compose rule, so reset, sign-in and seed all happen before
     * the activity launches.
     */
    @get:Rule(order = 0) val server = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                TestSupport.reset()
                user?.let { seed(TestSupport.signIn(it), description.methodName) }
                // Runs even when the test fails. start returns at once when the server is still
                // up, so tests that never called down are unaffected.
                try { base.evaluate() } finally { up() }
            }
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    val app: AppContainer get() = (RuntimeEnvironment.getApplication() as EvdevikApplication).container

    /** Runs after sign-in, before the activity starts, for the [test] method. */
    open fun seed(app: AppContainer, test: String) {}

    fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    fun count(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().size

    fun see(text: String, substring: Boolean = false) = rule.waitUntil(20_000) { count(text, substring) > 0 }

    /** Scrolls the page (its first scrollable list) until [text] is in view, once there is such a line. */
    fun scrollTo(text: String, substring: Boolean = false) = rule.waitUntil(20_000) { scrolled(hasText(text, substring)) }

    /**
     * runCatching turns a missing scrollable list, or a target it cannot reach, into false, so the
     * waitUntil callers keep polling instead of failing at once.
     */
    private fun scrolled(m: SemanticsMatcher) =
        runCatching { rule.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(m) }.isSuccess

    /** Clicks the first clickable node showing [text] once there is one, scrolled into view if need be. */
    fun click(text: String) {
        val m = hasText(text) and hasClickAction()
        // && binds tighter than ||, so a node already present wins; otherwise the first list is
        // scrolled towards one and the nodes are counted again.
        rule.waitUntil(20_000) { count(m) > 0 || scrolled(m) && count(m) > 0 }
        rule.onAllNodes(m)[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    /** Types [text] into the first empty field, then validates it from the keyboard. */
    fun type(text: String) {
        click("Appuyez sur OK pour saisir")
        // onNode needs exactly one match, so this fails when no field, or several editable fields,
        // exist at once.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForIdle()
    }

    /** Clicks the card drawn just above the caption [title] (posters and resume cards). */
    fun clickCard(title: String) {
        see(title)
        val cards = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        // Tries each caption showing the title in turn; firstNotNullOf throws when no caption has
        // a card above it.
        val card = rule.onAllNodesWithText(title).fetchSemanticsNodes().firstNotNullOf { caption ->
            val t = caption.boundsInRoot
            // A card matches when its horizontal span contains the caption's centre and its bottom
            // edge lies from 40 px above the caption's top to 1 px below it. For example, a
            // caption with top 300 accepts a card bottom in 260..301.
            cards.firstOrNull { val b = it.boundsInRoot; t.center.x in b.left..b.right && b.bottom in t.top - 40f..t.top + 1f }
        }
        rule.onNode(SemanticsMatcher("card") { it.id == card.id }).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }

    fun key(key: Key) {
        rule.onNode(isFocused()).performKeyInput { pressKey(key) }
        rule.waitForIdle()
    }

    fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Read from TestSupport.serverUrl so that up() restarts the server on the port the app was
     * given.
     */
    private val port get() = TestSupport.serverUrl.toHttpUrl().port
    /** Takes the server off the network; [up] brings it back on the same address with its state. */
    fun down() = EvdevikStubServer.stop()
    fun up() { EvdevikStubServer.start(port) }
}
