/*
 * Robolectric tests that drive MainActivity through Compose. They click labelled nodes, check what
 * the shadow TextToSpeech spoke, and read TrainerViewModel state. Before each test a Polish voice
 * is added and the speech engine's init succeeds. After each test the audio source is cleared and
 * the camera provider is shut down. Pose frames built from a squat model are fed to observePose in
 * 33 ms steps, with the main looper advanced in step. A loopback socket serves MJPEG for the Wi-Fi
 * camera path, and a scripted AudioRecord source carries voice commands as encoded samples.
 */
package pl.britezo.aitrainer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.cos
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowTextToSpeech
import pl.britezo.aitrainer.testing.WifiNetworkStandIn
import pl.britezo.aitrainer.training.Poses
import pl.britezo.aitrainer.vision.PoseFrame
import pl.britezo.aitrainer.vision.PosePoint

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up on each use from the activity's provider, which returns the view model instance
     * the activity holds.
     */
    private val vm get() = ViewModelProvider(compose.activity)[TrainerViewModel::class.java]
    /**
     * Reads the most recently created TextToSpeech, so the tests treat that instance as the app's
     * voice.
     */
    private val spoken: List<String>
        get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    @Before
    fun polishVoiceReady() {
        // The host's speech engine: a local Polish voice, initialised.
        compose.waitForIdle()
        // The voice does not need the network, so it counts as local; startsOnTheMainScreen then
        // expects "Polski głos lokalny gotowy".
        ShadowTextToSpeech.addVoice(Voice("pl-local", Locale("pl", "PL"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        // Delivers SUCCESS to the init listener the app registered on its engine.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        compose.waitForIdle()
    }

    @After
    fun releaseCamera() {
        // Removes the microphone source set by voiceCommandsAreHandledByTheScreen, so it does not
        // carry into the next test.
        ShadowAudioRecord.clearSource()
        val done = ProcessCameraProvider.shutdown()
        // The looper and worker threads are pumped until the shutdown future is done, and the get
        // then waits at most 5 s more.
        idleUntil { done.isDone }
        done.get(5, TimeUnit.SECONDS)
    }

    // Lets the app's worker threads (camera, store, microphone) and the main looper run.
    private fun idleUntil(done: () -> Boolean) {
        // A 10 s deadline in nanoseconds. On timeout this returns quietly, and the caller's
        // assertion reports the failure.
        val deadline = System.nanoTime() + 10_000_000_000
        while (!done() && System.nanoTime() < deadline) {
            // Each pass moves the main looper's clock 50 ms but sleeps only 5 ms of real time, so
            // posted delays run faster than the wall clock while worker threads still get time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        compose.waitForIdle()
    }

    /**
     * Scrolls the node into view first unless scroll is false, which callers pass for Wstrzymaj
     * and Zatrzymaj.
     */
    private fun click(text: String, scroll: Boolean = true) {
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    /**
     * Fails when no node, or more than one node, has exactly this text.
     */
    private fun shown(text: String) = compose.onNodeWithText(text).assertExists()

    private fun openAndStartSession() {
        click("Otwórz sesję treningową")
        click("ROZPOCZNIJ SESJĘ")
    }

    /**
     * A side view (480x640) of one person squatting to depth 0..1: ankles fixed, shins, thighs and
     * torso of constant length; arms hang.
     */
    private fun pose(depth: Double): PoseFrame {
        fun rad(deg: Double) = Math.toRadians(deg)
        val ankle = 240.0 to 560.0
        // a is the shin's lean from vertical (2° to 40°), b the thigh's (0° to 90°) and c the
        // torso's (0° to 45°), all linear in depth.
        val a = rad(2 + 38 * depth); val b = rad(90 * depth); val c = rad(45 * depth)
        // At depth 1 the knee is (240 + 120·sin 40°, 560 − 120·cos 40°) ≈ (317, 468). Because b is
        // 90°, the hip lies 120 px behind it at the same height, (197, 468).
        val knee = ankle.first + 120 * sin(a) to ankle.second - 120 * cos(a)
        val hip = knee.first - 120 * sin(b) to knee.second - 120 * cos(b)
        val shoulder = hip.first + 160 * sin(c) to hip.second - 160 * cos(c)
        val arm = 70.0
        // All 33 slots end up filled below, so the !! in the map never meets a gap.
        val at = arrayOfNulls<Pair<Double, Double>>(33)
        // Slot 0 sits 15 px ahead of and 40 px above the shoulder, and slots 1 to 10 copy it.
        at[0] = shoulder.first + 15 to shoulder.second - 40
        for (i in 1..10) at[i] = at[0]
        at[11] = shoulder; at[13] = shoulder.first to shoulder.second + arm
        // Slots 15, 17, 19 and 21 all sit two arm lengths, 140 px, below the shoulder.
        for (i in listOf(15, 17, 19, 21)) at[i] = shoulder.first to shoulder.second + 2 * arm
        at[23] = hip; at[25] = knee; at[27] = ankle
        // Slot 29 sits 10 px behind the ankle, and slot 31 sits 30 px ahead of it and 5 px lower.
        at[29] = ankle.first - 10 to ankle.second; at[31] = ankle.first + 30 to ankle.second + 5
        // The far side is 3 px behind the near one.
        for (i in listOf(11, 13, 15, 17, 19, 21, 23, 25, 27, 29, 31)) at[i + 1] = at[i]!!.first + 3 to at[i]!!.second
        // Pixel coordinates are divided by 480 and 640 to give normalized values, each with
        // confidence 0.9.
        val points = at.map { PosePoint((it!!.first / 480).toFloat(), (it.second / 640).toFloat(), 0.9f) }
        // Under Robolectric elapsedRealtime moves with the looper clock, so the frames fed by
        // frames() are 33 ms apart.
        return PoseFrame(points, 480, 640, SystemClock.elapsedRealtime())
    }

    // Frames every 33 ms, as the camera views hand them to the view model; [at] gets the share of time gone.
    private fun frames(ms: Long, at: (Double) -> PoseFrame) {
        // For example, 3 000 ms gives 90 frames with shares from 1/90 to 1, and 700 ms gives 21.
        // The share never starts at 0.
        val steps = (ms / 33).toInt()
        for (i in 1..steps) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
            vm.observePose(at(i.toDouble() / steps))
        }
        compose.waitForIdle()
    }

    @Test
    fun startsOnTheMainScreen() {
        shown("AI Trener")
        shown("Polski głos lokalny gotowy")
        shown("Otwórz sesję treningową")
        assertEquals(SessionStatus.IDLE, vm.session.status)
        // Every screen outside a session opens from here; "Wróć" and the Back key return.
        listOf("Plan treningowy", "Historia treningów", "Dziennik zdarzeń", "Dane i kopia zapasowa", "Premium i pulsometr",
            "Prywatność i informacje prawne", "Rozmowa z trenerem").forEachIndexed { i, screen ->
            click(screen)
            // Even positions leave through the Wróć button and odd ones through the Back
            // dispatcher, so both paths are exercised.
            if (i % 2 == 0) click("Wróć") else {
                compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
                compose.waitForIdle()
            }
            shown("Otwórz sesję treningową")
        }
    }

    @Test
    fun voiceTestSpeaks() {
        click("Test głosu")
        assertTrue(spoken.last().startsWith("To test głosu trenera."))
    }

    @Test
    fun startWithCameraPermissionCalibrates_refusalIsSaid() {
        click("Otwórz sesję treningową")
        click("ROZPOCZNIJ SESJĘ")
        // Starting without the grant must ask for the camera alone.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.waitForIdle()
        assertEquals("Brak zgody na kamerę. Podgląd nie został uruchomiony.", spoken.last())
        shown("Brak zgody na kamerę. Aplikacja nie uruchomi podglądu.")
        assertEquals(SessionStatus.IDLE, vm.session.status)

        // Once the camera is granted, the second start goes straight to calibration.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        click("ROZPOCZNIJ SESJĘ")
        assertEquals(SessionStatus.CALIBRATING, vm.session.status)
        shown("KALIBRUJ PONOWNIE")
        assertTrue(spoken.any { it.startsWith("Kalibruję ćwiczenie") })
    }

    @Test
    fun poseFramesCalibrateAndCount() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openAndStartSession()
        shown("♥ —")
        // Three seconds of steady standing frames complete calibration.
        frames(3_000) { pose(0.0) }
        assertEquals(SessionStatus.ACTIVE, vm.session.status)
        shown("Geometria: gotowy do ćwiczenia • Kalibracja: 100%")
        shown("gotowy do ruchu")
        frames(700) { pose(0.0) }
        // Together with the lines around it this is one repetition: stand 0.7 s, descend over 2 s,
        // hold the bottom 0.3 s, rise over 2 s, stand 0.6 s. The app must count it and speak "1".
        frames(2_000) { pose(it) }
        frames(300) { pose(1.0) }
        frames(2_000) { pose(1 - it) }
        frames(600) { pose(0.0) }
        assertEquals(1, vm.repetitions.count)
        shown("POWT: 1 / 10")
        assertEquals("1", spoken.last())
    }

    @Test
    fun pauseResumeStopBackAndHome() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openAndStartSession()
        click("Wstrzymaj", scroll = false)
        assertEquals(SessionStatus.PAUSED, vm.session.status)
        assertEquals("Sesja wstrzymana. Kamera została wyłączona.", spoken.last())
        // Resuming goes back to calibration rather than straight to ACTIVE.
        click("WZNÓW TRENING")
        assertEquals(SessionStatus.CALIBRATING, vm.session.status)
        click("Zatrzymaj", scroll = false)
        assertEquals(SessionStatus.ABORTED, vm.session.status)
        assertEquals("Sesja zatrzymana. Kamera została wyłączona.", spoken.last())

        click("ROZPOCZNIJ SESJĘ")
        assertEquals(SessionStatus.CALIBRATING, vm.session.status)
        // Back during calibration aborts the session and leaves the session screen.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertEquals(SessionStatus.ABORTED, vm.session.status)
        shown("Otwórz sesję treningową")

        openAndStartSession()
        click("ZAMKNIJ SESJĘ I ODBLOKUJ TELEFON")
        assertEquals(SessionStatus.ABORTED, vm.session.status)
        shown("Otwórz sesję treningową")
    }

    @Test
    fun detectedExerciseIsConfirmedFromTheCockpitAndStartsWithItsTarget() {
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        openAndStartSession()
        // 0.7 s of plank poses make the cockpit offer the switch to the plank.
        frames(700) { Poses.plank(SystemClock.elapsedRealtime()) }
        click("ZMIEŃ NA DESKA — CZAS")
        assertEquals("plank", vm.selectedExercise.id)
        assertEquals("Przełączono na Deska — czas.", spoken.last())
        click("Zatrzymaj", scroll = false)
        click("ROZPOCZNIJ SESJĘ")
        assertEquals(SessionStatus.CALIBRATING, vm.session.status)
        // The plank brings its own target, 30, to the next start.
        shown("POWT: 0 / 30")
    }

    @Test
    fun wifiCameraStreamReachesTheSessionAndStopClosesIt() {
        // An MJPEG camera on this machine's loopback, where the Wi-Fi network's stand-in points the
        // typed address: the first connection gets JPEG parts until it is closed, the second a page.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        // Port 0 picks a free port. A 20 s accept timeout ends the thread if the app never
        // connects, and runCatching swallows that timeout.
        val server = ServerSocket(0, 2, InetAddress.getLoopbackAddress()).apply { soTimeout = 20_000 }
        val streamClosed = CountDownLatch(1)
        val camera = thread {
            runCatching {
                for (connection in 0..1) server.accept().use { socket ->
                    val request = socket.getInputStream().bufferedReader()
                    // Skips the request headers up to the blank line.
                    while (request.readLine().orEmpty().isNotEmpty()) Unit
                    val output = socket.getOutputStream()
                    // The second connection returns a six-byte HTML page, which the app must not
                    // accept as a camera.
                    if (connection == 1) output.write("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nContent-Length: 6\r\n\r\n<html>".toByteArray())
                    else try {
                        output.write("HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n".toByteArray())
                        // 250 parts 40 ms apart last about 10 s. A write after the app closes the
                        // socket throws, and that IOException counts the latch down.
                        repeat(250) {
                            output.write("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${jpeg.size}\r\n\r\n".toByteArray() + jpeg + "\r\n".toByteArray())
                            output.flush()
                            Thread.sleep(40)
                        }
                    } catch (closed: IOException) {
                        streamClosed.countDown()
                    }
                }
            }
            server.close()
        }
        // Set before the session starts and cleared in finally, so no other test sees it.
        System.setProperty(WifiNetworkStandIn.CAMERA, "127.0.0.1:${server.localPort}")
        try {
            click("Otwórz sesję treningową")
            click("Wi-Fi / MJPEG")
            compose.onNode(hasSetTextAction() and hasText("Adres Wi-Fi")).performScrollTo().performTextReplacement("http://192.168.1.20:8080/video")
            click("ROZPOCZNIJ SESJĘ")
            assertEquals(SessionStatus.CALIBRATING, vm.session.status)
            val inference = Regex("Inferencja: \\d+ ms.*")
            // Waits until the screen shows an "Inferencja: N ms" line for the stream.
            idleUntil { compose.onAllNodes(hasText("Inferencja: ", substring = true)).fetchSemanticsNodes().any { node -> inference.matches(node.config[SemanticsProperties.Text].joinToString()) } }
            shown("Oczekiwanie na sylwetkę z kamery Wi-Fi")
            click("Zatrzymaj", scroll = false)
            // Stopping the session must close the stream's socket, as the latch shows.
            idleUntil { streamClosed.count == 0L }
            assertEquals(0L, streamClosed.count)
            click("ROZPOCZNIJ SESJĘ")
            // The next start is served the HTML page, so the error text must appear.
            idleUntil { compose.onAllNodes(hasText("Nie można odczytać kamery Wi-Fi.", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Nie można odczytać kamery Wi-Fi.", substring = true).assertExists()
        } finally {
            System.clearProperty(WifiNetworkStandIn.CAMERA)
            server.close()
            // The join is bounded, so a stuck camera thread cannot hang the run.
            camera.join(5_000)
        }
    }

    @Test
    fun voiceCommandsAreHandledByTheScreen() {
        // The host's microphone: each sample from 1000 up carries one character for the speech
        // decoder's stand-in; silence in between, in real time.
        val said = ConcurrentLinkedQueue<Short>()
        // Each read sleeps 20 ms and fills the buffer from the queue, using zeros once it is
        // empty, so commands arrive in real time with silence around them.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(20)
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = said.poll() ?: 0
                return sizeInShorts
            }
        })
        fun say(text: String, expected: () -> Boolean) {
            // Each character becomes the sample 1000 plus its code; for example, 's' (115) becomes
            // 1115.
            text.forEach { said.add((1000 + it.code).toShort()) }
            idleUntil(expected)
            assertTrue(text, expected())
        }
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        click("Włącz polecenia głosowe")
        // Advances the Compose clock by 1 s before waiting for the spoken confirmation.
        compose.mainClock.advanceTimeBy(1_000)
        idleUntil { spoken.lastOrNull() == "Słucham poleceń lokalnie." }

        say("odczytaj plan") { spoken.last() == "Nie masz jeszcze zapisanego planu." }
        // Said without the Polish diacritic, and still expected to be understood.
        say("odczytaj historie") { spoken.last().startsWith("Zapisano 0 sesji, 0 ukończonych.") }
        say("start") { vm.session.status == SessionStatus.CALIBRATING }
        shown("KALIBRUJ PONOWNIE")
        say("ile powtorzen") { spoken.last().startsWith("W serii 1 zapisano 0. Łącznie 0 z 10") }
        // A pain phrase must pause the session and speak the line about stopping exercise when in
        // pain.
        say("boli mnie") { vm.session.status == SessionStatus.PAUSED && spoken.any { it.startsWith("Przerwij ćwiczenia przy bólu") } }
    }
}
