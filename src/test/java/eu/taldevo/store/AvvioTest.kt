/*
 * Launches MainActivity after ProvaConSito's fresh start, with no session, and waits for the
 * Google sign-in text. It then prints the texts of the screen and writes a PNG of the root.
 */
package eu.taldevo.store

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The README's start: MainActivity with the site replacement; prints the texts of its screen and saves a PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AvvioTest : ProvaConSito() {
    @Test
    fun avvioSenzaSessioneMostraIlLogin() {
        avvia()
        aspetta("Accedi con Google")
        // Nodes whose right edge is at or left of 0 lie off screen, so they are dropped and only
        // visible texts are printed.
        val testi = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .filter { it.boundsInRoot.right > 0 }.flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("Schermata: " + testi.joinToString(" | "))
        // The path is relative to the working directory. If the target folder does not exist,
        // opening the stream throws.
        File("target/avvio.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
