package com.evvitor.nosmoments

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvitor.nosmoments.data.Activite
import com.evvitor.nosmoments.data.Api
import com.evvitor.nosmoments.data.Base
import com.evvitor.nosmoments.data.Defi
import com.evvitor.nosmoments.data.Enfant
import com.evvitor.nosmoments.data.Membre
import com.evvitor.nosmoments.data.MiseAJour
import com.evvitor.nosmoments.data.Moment
import com.evvitor.nosmoments.data.Pointage
import com.evvitor.nosmoments.data.Prefs
import com.evvitor.nosmoments.data.Reponse
import com.evvitor.nosmoments.data.ResumeSemaine
import com.evvitor.nosmoments.data.Synchro
import com.evvitor.nosmoments.data.TrancheAge
import com.evvitor.nosmoments.notif.Rappels
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Ce dont toutes les pages ont besoin, tenu à un seul endroit (MVVM).
 *
 * Les écritures vont dans la base locale, puis sont poussées au serveur en arrière-plan.
 * Les lectures viennent de la base locale.
 */
class AppEtat(application: Application) : AndroidViewModel(application) {

    private val contexte = application
    val prefs = Prefs(application)
    private val base = Base(application)
    private val api = Api(prefs)
    private val synchro = Synchro(base, api, prefs)

    /** Écran affiché. */
    var ecran: Ecran by mutableStateOf(if (prefs.connecte) Ecran.Accueil else Ecran.Auth)
        private set

    /** Message passager (remerciements après une note, erreur de sync…). */
    var message: String? by mutableStateOf(null)
    var occupe by mutableStateOf(false)
        private set
    var synchroEnCours by mutableStateOf(false)
        private set
    /** Une synchro demandée pendant qu'une autre tourne : elle repart à la fin de celle-ci. */
    private var synchroARefaire = false

    // — Données, lues depuis la base locale —
    var enfants by mutableStateOf<List<Enfant>>(emptyList())
        private set
    var defis by mutableStateOf<List<Defi>>(emptyList())
        private set
    var activites by mutableStateOf<List<Activite>>(emptyList())
        private set
    var membres by mutableStateOf<List<Membre>>(emptyList())
        private set
    var prochain by mutableStateOf<Moment?>(null)
        private set
    var enCours by mutableStateOf<Moment?>(null)
        private set
    var resume by mutableStateOf(ResumeSemaine())
        private set
    var semaine by mutableStateOf<List<Moment>>(emptyList())
        private set
    var pointagesSemaine by mutableStateOf<List<Pointage>>(emptyList())
        private set
    var historique by mutableStateOf<List<Moment>>(emptyList())
        private set
    var miseAJour by mutableStateOf<MiseAJour.Info?>(null)
        private set
    /** Avancement du téléchargement : -2 = aucun, sinon la valeur rapportée par le téléchargement. */
    var telechargementMaj by mutableStateOf(-2)
        private set

    // Présentation affichée à l'ouverture de l'app : la première du jour s'attarde,
    // les suivantes passent vite.
    var presentation by mutableStateOf(true)
        private set
    /** Durée de cette ouverture : longue la première du jour, brève ensuite. */
    val dureePresentation: Long

    /** La présentation s'est déroulée : on la masque. */
    fun terminerPresentation() {
        presentation = false
    }

    /** Semaine affichée (son lundi) : dans le passé pour la revisiter, après pour préparer. */
    var lundi by mutableStateOf(LocalDate.now().with(DayOfWeek.MONDAY))
        private set

    /**
     * The order is deliberate: dejaVu must be read before jourDerniereAffiche is overwritten, or
     * every opening would count as already seen and always get the short duration.
     */
    init {
        // La durée de la présentation dépend de ce qui se passe AVANT de noter qu'on l'a vue —
        // d'où le calcul tout en tête, puis l'enregistrement du jour seul.
        val aujourdhui = LocalDate.now().toString()
        val dejaVu = prefs.jourDerniereAffiche == aujourdhui
        prefs.jourDerniereAffiche = aujourdhui
        // In milliseconds: 5 s for the first opening of the day, 2 s for the later ones.
        dureePresentation = if (dejaVu) 2_000L else 5_000L
        if (prefs.connecte) {
            recharger()
            synchroniser()
        }
        verifierMiseAJour()
    }

    fun aller(destination: Ecran) {
        ecran = destination
        recharger()
    }

