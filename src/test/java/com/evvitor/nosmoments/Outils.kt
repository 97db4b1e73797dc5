package com.evvitor.nosmoments

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.evvitor.nosmoments.data.Prefs
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import stubs.RegleServeur
import stubs.ServeurApi

val contexte: Context get() = ApplicationProvider.getApplicationContext()

val alarmes: ShadowAlarmManager get() = shadowOf(contexte.getSystemService(AlarmManager::class.java))

/** Les alarmes de rappel posées pour ce moment. */
fun alarmesDe(uuid: String) = alarmes.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.getStringExtra("uuid") == uuid }

val notifications: List<Notification> get() = shadowOf(contexte.getSystemService(NotificationManager::class.java)).allNotifications

/** Un appel HTTP au serveur de remplacement, comme le ferait l'autre parent. */
fun ServeurApi.appeler(methode: String, chemin: String, corps: JSONObject? = null, jeton: String? = null): JSONObject {
    val c = URL("$adresse/api/$chemin").openConnection() as HttpURLConnection
    c.requestMethod = methode
    jeton?.let { c.setRequestProperty("Authorization", "Bearer $it") }
    if (corps != null) { c.doOutput = true; c.outputStream.use { it.write(corps.toString().toByteArray()) } }
    val flux = if (c.responseCode < 300) c.inputStream else c.errorStream
    return JSONObject(flux.bufferedReader().readText())
}

fun ServeurApi.inscrire(prenom: String = "Claire", email: String = "claire@exemple.fr", famille: String = "Martin") =
    appeler("POST", "register", JSONObject().put("first_name", prenom).put("last_name", famille).put("email", email)
        .put("password", "motdepasse").put("family_name", famille))

/** Un moment poussé au serveur par l'autre parent. */
fun moment(titre: String, debut: LocalDateTime, statut: String = "planned", minutes: Int = 30, reel: Int? = null) = JSONObject()
    .put("uuid", UUID.randomUUID().toString()).put("title", titre).put("status", statut)
    .put("start_datetime", debut.atZone(ZoneId.systemDefault()).toInstant().toString())
    .put("planned_duration", minutes).put("actual_duration", reel ?: JSONObject.NULL)

fun ServeurApi.pousser(jeton: String, table: String, vararg lignes: JSONObject) =
    appeler("POST", "sync", JSONObject().put(table, JSONArray(lignes.toList())), jeton)

/** Lignes que le serveur tient pour la première famille. */
fun ServeurApi.lignes(table: String) = familles.first().lignes.getValue(table).values.map { it.first }

/**
 * Base des tests d'écran : le serveur de remplacement démarre, l'application y est pointée,
 * puis MainActivity est lancée. Avec [connecte], une famille existe et sa session est gardée.
 */
@RunWith(RobolectricTestRunner::class)
abstract class TestEcran(private val connecte: Boolean = true) {
    protected val regleServeur = RegleServeur(avant = { preparer(it) })
    protected val compose = createAndroidComposeRule<MainActivity>()
    protected val serveur get() = regleServeur.serveur
    protected var jeton = ""

    @get:Rule
    val regles: RuleChain = RuleChain.outerRule(regleServeur).around(compose)

    private fun preparer(s: ServeurApi) {
        // La fabrique des ViewModel garde l'Application du premier test : chaque test a la sienne.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        if (connecte) {
            val r = s.inscrire()
            jeton = r.getString("token")
            Prefs(contexte).apply {
                jeton = r.getString("token")
                prenom = "Claire"
                familleNom = "Martin"
                familleCode = r.getJSONObject("family").getString("invite_code")
            }
        }
        avantLancement()
    }

    /** Ce que le serveur tient déjà quand l'application démarre. */
    open fun avantLancement() {}

    val etat: AppEtat get() = ViewModelProvider(compose.activity)[AppEtat::class.java]

    /** Passe l'image d'ouverture et attend la fin de la première synchro. */
    fun ouvrir() {
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeBy(500); !etat.presentation }
        attendreSynchro()
    }

    /** Attend la fin des synchros en cours, celle qu'une écriture a relancée comprise. */
    fun attendreSynchro() {
        compose.waitUntil(10_000) { ShadowLooper.idleMainLooper(); !etat.synchroEnCours }
        compose.waitForIdle()
    }

    fun voir(texte: String, exact: Boolean = true) {
        try { compose.waitUntil(10_000) {
            ShadowLooper.idleMainLooper()
            compose.onAllNodes(hasText(texte, substring = !exact)).fetchSemanticsNodes().isNotEmpty()
        } } catch (e: Throwable) { println(compose.onRoot().printToString(99)); throw e }
    }

    fun absent(texte: String) = compose.onAllNodes(hasText(texte)).fetchSemanticsNodes().isEmpty()

    fun noeud(texte: String, rang: Int = 0): SemanticsNodeInteraction {
        val n = compose.onAllNodesWithText(texte)[rang]
        // La barre d'onglets et le moment en cours ne défilent pas.
        runCatching { n.performScrollTo() }.onFailure { if (it.message?.contains("no parent layout") != true) { println(compose.onRoot().printToString(99)); throw it } }
        return n
    }

    fun cliquer(texte: String, rang: Int = 0) {
        voir(texte)
        // Par l'action du nœud : un toucher au bas de l'écran tomberait sur la barre d'onglets.
        noeud(texte, rang).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    fun saisir(champ: String, texte: String) {
        noeud(champ).performTextInput(texte)
    }
}
