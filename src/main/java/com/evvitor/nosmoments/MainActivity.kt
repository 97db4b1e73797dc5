/*
 * Hosts the whole app in one activity, which enables edge-to-edge drawing, creates the reminder
 * notification channel, requests the notification permission if needed, and then composes
 * `Application` around the shared `AppEtat` view model. `Application` picks what to draw in
 * priority order: the presentation screen, then the full-screen dark layout for a running moment,
 * and otherwise a scrolling column with the update banner, a transient message and the screen
 * chosen by `etat.ecran`, plus a bottom tab bar. Screens and the tab bar navigate by calling
 * `etat.aller`, and each return to the foreground re-synchronises the state and checks for
 * updates.
 */
package com.evvitor.nosmoments

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.evvitor.nosmoments.notif.Rappels
import com.evvitor.nosmoments.ui.EcranAccueil
import com.evvitor.nosmoments.ui.EcranActivites
import com.evvitor.nosmoments.ui.EcranAuth
import com.evvitor.nosmoments.ui.EcranDefis
import com.evvitor.nosmoments.ui.EcranDetailActivite
import com.evvitor.nosmoments.ui.EcranEnCours
import com.evvitor.nosmoments.ui.EcranFamille
import com.evvitor.nosmoments.ui.EcranHistorique
import com.evvitor.nosmoments.ui.EcranMoment
import com.evvitor.nosmoments.ui.EcranParametres
import com.evvitor.nosmoments.ui.EcranPresentation
import com.evvitor.nosmoments.ui.EcranSemaine
import com.evvitor.nosmoments.ui.EcranTermine
import com.evvitor.nosmoments.ui.Teintes
import kotlinx.coroutines.delay

// Activité unique de l'application : affiche `Application(etat)`.
class MainActivity : ComponentActivity() {

    // État de l'application, partagé avec `Application`.
    private val etat: AppEtat by viewModels()

    // Lanceur pour la permission POST_NOTIFICATIONS — le résultat est ignoré.
    private val demanderNotifications: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the system bars from here on, which is why `Application` adds
        // `statusBarsPadding` and `navigationBarsPadding` itself.
        enableEdgeToEdge()
        // Crée le canal de notifications des rappels.
        Rappels.creerCanal(this)
        // The launcher it uses is registered in a property initializer, which the Activity Result
        // API requires before the activity reaches STARTED, so launching it from onCreate is
        // allowed.
        demanderPermissionNotifications()
        setContent {
            Application(etat)
        }
    }

    // Sur API ≥ 33, demande la permission de notifications si elle n'est pas encore accordée ; en dessous, rien.
    private fun demanderPermissionNotifications() {
        // POST_NOTIFICATIONS is only a runtime permission from API 33, and older versions grant
        // notifications at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val accordee = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        // The result callback is empty, so a refusal is not stored and the check runs again on
        // every onCreate.
        if (!accordee) demanderNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}

@Composable
fun Application(etat: AppEtat) {
    // Au retour au premier plan : re-synchronise et vérifie les mises à jour
    val cycle = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on the lifecycle, so a new lifecycle owner removes the old observer and
    // attaches a new one. A newly added observer is also sent the events up to the current state,
    // so ON_RESUME fires on first display and sync runs at launch too.
    DisposableEffect(cycle) {
        val observeur = LifecycleEventObserver { _, evt ->
            if (evt == Lifecycle.Event.ON_RESUME) { etat.synchroniser(); etat.verifierMiseAJour() }
        }
        cycle.addObserver(observeur)
        onDispose { cycle.removeObserver(observeur) }
    }

    // The lifecycle effect is declared above this early return, so resync on resume keeps working
    // during the presentation.
    if (etat.presentation) {
        EcranPresentation(etat.dureePresentation) { etat.terminerPresentation() }
        return
    }

    val e = etat.ecran

    // This branch returns before the padded column, so a running moment shows no update banner, no
    // message and no tab bar.
    if (e is Ecran.EnCours) {
        // Activité en cours : fond sombre, icônes claires dans les barres système.
        val vue = LocalView.current
        // With a Unit key the effect runs once when this branch is entered, and moving from one
        // EnCours uuid to another keeps it. Leaving the branch disposes it and sets both bars back
        // to light appearance, whatever they were before.
        DisposableEffect(Unit) {
            val window = (vue.context as Activity).window
            val controleur = WindowCompat.getInsetsController(window, vue)
            controleur.isAppearanceLightStatusBars = false
            controleur.isAppearanceLightNavigationBars = false
            onDispose { controleur.isAppearanceLightStatusBars = true; controleur.isAppearanceLightNavigationBars = true }
        }
        Box(Modifier.fillMaxSize().background(Teintes.nuitProfonde)) { EcranEnCours(etat, e.uuid) }
        return
    }

    // The 90 dp of bottom padding lets the last content scroll clear of the tab bar, which
    // overlays the column inside this same Box.
    Box(Modifier.fillMaxSize().background(Teintes.fond)) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp).padding(bottom = 90.dp),
        ) {
            BandeauMiseAJour(etat)
            // Tapping the message clears it. LaunchedEffect restarts when the text changes and
            // only clears it if it is still the same text after 4000 ms. For example, if A is set
            // at 0 s and B at 3 s, A's timer is cancelled and B stays until 7 s. Setting the
            // identical text again keeps the key, so the timer is not restarted.
            etat.message?.let { msg ->
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Teintes.vert)
                        .clickable { etat.message = null }.padding(14.dp),
                ) { Text(msg, color = Color.White, fontSize = 13.sp) }
                Spacer(Modifier.padding(6.dp))
                LaunchedEffect(msg) { delay(4000); if (etat.message == msg) etat.message = null }
            }
            // The `when` is exhaustive over the sealed `Ecran`, so a new subtype will not compile
            // until a branch is added here.
            when (e) {
                is Ecran.Auth -> EcranAuth(etat)
                is Ecran.Accueil -> EcranAccueil(etat)
                is Ecran.Semaine -> EcranSemaine(etat)
                is Ecran.Activites -> EcranActivites(etat)
                is Ecran.Historique -> EcranHistorique(etat)
                is Ecran.Famille -> EcranFamille(etat)
                is Ecran.Parametres -> EcranParametres(etat)
                is Ecran.Defis -> EcranDefis(etat)
                is Ecran.FormMoment -> EcranMoment(etat, e)
                is Ecran.Termine -> EcranTermine(etat, e.uuid)
                is Ecran.DetailActivite -> EcranDetailActivite(etat, e.id)
                is Ecran.EnCours -> {} // rendu plein écran ci-dessus (jamais atteint ici)
            }
        }
        // The bar is emitted after the column, so it is drawn on top of it, and it is hidden on
        // the Auth screen.
        if (e !is Ecran.Auth) BarreOnglets(etat, Modifier.align(Alignment.BottomCenter))
    }
}

