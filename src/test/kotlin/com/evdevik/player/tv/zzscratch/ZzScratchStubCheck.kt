package com.evdevik.player.tv.zzscratch

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.activity.compose.setContent
import androidx.tv.material3.Text
import com.evdevik.player.tv.MainActivity
import com.evdevik.player.tv.ui.components.DialogAction
import com.evdevik.player.tv.ui.components.EvdevikButton
import com.evdevik.player.tv.ui.components.EvdevikDialog
import com.evdevik.player.tv.ui.components.ListCard
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ZzScratchStubCheck {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun okAndClick() {
        var a = 0; var b = 0; var d = 0
        rule.runOnUiThread { rule.activity.setContent {
            val fr = remember { FocusRequester() }
            var dialog by remember { mutableStateOf(false) }
            Column {
                EvdevikButton("Alpha", { a++; dialog = true }, Modifier.focusRequester(fr))
                ListCard({ b++ }) { focused -> Text(if (focused) "card focused" else "card idle") }
            }
            if (dialog) EvdevikDialog("Sure?", null, listOf(DialogAction("Yes", destructive = true) { d++ }, DialogAction("No") {}), { dialog = false })
            androidx.compose.runtime.LaunchedEffect(Unit) { fr.requestFocus() }
        } }
        rule.waitForIdle()
        rule.onNodeWithText("Alpha").assertIsFocused()
        rule.onNodeWithText("Alpha").performKeyInput { pressKey(Key.DirectionDown) }
        rule.waitForIdle()
        rule.onNodeWithText("card focused").assertExists()
        rule.onNodeWithText("card focused").performKeyInput { pressKey(Key.DirectionCenter) }
        rule.waitForIdle()
        assertEquals(1, b)
        rule.onNodeWithText("card focused").performClick()
        assertEquals(2, b)
        rule.onNodeWithText("Alpha").performClick()
        rule.waitForIdle()
        assertEquals(1, a)
        rule.onNodeWithText("Yes").assertIsFocused()
        rule.onNodeWithText("Yes").performKeyInput { pressKey(Key.DirectionDown) }
        rule.onNodeWithText("Yes").performKeyInput { pressKey(Key.DirectionRight) }
        rule.waitForIdle()
        rule.onNodeWithText("No").assertIsFocused()
        rule.onNodeWithText("No").performKeyInput { pressKey(Key.DirectionUp) }
        rule.onNodeWithText("No").assertIsFocused()
        rule.onNodeWithText("No").performKeyInput { pressKey(Key.DirectionLeft) }
        rule.onNodeWithText("Yes").performKeyInput { pressKey(Key.Enter) }
        rule.waitForIdle()
        assertEquals(1, d)
    }
}