    fun semainePrecedente() { lundi = lundi.minusWeeks(1); recharger() }
    fun semaineSuivante() { lundi = lundi.plusWeeks(1); recharger() }
    fun semaineCourante() { lundi = LocalDate.now().with(DayOfWeek.MONDAY); recharger() }

    // ─── Connexion ──────────────────────────────────────────────────────────

    fun connexion(email: String, motDePasse: String) {
        appelAuth("login", JSONObject().apply {
            put("email", email)
            put("password", motDePasse)
            put("device", Build.MODEL ?: "android")
        })
    }

    fun creerFamille(prenom: String, nom: String, email: String, motDePasse: String, famille: String) {
        appelAuth("register", JSONObject().apply {
            put("first_name", prenom)
            put("last_name", nom)
            put("email", email)
            put("password", motDePasse)
            put("family_name", famille)
            put("device", Build.MODEL ?: "android")
        })
    }

    fun rejoindreFamille(prenom: String, nom: String, email: String, motDePasse: String, code: String) {
        appelAuth("family/join", JSONObject().apply {
            put("first_name", prenom)
            put("last_name", nom)
            put("email", email)
            put("password", motDePasse)
            put("invite_code", code)
            put("device", Build.MODEL ?: "android")
        })
    }

    private fun appelAuth(chemin: String, corps: JSONObject) {
        occupe = true
        message = null
        viewModelScope.launch {
            when (val reponse = api.post(chemin, corps)) {
                is Reponse.Erreur -> {
                    message = reponse.message
                    occupe = false
                }
                is Reponse.Ok -> {
                    // An explicit JSON null in "token" clears the stored token rather than saving
                    // the text "null".
                    prefs.jeton = if (reponse.corps.isNull("token")) null else reponse.corps.optString("token")
                    reponse.corps.optJSONObject("user")?.let { u ->
                        prefs.prenom = u.optString("first_name")
                        prefs.utilisateurId = u.optInt("id")
                        prefs.rappelsActifs = u.optBoolean("notifications_enabled", true)
                        prefs.rappelMinutes = u.optInt("reminder_minutes", 15)
                    }
                    reponse.corps.optJSONObject("family")?.let { f ->
                        prefs.familleNom = f.optString("name")
                        prefs.familleCode = f.optString("invite_code")
                    }
                    // Base propre à cette famille : on ne mélange jamais deux jeux de données.
                    base.viderTout()
                    prefs.derniereSynchro = null
                    occupe = false
                    ecran = Ecran.Accueil
                    synchroniser()
                }
            }
        }
    }

    fun deconnexion() {
        viewModelScope.launch {
            // Sent before oublierSession so the request leaves while the session is still stored.
            api.post("logout", JSONObject()) // meilleur effort : la réponse est ignorée
            prefs.oublierSession()
            base.viderTout()
            Rappels.replanifierTout(contexte)
            ecran = Ecran.Auth
            recharger()
        }
    }

    // ─── Synchronisation ────────────────────────────────────────────────────

    fun synchroniser() {
        // synchroEnCours is set synchronously, before the coroutine starts, so a second call made
        // meanwhile runs no parallel sync: it is run once more when this one ends.
        if (!prefs.connecte) return
        if (synchroEnCours) { synchroARefaire = true; return }
        synchroEnCours = true
        viewModelScope.launch {
            val r = synchro.synchroniser()
            synchroEnCours = false
            // Local data is only reread and reminders only replanned after a successful sync; on
            // failure the error is just shown.
            if (r.ok) { recharger(); Rappels.replanifierTout(contexte) } else message = r.message
            if (synchroARefaire) { synchroARefaire = false; synchroniser() }
        }
    }

    /** Relit la base locale et republie tout ce qu'affiche l'interface. */
    fun recharger() {
        enfants = base.enfants()
        defis = base.defis()
        activites = base.activites()
        membres = base.membres()
        prochain = base.prochainMoment()
        enCours = base.momentEnCours()
        // The week lists follow the displayed lundi, but resume below always uses the current
        // week, whatever week is being browsed.
        semaine = base.moments(lundi, lundi.plusDays(6))
        pointagesSemaine = base.pointages(lundi, lundi.plusDays(6))
        historique = base.momentsFaits()
        val lundiReference = LocalDate.now().with(DayOfWeek.MONDAY)
        resume = base.resumeSemaine(lundiReference, lundiReference.plusDays(6))
    }

