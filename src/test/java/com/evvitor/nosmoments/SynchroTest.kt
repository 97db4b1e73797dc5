/*
 * Exercises Synchro and Api directly against ServeurApi. Before each test, the rule starts the
 * server with one registered user whose token is stored in the preferences. The tests cover dirty
 * rows pushed and then cleaned, deletions in both directions, a write made while a sync is in
 * flight, the since cursor, a failed push, and the messages Api builds from error answers.
 */
package com.evvitor.nosmoments

import android.app.Application
import com.evvitor.nosmoments.data.Api
import com.evvitor.nosmoments.data.Base
import com.evvitor.nosmoments.data.Enfant
import com.evvitor.nosmoments.data.Prefs
import com.evvitor.nosmoments.data.Reponse
import com.evvitor.nosmoments.data.Synchro
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import stubs.RegleServeur

/** Synchro et Api, contre le serveur de remplacement. */
@RunWith(RobolectricTestRunner::class)
class SynchroTest {
    /**
     * Filled by the rule's before hook with the registered user's token, which the tests use to
     * push rows into that user's family.
     */
    private var jeton = ""

    @get:Rule
    val regle = RegleServeur(avant = { s -> jeton = s.inscrire().getString("token"); Prefs(contexte).jeton = jeton })
    private val serveur get() = regle.serveur
    private val prefs = Prefs(contexte)
    private val base = Base(contexte)
    private val api = Api(prefs)
    private val synchro = Synchro(base, api, prefs)

    /**
     * Runs the suspending sync on the test thread and returns its result.
     */
    private fun synchroniser() = runBlocking { synchro.synchroniser() }

    @Test
    fun lesLignesSalesPartentPuisSontPropres() {
        base.enregistrerEnfant(Enfant("e-1", "Léa", LocalDate.of(2018, 6, 1)))
        assertTrue(synchroniser().ok)
        val envoye = serveur.lignes("children").single()
        assertEquals("Léa", envoye.getString("first_name"))
        assertEquals("2018-06-01", envoye.getString("birthdate"))
        assertTrue(base.sales("enfants").isEmpty())
        // Ce qui revient du serveur est rangé propre.
        assertEquals("Léa", base.enfants().single().prenom)
        assertTrue(base.sales("enfants").isEmpty())
        assertEquals(8, base.activites().size)
    }

    @Test
    fun lesSuppressionsVontDansLesDeuxSens() {
        val autre = moment("Piscine", LocalDateTime.now().plusDays(1))
        serveur.pousser(jeton, "events", autre)
        base.enregistrerEnfant(Enfant("e-1", "Léa"))
        synchroniser()
        assertEquals("Piscine", base.moment(autre.getString("uuid"))!!.titre)

        // A local deletion reaches the server as deleted_at on its row. A deleted_at coming from
        // the server removes the local moment, and no dirty row is left.
        base.supprimerEnfant("e-1")
        serveur.pousser(jeton, "events", autre.put("deleted_at", "2026-01-01T00:00:00Z"))
        synchroniser()
        assertFalse(serveur.lignes("children").single().isNull("deleted_at"))
        assertTrue(base.enfants().isEmpty())
        assertTrue(base.moments(LocalDate.now(), LocalDate.now().plusDays(2)).isEmpty())
        assertTrue(base.sales("moments").isEmpty())
    }

    @Test
    fun uneEcriturePendantLaSynchroNEstPasPerdue() {
        base.enregistrerEnfant(Enfant("e-1", "Léo"))
        // La synchro du démarrage a lu les lignes sales et attend la réponse du serveur : le
        // renommage tombe pendant l'envoi.
        val etat = AppEtat(contexte as Application)
        assertTrue(etat.synchroEnCours)
        etat.enregistrerEnfant(Enfant("e-1", "Léonard"))
        // Waits up to about ten seconds (1000 × 10 ms), idling the main looper so the sync's
        // completion is delivered.
        repeat(1000) { if (etat.synchroEnCours) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        assertFalse(etat.synchroEnCours)
        // The rename survives locally, reaches the server and leaves nothing dirty, so marking the
        // first push clean did not swallow it.
        assertEquals("Léonard", base.enfants().single().prenom)
        assertEquals("Léonard", serveur.lignes("children").single().getString("first_name"))
        assertTrue(base.sales("enfants").isEmpty())
    }

    @Test
    fun leCurseurNeTireQueCeQuiAChange() {
        val a = moment("A", LocalDateTime.now().plusDays(1))
        serveur.pousser(jeton, "events", a)
        synchroniser()
        // The server_time of the last pull, kept as the since cursor.
        val curseur = prefs.derniereSynchro!!
        // Changé ici sans être sali : si A revenait, son titre serait écrasé.
        base.enregistrerMoment(base.moment(a.getString("uuid"))!!.copy(titre = "A local"), sale = false)
        serveur.pousser(jeton, "events", moment("B", LocalDateTime.now().plusDays(1)))
        synchroniser()
        // The local title still being there shows A was not pulled again, while B, pushed after
        // the cursor, does arrive.
        assertEquals(listOf("A local", "B"), base.moments(LocalDate.now(), LocalDate.now().plusDays(2)).map { it.titre })
        // The cursor moves forward with each successful sync.
        assertTrue(prefs.derniereSynchro!! > curseur)
    }

    @Test
    fun unePousseeRateeGardeLesLignesSales() {
        synchroniser()
        val curseur = prefs.derniereSynchro
        // Clearing every token makes the next push unauthorised.
        serveur.jetons.clear()
        base.enregistrerEnfant(Enfant("e-1", "Léa"))
        val r = synchroniser()
        assertFalse(r.ok)
        assertEquals("Session expirée, reconnectez-vous.", r.message)
        // The failed push leaves the row dirty and the cursor unchanged, so the next sync resends
        // the row and skips nothing.
        assertEquals(1, base.sales("enfants").size)
        assertEquals(curseur, prefs.derniereSynchro)
    }

    @Test
    fun lesMessagesDErreurDeLApi() = runBlocking {
        // With no token the server answers 401, and Api reports an invalid token with the
        // session-expired message.
        prefs.jeton = null
        val anonyme = api.get("sync") as Reponse.Erreur
        assertTrue(anonyme.jetonInvalide)
        assertEquals("Session expirée, reconnectez-vous.", anonyme.message)
        val pris = JSONObject().put("first_name", "Paul").put("email", "claire@exemple.fr").put("password", "motdepasse")
            .put("family_name", "Durand")
        // The server's 422 message is passed through as the error message.
        assertEquals("Cette adresse e-mail est déjà utilisée.", (api.post("register", pris) as Reponse.Erreur).message)
        val faux = JSONObject().put("email", "claire@exemple.fr").put("password", "faux")
        val refus = api.post("login", faux) as Reponse.Erreur
        assertEquals(422, refus.code)
        assertEquals("Adresse e-mail ou mot de passe incorrect.", refus.message)
        // Nothing listens on that port, so the connection fails and Api gives its own offline
        // message.
        prefs.serveur = "http://127.0.0.1:1"
        assertEquals("Serveur injoignable. Vos données restent sur le téléphone.", (api.get("sync") as Reponse.Erreur).message)
        // None of these calls was a sync, so no cursor was stored.
        assertNull(prefs.derniereSynchro)
    }
}
