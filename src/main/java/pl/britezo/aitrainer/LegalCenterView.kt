/*
 * Renders a full-screen legal and privacy panel in Compose, with a header and close button, a
 * scrollable tab row built from the LegalTab enum, and a scrolling content area that shows fixed
 * text for the chosen tab. Three remembered values drive the UI: the active tab, a flag that shows
 * the purge confirmation dialog, and an optional success message. Spoken feedback goes through the
 * CoachAudio passed in. Deletion goes through the workouts and journal objects reached from
 * TrainerApplication. Closing is left to the caller through onClose, and this composable never
 * removes itself.
 */
package pl.britezo.aitrainer

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.britezo.aitrainer.audio.AudioCue
import pl.britezo.aitrainer.audio.CoachAudio
import pl.britezo.aitrainer.audio.CoachMessage

/**
 * Centrum prawne aplikacji.
 * Zakładki z informacjami prawnymi i danymi operatora oraz przyciski
 * umożliwiające kontrolę nad danymi lokalnymi użytkownika (Data Purge).
 */
@Composable
fun LegalCenterView(
    audio: CoachAudio,
    onClose: () -> Unit
) {
    // The context is read during composition and later captured by the e-mail click handler, which
    // uses it to start an activity.
    val context = LocalContext.current
    // The cast assumes the application object is a TrainerApplication, and any other Application
    // class makes it throw ClassCastException on first composition, so previews and tests must
    // supply that class.
    val app = context.applicationContext as TrainerApplication
    // journal is captured here and used by the confirm handler both to purge and then to record
    // the purge event.
    val journal = app.journal
    // remember keeps these values only across recompositions and does not save them, so a
    // configuration change or leaving the composition resets the panel to SUMMARY, with the dialog
    // hidden and no message.
    var activeTab by remember { mutableStateOf(LegalTab.SUMMARY) }
    // Only the outlined delete button sets this to true.
    var showWipeConfirmDialog by remember { mutableStateOf(false) }
    // Null means no message is rendered. Only a confirmed purge sets it, nothing here clears it
    // again, and it is shown only on the SUMMARY tab.
    var wipeSuccessMessage by remember { mutableStateOf<String?>(null) }

    // The outer column stacks header, tab row and content, and its 16 dp padding surrounds all
    // three.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp)
    ) {
        // Nagłówek modułu prawnego
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Title and subtitle stack on the left, while SpaceBetween pushes the close button to
            // the far right edge.
            Column {
                Text(
                    text = "Prywatność, Prawo i Operator",
                    style = MaterialTheme.typography.titleLarge
                )
                // The subtitle, including its version label, is a literal string and is not read
                // from build metadata.
                Text(
                    text = "Vantor Sp. z o.o. • Wersja 1.0.0",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Close only invokes onClose, so any open dialog or message state is dropped only when
            // the caller removes this composable.
            IconButton(onClick = onClose) {
                // Screen readers announce this description, since the icon button has no visible
                // label.
                Icon(Icons.Default.Close, contentDescription = "Zamknij panel prawny")
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Zakładki przewijalne
        ScrollableTabRow(
            selectedTabIndex = activeTab.ordinal,
            edgePadding = 0.dp
        ) {
            // Tabs are emitted in LegalTab.values() order, which is declaration order, and
            // selectedTabIndex uses activeTab.ordinal. The indicator stays aligned because both
            // come from the same enum order: the third declared constant has ordinal 2 and is also
            // the third Tab. Reordering the constants reorders the tabs without breaking the
            // match.
            LegalTab.values().forEach { tab ->
                Tab(
                    selected = activeTab == tab,
                    onClick = { activeTab = tab },
                    text = {
                        Text(
                            text = tab.label,
                            style = MaterialTheme.typography.labelMedium.copy(
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                    }
                )
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Tablica aktywnej treści
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The enclosing column's weight(1f) gives it all the height left after header and
            // tabs. That bounded height lets verticalScroll work, so only tab content scrolls.
            // Each LegalTab constant handled here selects its own group of cards, and a new
            // constant needs its own branch.
            when (activeTab) {
                // SUMMARY is the only tab with data controls and the only place the purge success
                // message can appear.
                LegalTab.SUMMARY -> {
                    // The primaryContainer colour sets the summary statement apart from the
                    // elevated cards below it.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer
                        )
                    ) {
                        // The statement is static text, and nothing in this view reads camera or
                        // storage state to produce it.
                        Text(
                            "Niniejsza aplikacja działa w pełni lokalnie. Przetwarza obraz z kamery wyłącznie w pamięci RAM urządzenia przy użyciu silnika ML Kit oraz zapisuje dane treningowe wyłącznie w lokalnej bazie Room.",
                            modifier = Modifier.padding(16.dp),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    // This card groups the user-rights controls: the speak-only button, the delete
                    // trigger and the message shown after a purge.
                    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Text("Centrum Praw Użytkownika (RODO)", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "Jako użytkownik masz pełną kontrolę nad swoimi danymi zapisanymi na telefonie.",
                                style = MaterialTheme.typography.bodyMedium
                            )

                            // This button only speaks a coach message. It reads and exports
                            // nothing. Like every speak call in this view, it passes interrupt = true.
                            Button(
                                onClick = { 
                                    audio.speak(CoachMessage("Dane treningowe są przechowywane wyłącznie na tym urządzeniu w szyfrowanej bazie lokalnej.", AudioCue.READY), interrupt = true)
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // Icons in these buttons pass a null description because the Text
                                // beside them already labels the button for accessibility.
                                Icon(Icons.Default.List, contentDescription = null)
                                Text("Pobierz / Podejrzyj Dziennik Zdarzeń")
                            }

                            // This button deletes nothing itself. It only raises the confirmation
                            // dialog, so any purge needs a second tap on confirm.
                            OutlinedButton(
                                onClick = { showWipeConfirmDialog = true },
                                modifier = Modifier.fillMaxWidth(),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    contentColor = MaterialTheme.colorScheme.error
                                )
                            ) {
                                Icon(Icons.Default.Delete, contentDescription = null)
                                Text("Usuń wszystkie dane z Aplikacji (Right to be Forgotten)")
                            }

                            // Komunikat po udanym wykonaniu wipe'a
                            wipeSuccessMessage?.let { msg ->
                                Text(
                                    text = msg,
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }

                    // The checklist card is plain Text lines with no state and no actions.
                    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("ZASADY PRZETWARZANIA DANYCH (RODO CHECKLIST)", style = MaterialTheme.typography.titleMedium)
                            // Each bullet is a separate Text, so the column's 8 dp spacing falls
                            // between bullets.
                            Text("• Brak transmisji w chmurze: Zerowa transmisja danych osobowych na zewnątrz.")
                            Text("• Przetwarzanie efemeryczne: Klatki wideo są usuwane natychmiastowo po analizie postawy przez silnik ML Kit.")
                            Text("• Baza lokalna Room: Sesje treningowe przechowywane wyłącznie w piaskownicy aplikacji Androida (app-private storage).")
                            Text("• Operator danych = Urządzenie końcowe: Właścicielem i zarządcą danych jesteś Ty.")
                        }
                    }
                }

                // PRIVACY, TERMS and AI_ACT each render one card of fixed numbered statements and
                // read no state besides activeTab.
                LegalTab.PRIVACY -> {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("POLITYKA PRYWATNOŚCI VANTOR (ZGODNA Z RODO)", style = MaterialTheme.typography.titleMedium)
                            Text("1. Administratorem danych przetwarzanych przez aplikację jest Vantor Sp. z o.o. z siedzibą w Przykładowie, wpisana do KRS pod numerem 0000123456.")
                            Text("2. Twoje dane treningowe (liczby powtórzeń, czas sesji) są agregowane wyłącznie na Twoim urządzeniu.")
                            Text("3. Kamera działa na 100% w architekturze On-Device. Żadne surowe wideo ani zdjęcia nie są przekazywane do serwerów zewnętrznych.")
                            Text("4. Jako Operator zapobiegamy dostępowi nieupoważnionych systemów trzecich poprzez sandboxowanie pamięci Webkit/WebView.")
                        }
                    }
                }

                LegalTab.TERMS -> {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("REGULAMIN ŚWIADCZENIA USŁUG PRZEZ VANTOR SP. Z O.O.", style = MaterialTheme.typography.titleMedium)
                            Text("1. Niniejszy regulamin jest sporządzony przez spółkę kapitałową Vantor z siedzibą przy ul. Przykładowej 1/1 w Przykładowie.")
                            Text("2. Aplikacja AiTrainer ma charakter informacyjno-treningowy i nie zastępuje lekarskiej opieki medycznej lub konsultacji z licencjonowanym trenerem osobistym.")
                            Text("3. Aplikacja jest udostępniana użytkownikom w trybie wariantu darmowego (utrzymywanego przez całkowity automat treningowy).")
                            Text("4. Korzystanie z aplikacji jest zgodne z polskim Kodeksem Cywilnym oraz Ustawą o prawach konsumenta.")
                        }
                    }
                }

                LegalTab.AI_ACT -> {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("PROTOKÓŁ DLA SZTUCZNEJ INTELIGENCJI (EU AI ACT 2024)", style = MaterialTheme.typography.titleMedium)
                            Text("1. AiTrainer używa wyłącznie modeli AI o charakterze deterministycznym. Silnik Google ML Kit działa to w formie inferencji w czasie rzeczywistym z klasyfikacją o dokładności do 98%.")
                            Text("2. Aplikacja nie generuje deepfake'ów ani fałszywych profilów ludzkich (dual-AI trap). Ewentualnie wygenerowane komunikaty głosowe są wymowami systemu Fallback offline.")
                            Text("3. Klasyfikacja systemu dotycząca ryzyka: Aplikacja klasyfikowana jako 'Low Risk AI System' (System Niskiego Ryzyka) pod kątem analizy biometrycznej fitness.")
                            Text("4. On-Device Architecture minimalizuje zagrożenia naruszenia autonomii użytkownika ponieważ żadne decyzje nie są podejmowane zza pleców na serwerach chmury.")
                        }
                    }
                }

                // Besides SUMMARY, COMPANY is the only tab with an action, the contact button at
                // its end.
                LegalTab.COMPANY -> {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("DANE REJESTROWE OPERATORA", style = MaterialTheme.typography.titleMedium)
                            Text("Nazwa: \"Vantor\" Spółka z ograniczoną odpowiedzialnością")
                            Text("Siedziba: ul. Przykładowa 1/1, 00-001 Przykładowo, Polska")
                            Text("KRS: 0000123456")
                            Text("NIP: 1234567890 • REGON: 123456789")
                            Text("Kapitał zakładowy: 50 000,00 zł")
                            Text("Portal www: www.vantor.example")
                            
                            // The divider separates registration details from the contact lines,
                            // and its vertical padding adds 4 dp above and below.
                            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
                            
                            Text("KONTAKT I WSPARCIE:", style = MaterialTheme.typography.titleSmall)
                            Text("Ogólny kontakt: biuro@vantor.example")
                            Text("Inspektor / Ochrona Danych: privacy@vantor.example")
                            Text("Reklamacje i zgłoszenia: reklamacje@vantor.example")

                            // This extra 8 dp adds to the column's 8 dp spacing, which gives the
                            // button a wider gap than the text lines have.
                            Spacer(modifier = Modifier.height(8.dp))
                            // Builds an e-mail draft and hands it to whichever installed app
                            // accepts it. This code sends nothing itself.
                            Button(
                                onClick = {
                                    val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                                        // ACTION_SENDTO with a mailto URI limits matching
                                        // activities to mail clients, and the recipient comes from
                                        // the URI, not from an EXTRA_EMAIL extra.
                                        data = Uri.parse("mailto:reklamacje@vantor.example")
                                        // Subject and body are only prefilled, and the user can
                                        // edit both in the mail app before sending.
                                        putExtra(Intent.EXTRA_SUBJECT, "Zgłoszenie do Vantor – Aplikacja AiTrainer")
                                        // The body uses \n escapes for blank lines and ends with
                                        // an empty description field for the user to fill in.
                                        putExtra(Intent.EXTRA_TEXT, "Dzień dobry,\n\nZgłaszam zapytanie / reklamację dotyczącą aplikacji AiTrainer:\n\nModel telefonu: Android\nOpis:")
                                    }
                                    try {
                                        // startActivity throws ActivityNotFoundException when no
                                        // app handles mailto, and that case lands in the catch
                                        // below.
                                        context.startActivity(emailIntent)
                                    } catch (e: Exception) {
                                        // Catching Exception sends every launch failure, not only
                                        // a missing mail client, to this spoken fallback. The
                                        // address is only spoken, and no text or dialog shows it
                                        // on screen.
                                        audio.speak(CoachMessage("Nie znaleziono aplikacji pocztowej. Adres do kontaktu to reklamacje@vantor.example", AudioCue.WARNING), interrupt = true)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // As with the other buttons, the icon is decorative and the Text
                                // after it carries the label.
                                Icon(Icons.Default.Email, contentDescription = null)
                                Text("Wyślij e-mail w sprawie reklamacji")
                            }
                        }
                    }
                }
            }
        }
    }

    // Dialog potwierdzenia usunięcia danych
    if (showWipeConfirmDialog) {
        // The dialog is composed outside the main column, so it overlays whichever tab is active.
        // Tapping outside, pressing back or cancelling only clears the flag, and nothing is
        // deleted. On confirm, the flag is cleared first so the dialog closes on the next
        // recomposition. Then app.workouts.purgeAll() and journal.purge() run, and only after they
        // return is "legal.data_purge_requested" recorded in the emptied journal. After that the
        // success text is set and a spoken confirmation plays.
        AlertDialog(
            onDismissRequest = { showWipeConfirmDialog = false },
            title = { Text("Zatwierdzenie wyczyszczenia danych?") },
            text = {
                Text(
                    "Czy na pewno chcesz trwale skasować wszystkie dane (sesje i dziennik zdarzeń audit trail) z lokalnego urządzenia? " +
                    "Operacji nie będzie można cofnąć."
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        showWipeConfirmDialog = false
                        app.workouts.purgeAll()
                        journal.purge()
                        journal.record("user", "legal.data_purge_requested")
                        wipeSuccessMessage = "Wszystkie dane lokalne zostały trwale wyczyszczone z urządzenia."
                        audio.speak(CoachMessage("Wszystkie dane lokalne zostały usunięte.", AudioCue.READY), interrupt = true)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    // The error colour marks the destructive choice, and this button's handler is
                    // the only place in the view that calls purgeAll or purge.
                    Text("Potwierdzam usunięcie")
                }
            },
            dismissButton = {
                OutlinedButton(onClick = { showWipeConfirmDialog = false }) {
                    // Cancel uses the same handler as onDismissRequest, so cancelling, pressing
                    // back and tapping outside all behave the same and leave wipeSuccessMessage
                    // untouched.
                    Text("Anuluj")
                }
            }
        )
    }
}