    // ─── Moments : créer, démarrer, terminer, noter ─────────────────────────

    fun moment(uuid: String): Moment? = base.moment(uuid)

    fun enregistrerMoment(
        uuid: String?,
        titre: String,
        debut: LocalDateTime,
        duree: Int,
        lieu: String?,
        description: String?,
        enfantsChoisis: List<String>,
        activiteId: Int?,
    ) {
        // An unknown or null uuid creates a new moment with a fresh UUID; an existing one keeps
        // its other fields (statut, note…) and only the edited ones are replaced.
        val existant = uuid?.let(base::moment)
        val moment = (existant ?: Moment(
            uuid = UUID.randomUUID().toString(),
            titre = titre,
            debut = debut,
        )).copy(
            titre = titre,
            description = description?.takeIf { it.isNotBlank() },
            activiteId = activiteId,
            debut = debut,
            dureePrevue = duree,
            lieu = lieu?.takeIf { it.isNotBlank() },
            enfants = enfantsChoisis,
        )
        base.enregistrerMoment(moment)
        apresEcriture("Moment enregistré.")
        ecran = Ecran.Semaine
    }

    fun supprimerMoment(uuid: String) {
        base.supprimerMoment(uuid)
        Rappels.annuler(contexte, uuid)
        apresEcriture("Moment supprimé.")
        ecran = Ecran.Semaine
    }

    fun demarrer(moment: Moment) {
        base.enregistrerMoment(moment.copy(statut = Moment.EN_COURS, demarreA = Instant.now()))
        // Once started, its reminder is no longer needed.
        Rappels.annuler(contexte, moment.uuid)
        apresEcriture(null)
        ecran = Ecran.EnCours(moment.uuid)
    }

    fun terminer(moment: Moment) {
        val maintenant = Instant.now()
        // Elapsed whole minutes, at least 1: a moment started at 10:00:00 and ended at 10:00:40
        // gives 0, stored as 1. Never started (demarreA null) falls back to the planned duration.
        val dureeReelle = moment.demarreA
            ?.let { Duration.between(it, maintenant).toMinutes().toInt().coerceAtLeast(1) }
            ?: moment.dureePrevue
        base.enregistrerMoment(
            moment.copy(statut = Moment.FAIT, dureeReelle = dureeReelle, termineA = maintenant),
        )
        apresEcriture(null)
        ecran = Ecran.Termine(moment.uuid)
    }

    fun noter(moment: Moment, note: Int) {
        base.enregistrerMoment(moment.copy(ressenti = note))
        apresEcriture("Merci — c'est noté.")
        ecran = Ecran.Accueil
    }

    /** Le moment n'a pas eu lieu : on le marque passé et on annule son rappel. */
    fun reporter(moment: Moment) {
        base.enregistrerMoment(moment.copy(statut = Moment.REPORTE))
        Rappels.annuler(contexte, moment.uuid)
        apresEcriture("Ce sera pour une prochaine fois.")
    }

    // ─── Défis ──────────────────────────────────────────────────────────────

    /** Pointe le défi pour le jour donné (aujourd'hui par défaut). */
    fun pointer(defi: Defi, jour: LocalDate = LocalDate.now()) {
        base.pointer(defi.uuid, jour)
        apresEcriture("${defi.emoji} ${defi.titre} — c'est noté !")
    }

    fun retirerPointage(pointage: Pointage) {
        base.supprimerPointage(pointage.uuid)
        apresEcriture(null)
    }

    /** La création et l'édition passent par ici. */
    fun enregistrerDefi(defi: Defi) {
        base.enregistrerDefi(defi)
        apresEcriture("Défi enregistré.")
    }

    /** Archivé plutôt que supprimé : le défi est seulement marqué inactif. */
    fun archiverDefi(defi: Defi) {
        base.enregistrerDefi(defi.copy(actif = false))
        apresEcriture("Défi archivé.")
    }

    /** Les pointages d'un défi, entre deux dates. */
    fun comptePointages(defi: Defi, du: LocalDate, au: LocalDate): List<Pointage> =
        base.pointages(du, au).filter { it.defiUuid == defi.uuid }

    // ─── Profils des enfants ────────────────────────────────────────────────

    fun enregistrerEnfant(enfant: Enfant) {
        base.enregistrerEnfant(enfant)
        apresEcriture("Profil enregistré.")
    }

