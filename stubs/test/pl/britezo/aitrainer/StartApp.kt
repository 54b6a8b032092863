// Host part of the start command (tools/start.sh), not a test of the app: Robolectric, the app's
// host here, starts MainActivity on a phone-sized screen with the stand-ins of stubs/ (the host
// application TestTrainerApplication installs the keystore stand-in) and a speech engine that has a
// local Polish voice, prints the texts on the screen and writes a screenshot of it to
// target/start-screen.png. The normal test run excludes it (pom.xml, surefire).
package pl.britezo.aitrainer

import android.graphics.Bitmap
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import java.util.Locale
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        ShadowTextToSpeech.addVoice(Voice("pl-local", Locale("pl", "PL"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
            node.children.forEach(::collect)
        }
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("=== ${compose.activity.title} ===")
        texts.forEach { println(it) }
        val shot = compose.onRoot().captureToImage().asAndroidBitmap()
        val out = File("target/start-screen.png").absoluteFile
        out.parentFile?.mkdirs()
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot ${shot.width}x${shot.height}: $out ===")
    }
}