@Composable
private fun BarreOnglets(etat: AppEtat, modifier: Modifier = Modifier) {
    val items = listOf(
        Triple("🏠", "Accueil", Ecran.Accueil),
        Triple("🗓️", "Semaine", Ecran.Semaine),
        Triple("🎨", "Activités", Ecran.Activites),
        Triple("❤️", "Souvenirs", Ecran.Historique),
        Triple("👨‍👩‍👧", "Famille", Ecran.Famille),
    )
    Row(
        modifier.fillMaxWidth().background(Teintes.fond).navigationBarsPadding()
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        items.forEach { (icone, label, destination) ->
            val actif = etat.ecran::class == destination::class
            Column(
                Modifier.weight(1f).clip(RoundedCornerShape(16.dp))
                    .background(if (actif) Teintes.ambrePale else Color.Transparent)
                    .clickable { etat.aller(destination) }.padding(vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(icone, fontSize = 18.sp)
                Text(
                    label, color = if (actif) Teintes.ambreEncre else Teintes.encrePale,
                    fontSize = 10.sp, fontWeight = if (actif) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun BandeauMiseAJour(etat: AppEtat) {
    // Nothing is drawn, including the trailing spacer, while no update is known.
    val maj = etat.miseAJour ?: return
    val pct = etat.telechargementMaj
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Teintes.ambrePale).padding(16.dp)) {
        Column {
            Text("Nouvelle version disponible", color = Teintes.ambreEncre, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Version ${maj.nom} — la vôtre est la ${BuildConfig.VERSION_NAME}.", color = Teintes.ambreEncre, fontSize = 12.sp)
            Spacer(Modifier.padding(4.dp))
            // `telechargementMaj` works as a code. −1 means the download has started without a
            // known percent, 0 and above is the percent, and −2 or below shows the buttons. For
            // example, 45 shows "45 %" and a bar filling 0.45 of the width.
            if (pct > -2) {
                Text(if (pct >= 0) "Téléchargement : $pct %" else "Téléchargement en cours…", color = Teintes.ambreEncre, fontSize = 13.sp)
                if (pct >= 0) Box(Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(6.dp)).background(Color(0x33000000))) {
                    // The 2 sp blank text plus 4 dp vertical padding gives the inner bar its
                    // height.
                    Box(Modifier.fillMaxWidth(pct / 100f).padding(vertical = 4.dp).clip(RoundedCornerShape(6.dp)).background(Teintes.ambreEncre)) { Text(" ", fontSize = 2.sp) }
                }
            } else Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The update button takes all remaining width through `weight`, and "Plus tard"
                // keeps its content width.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(Teintes.nuit)
                        .clickable { etat.installerMiseAJour() }.padding(vertical = 10.dp), contentAlignment = Alignment.Center,
                ) { Text("Mettre à jour", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
                Box(
                    Modifier.clip(RoundedCornerShape(14.dp)).clickable { etat.ignorerMiseAJour() }
                        .padding(horizontal = 14.dp, vertical = 10.dp), contentAlignment = Alignment.Center,
                ) { Text("Plus tard", color = Teintes.ambreEncre, fontSize = 13.sp) }
            }
        }
    }
    Spacer(Modifier.padding(6.dp))
}