    fun supprimerEnfant(uuid: String) {
        base.supprimerEnfant(uuid)
        apresEcriture("Profil retiré.")
    }

    // ─── Idées d'activités ──────────────────────────────────────────────────

    fun activite(id: Int): Activite? = base.activite(id)

    /**
     * Les activités qui conviennent : sans tranche d'âge donnée, on prend celle de la fratrie.
     */
    fun activitesCorrespondantes(
        tranche: TrancheAge? = null,
        dureeMax: Int? = null,
        dehors: Boolean? = null,
        gratuit: Boolean = false,
    ): List<Activite> {
        // With no tranche given, the siblings' known ages are used; if pourFratrie returns null,
        // no age filter applies.
        val ages = if (tranche != null) IntRange(tranche.min, tranche.max)
        else TrancheAge.pourFratrie(enfants.mapNotNull { it.age })
        return activites.filter { a ->
            (ages == null || (a.ageMax >= ages.first && a.ageMin <= ages.last)) &&
                (dureeMax == null || a.duree <= dureeMax) &&
                (dehors == null || (if (dehors) a.dehors else a.dedans)) &&
                (!gratuit || a.cout == 0)
        }
    }

    /** Une activité au hasard parmi celles qui conviennent, sinon parmi toutes. */
    fun surprise(
        tranche: TrancheAge? = null,
        dureeMax: Int? = null,
        dehors: Boolean? = null,
        gratuit: Boolean = false,
    ): Activite? =
        activitesCorrespondantes(tranche, dureeMax, dehors, gratuit).randomOrNull() ?: activites.randomOrNull()

    // ─── Mise à jour ────────────────────────────────────────────────────────

    /**
     * Demande au serveur si une version plus neuve est disponible ; le résultat est
     * publié dans [miseAJour].
     */
    fun verifierMiseAJour() {
        viewModelScope.launch {
            miseAJour = MiseAJour.disponible(prefs.serveur)
        }
    }

    fun ignorerMiseAJour() {
        miseAJour = null
    }

    /**
     * Télécharge puis confie au système l'installation. Si l'autorisation d'installer
     * manque, on la demande et on explique quoi faire.
     */
    fun installerMiseAJour() {
        val info = miseAJour ?: return
        // Any value above -2 means a download is already running; a second tap does nothing.
        if (telechargementMaj > -2) return // déjà en route : on n'en remet pas une couche

        if (!MiseAJour.installationAutorisee(contexte)) {
            message = "Autorisez l'installation depuis cette application, puis réessayez."
            MiseAJour.demanderAutorisation(contexte)
            return
        }

        telechargementMaj = 0
        viewModelScope.launch {
            val apk = MiseAJour.telecharger(contexte, info) { telechargementMaj = it }
            // Back to -2 whether or not the download succeeded, so a new attempt is allowed.
            telechargementMaj = -2
            when {
                apk != null -> MiseAJour.installer(contexte, apk)
                else -> message = "Téléchargement impossible. Réessayez plus tard."
            }
        }
    }

    // ─── Paramètres — les rappels ───────────────────────────────────────────

    /** PUT sur `me` : champs `notifications_enabled` / `reminder_minutes` du serveur. */
    fun majRappels(actifs: Boolean, minutes: Int) {
        // Applied locally and to the reminders first; the server call runs in the background and
        // its result is ignored, so the message appears even if it fails.
        prefs.rappelsActifs = actifs
        prefs.rappelMinutes = minutes
        Rappels.replanifierTout(contexte)
        viewModelScope.launch {
            api.put("me", JSONObject().apply {
                put("notifications_enabled", actifs)
                put("reminder_minutes", minutes)
            })
        }
        message = "Rappels mis à jour."
    }

    /**
     * Refused while reminders are off, matching the message asking to enable them first.
     */
    fun testerRappel() {
        if (!prefs.rappelsActifs) {
            message = "Activez d'abord les rappels, puis enregistrez."
            return
        }
        Rappels.tester(contexte)
        message = "Rappel de test dans 5 secondes."
    }

    /** Après toute écriture locale : on l'affiche, on pousse, et les rappels suivent l'horloge. */
    private fun apresEcriture(texte: String?) {
        // Reloaded before the message is set so it appears with the data already up to date; the
        // reminders are then replanned from that data and the change pushed.
        recharger()
        message = texte
        Rappels.replanifierTout(contexte)
        synchroniser()
    }
}
