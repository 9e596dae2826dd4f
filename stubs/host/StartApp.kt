// Stands in for the Android TV that opens the app: the host's part of the start, and no more. It starts the
// server replacement (stubs/server) on this machine, installs the host's stand-ins (the Android Keystore provider;
// the trust of the replacement's certificate comes from the trust store settings in pom.xml), launches
// MainActivity through Robolectric as a user opening the app, and shows what appears: the text on screen, and a
// PNG of it in target/start.png. The app's own classes do the rest.
// Run (after the README's build command): mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.evdevik.stubs.host

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import com.evdevik.player.tv.MainActivity
import com.evdevik.stubs.server.EvdevikStubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private var serverUrl = ""

    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStub.install()
            serverUrl = EvdevikStubServer.start()
        }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        app.waitUntil(15_000) { app.onAllNodesWithText("Connexion à Evdevik…").fetchSemanticsNodes().isEmpty() }
        app.waitForIdle()
        val shown = app.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        val png = File("target/start.png")
        png.outputStream().use { app.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Evdevik Player TV, à l'écran :")
        shown.forEach { println("  $it") }
        println("Adresse du serveur à saisir : $serverUrl")
        println("Capture de l'écran : ${png.absolutePath}")
    }
}
