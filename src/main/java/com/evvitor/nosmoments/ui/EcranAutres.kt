/*
 * Draws four screens: the history of moments, the family (parents, children and a child form), the
 * challenges list with its add form, and the settings. Every screen reads from the shared AppEtat
 * and sends changes back through its methods: saving or removing a child, saving or archiving a
 * challenge, navigating, syncing and logging out. What is only in progress on screen, such as the
 * child being edited, the open add form or draft challenge fields, lives in remember state that is
 * lost when the screen leaves composition. At the end are small top-level functions that each read
 * or set one MutableState.
 */
package com.evvitor.nosmoments.ui

import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.AppEtat
import com.evvitor.nosmoments.Ecran
import com.evvitor.nosmoments.data.Defi
import com.evvitor.nosmoments.data.Enfant
import com.evvitor.nosmoments.data.TrancheAge
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

@Composable
fun EcranHistorique(etat: AppEtat) {
    val fmt = DateTimeFormatter.ofPattern("EEEE d MMMM", Locale.FRENCH)
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Titre("Souvenirs")
        // Totaux de la semaine.
        Carte(couleur = Teintes.nuit, padding = PaddingValues(20.dp)) {
            Text("CETTE SEMAINE", color = Teintes.encrePale, fontSize = 10.sp, letterSpacing = 0.8.sp)
            Spacer(Modifier.height(10.dp))
            // The plural "s" is added only when the count is above 1, so 0 and 1 both stay
            // singular.
            Text("❤️ ${etat.resume.faits} moment${if (etat.resume.faits > 1) "s" else ""} ensemble", color = Color.White, fontSize = 16.sp)
            // This line and the next both show resume.minutes, so the time together and the time
            // without a phone are always the same figure.
            Text("⏱️ ${duree(etat.resume.minutes)} en famille", color = Color.White, fontSize = 16.sp)
            Text("📵 ${duree(etat.resume.minutes)} sans téléphone", color = Color.White, fontSize = 16.sp)
            Spacer(Modifier.height(10.dp))
            // The all-time total counts only moments whose estFait is true, so postponed moments
            // add nothing here.
            val tout = etat.historique.filter { it.estFait }.sumOf { it.minutes }
            Text("Depuis le début : ${duree(tout)} au total.", color = Teintes.encrePale, fontSize = 12.sp)
        }
        // With an empty history only this message shows, because the loop below then draws no
        // cards.
        if (etat.historique.isEmpty()) Vide("Rien encore. Le premier moment vécu apparaîtra ici.")
        etat.historique.forEach { moment ->
            val enfants = etat.enfants.filter { it.uuid in moment.enfants }.joinToString(" + ") { it.prenom }
            val activite = moment.activiteId?.let { etat.activite(it) }
            Carte(padding = PaddingValues(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text(activite?.emoji ?: "❤️", fontSize = 22.sp)
                    Column(Modifier.weight(1f)) {
                        Text(moment.debut.format(fmt).replaceFirstChar { it.uppercase() }, color = Teintes.encrePale, fontSize = 11.sp)
                        Text(moment.titre, color = Teintes.encre, fontSize = 15.sp)
                        Text(enfants.ifEmpty { "toute la famille" }, color = Teintes.encreDouce, fontSize = 12.sp)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // A finished moment shows its duration and an optional feeling emoji; any
                        // other moment shows only "reporté" and no duration.
                        if (moment.estFait) {
                            Text(duree(moment.minutes), color = Teintes.encreDouce, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            moment.ressentiEmoji()?.let { Text(it, fontSize = 16.sp) }
                        } else {
                            Text("reporté", color = Teintes.encrePale, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows the family screen, which has three modes: the plain list with an add button, editing a
 * child (enfantEdite set), and adding a child (formulaireOuvert true with enfantEdite null).
 */
@Composable
fun EcranFamille(etat: AppEtat) {
    // Quelle fiche enfant est ouverte en edition, et si le formulaire d'ajout l'est, dans cet ecran.
    var enfantEdite by remember { mutableStateOf<Enfant?>(null) }
    var formulaireOuvert by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // An empty family name falls back to "Ma famille".
        Titre(etat.prefs.familleNom.ifEmpty { "Ma famille" })

        // Le code partage
        Carte(couleur = Teintes.nuit, padding = PaddingValues(20.dp)) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("CODE FAMILLE", color = Teintes.encrePale, fontSize = 10.sp, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(6.dp))
                // While the family code is empty a dash is shown instead.
                Text(
                    etat.prefs.familleCode.ifEmpty { "—" },
                    color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "L'autre parent installe l'application, choisit « Rejoindre » et saisit ce code.",
                    color = Teintes.encrePale, fontSize = 11.sp, textAlign = TextAlign.Center
                )
            }
        }

        SousTitre("Les parents")
        for (membre in etat.membres) {
            Carte(padding = PaddingValues(14.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Teintes.gris),
                        contentAlignment = Alignment.Center
                    ) {
                        // take(1) on an empty first name gives an empty string, so the circle is
                        // then blank instead of failing.
                        Text(
                            membre.prenom.take(1).uppercase(),
                            color = Teintes.encreDouce, fontWeight = FontWeight.Bold
                        )
                    }
                    Column(modifier = Modifier.weight(1f)) {
                        Text(membre.prenom, color = Teintes.encre, fontSize = 15.sp)
                        Text(membre.email, color = Teintes.encrePale, fontSize = 11.sp)
                    }
                    // Only the exact role string "admin" gets this label.
                    if (membre.role == "admin") {
                        Text("a créé la famille", color = Teintes.encrePale, fontSize = 10.sp)
                    }
                }
            }
        }
        // The hint to share the code shows whenever there are fewer than two members, including
        // when the list is empty.
        if (etat.membres.size < 2) {
            Carte(couleur = Teintes.ambrePale) {
                Text(
                    "Un seul parent dans la famille pour l'instant. Partage le code ci-dessus pour que l'autre te rejoigne.",
                    color = Teintes.encreDouce, fontSize = 12.sp
                )
            }
        }

        SousTitre("Les enfants")
        for (enfant in etat.enfants) {
            // Tapping a child opens its form for editing and leaves add mode, so the two modes
            // never overlap.
            Carte(padding = PaddingValues(14.dp), onClick = { enfantEdite = enfant; formulaireOuvert = false }) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(enfant.avatar, fontSize = 22.sp)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(enfant.prenom, color = Teintes.encre, fontSize = 15.sp)
                        // The age is copied into a local so that the null check and the text use
                        // the same value; a null age hides the line.
                        val age = enfant.age
                        if (age != null) {
                            Text("$age ans", color = Teintes.encrePale, fontSize = 11.sp)
                        }
                    }
                    Text("✎", color = Teintes.encrePale)
                }
            }
        }

        // The form replaces the add button as soon as either mode is active.
        if (enfantEdite == null && !formulaireOuvert) {
            BoutonDiscret("+ Ajouter un enfant") { formulaireOuvert = true; enfantEdite = null }
        } else {
            // In add mode the form receives a null child; onSupprimer is built only when a child
            // is being edited, so a new child gets no "Retirer" button.
            FormulaireEnfant(
                enfant = enfantEdite,
                onEnregistrer = { enfant ->
                    etat.enregistrerEnfant(enfant)
                    enfantEdite = null
                    formulaireOuvert = false
                },
                onSupprimer = enfantEdite?.let { fiche -> { etat.supprimerEnfant(fiche.uuid); enfantEdite = null } },
                onAnnuler = { enfantEdite = null; formulaireOuvert = false }
            )
        }

        Spacer(Modifier.height(4.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            BoutonDiscret("Les défis", modifier = Modifier.weight(1f)) { etat.aller(Ecran.Defis) }
            BoutonDiscret("Paramètres", modifier = Modifier.weight(1f)) { etat.aller(Ecran.Parametres) }
        }
    }
}

/* ---- Famille (enfants) ---- */

@OptIn(ExperimentalLayoutApi::class)
@Composable private fun FormulaireEnfant(
    enfant: Enfant?,
    onEnregistrer: (Enfant) -> Unit,
    onSupprimer: (() -> Unit)?,
    onAnnuler: () -> Unit,
) {
    // These fields are keyed on the child, so choosing another child reloads them, while edits to
    // the same child survive recomposition.
    var prenom by remember(enfant) { mutableStateOf(enfant?.prenom ?: "") }
    var avatar by remember(enfant) { mutableStateOf(enfant?.avatar ?: "🙂") }
    var naissance by remember(enfant) { mutableStateOf(enfant?.naissance) }
    // The default avatar "🙂" is the first choice, so a new child starts with that pill
    // highlighted.
    val avatars = listOf("🙂", "😃", "🦊", "🐼", "🦁", "🐧", "🦄", "🐢", "🌟", "🚀", "🌸", "⚽")

    Carte {
        Champ(prenom, "Prénom") { prenom = it }
        Spacer(Modifier.height(12.dp))
        SousTitre("Avatar")
        Spacer(Modifier.height(6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            avatars.forEach { a ->
                val selected = avatar == a
                // The selected avatar gets a thicker 2 dp border and a different fill.
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(Shape.pill)
                        .background(if (selected) Teintes.jadeTerre else Teintes.pierre)
                        .border(BorderStroke(if (selected) 2.dp else 1.dp, if (selected) Teintes.jadeSauge else Teintes.brume), Shape.pill)
                        .clickable { avatar = a },
                    contentAlignment = Alignment.Center,
                ) { Text(a, fontSize = 18.sp) }
            }
        }
        Spacer(Modifier.height(12.dp))
        SousTitre("Âge — sert à proposer les bonnes activités")
        Spacer(Modifier.height(6.dp))
        // The current year is read again on each composition and is the base for every birth date
        // built below.
        val annee = LocalDate.now().year
        // Each age from min to maxAns in a range becomes a pill whose birth date is 1 June of the
        // current year minus that age; if the current year is Y, the pill "4 ans" stores 1 June of
        // Y-4.
        TrancheAge.TOUTES.forEach { t ->
            Text("${t.label} — ${t.nom}", color = Teintes.encrePale, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp, bottom = 4.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (t.min..t.maxAns).forEach { a ->
                    val dn = LocalDate.of(annee - a, 6, 1)
                    // Selection is exact date equality, so a stored date that is not 1 June of one
                    // of these years highlights no pill.
                    val selected = naissance == dn
                    // The label is singular for 0 and 1 ("0 an", "1 an") and plural from 2 up.
                    Pastille(
                        texte = "${a} an${if (a > 1) "s" else ""}",
                        selectionne = selected,
                    ) { naissance = dn }
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Saving is disabled while the first name is empty or only whitespace.
        BoutonPrincipal("Enregistrer", enabled = prenom.isNotBlank()) {
            // A new child gets a random UUID, while an existing one keeps its uuid and other
            // fields through copy; the name is trimmed, and the birth date stays null if no age
            // pill was chosen.
            onEnregistrer((enfant ?: Enfant(uuid = UUID.randomUUID().toString(), prenom = prenom)).copy(
                prenom = prenom.trim(), naissance = naissance, avatar = avatar))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            BoutonDiscret("Annuler", modifier = Modifier.weight(1f), onClick = onAnnuler)
            // Without a delete callback no "Retirer" button is drawn and "Annuler" fills the row.
            if (onSupprimer != null) BoutonDiscret("Retirer", modifier = Modifier.weight(1f), onClick = onSupprimer)
        }
    }
}

// ---- Défis --------------------------------------------------------------------

@Composable
fun EcranDefis(etat: AppEtat) {
    // The draft fields live at screen level, so closing the form with "Annuler" keeps emoji,
    // count, period and title; only a successful "Ajouter" clears the title.
    var ajout by remember { mutableStateOf(false) }
    var titre by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("⭐") }
    var cible by remember { mutableStateOf(2) }
    var hebdo by remember { mutableStateOf(true) }
    // Each entry is emoji, title, then (count, weekly?); true maps to Defi.SEMAINE, false to Defi.MOIS.
    val idees = listOf(
        Triple("📖", "Lire une histoire", 3 to true),
        Triple("🎲", "Faire un jeu ensemble", 2 to true),
        Triple("📵", "Une heure sans téléphone", 3 to true),
        Triple("🧠", "Une heure sans penser au travail", 2 to true),
        Triple("🚴", "Une sortie tous ensemble", 2 to false),
        Triple("🍿", "Une soirée film à la maison", 1 to false),
    )
    // Screen-level column holding the back arrow, the list of challenges and the add form.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("‹", color = Teintes.encrePale, fontSize = 26.sp,
                modifier = Modifier.padding(end = 12.dp).clickable { etat.aller(Ecran.Famille) })
            Titre("Défis")
        }
        // Each challenge is followed by its own "archiver" link, which passes that exact Defi to
        // archiverDefi.
        etat.defis.forEach { d ->
            LigneDefi(etat, d)
            Text("archiver", color = Teintes.encrePale, fontSize = 11.sp,
                modifier = Modifier.padding(start = 8.dp).clickable { etat.archiverDefi(d) })
        }
        if (!ajout) BoutonDiscret("+ Ajouter un défi", onClick = { ajout = true })
        else {
            Carte {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The emoji field accepts any free text; nothing here limits it to one emoji.
                    Champ(emoji, "Emoji", Modifier.weight(0.4f), onChange = { emoji = it })
                    Champ(titre, "Intitulé", Modifier.weight(1f), onChange = { titre = it })
                }
                Spacer(Modifier.height(12.dp)); SousTitre("Combien de fois")
                Spacer(Modifier.height(6.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The target is picked only from pills 1 to 7; the starting value 2 is one of
                    // them, so one pill is always highlighted.
                    listOf(1, 2, 3, 4, 5, 6, 7).forEach { n ->
                        Pastille("$n", cible == n, { cible = n })
                    }
                }
                Spacer(Modifier.height(12.dp)); SousTitre("Sur quelle période")
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Pastille("par semaine", hebdo, { hebdo = true })
                    Pastille("par mois", !hebdo, { hebdo = false })
                }
                Spacer(Modifier.height(14.dp))
                val ok = titre.isNotBlank()
                // Defi is built positionally as id, title, emoji, period, count; the title is
                // trimmed but the emoji is passed as typed.
                BoutonPrincipal("Ajouter", enabled = ok, onClick = {
                    etat.enregistrerDefi(Defi(UUID.randomUUID().toString(), titre.trim(), emoji,
                        if (hebdo) Defi.SEMAINE else Defi.MOIS, cible))
                    titre = ""; ajout = false
                })
                Spacer(Modifier.height(8.dp))
                BoutonDiscret("Annuler", onClick = { ajout = false })
            }
            // The ideas show only while the form is open; tapping one saves it at once and closes
            // the form, leaving the typed fields untouched.
            SousTitre("Idées")
            idees.forEach { (e, t, frequence) ->
                Carte(couleur = Teintes.gris, padding = PaddingValues(12.dp), onClick = {
                    etat.enregistrerDefi(Defi(UUID.randomUUID().toString(), t, e,
                        if (frequence.second) Defi.SEMAINE else Defi.MOIS, frequence.first))
                    ajout = false
                }) {
                    // Renders for example "📖 Lire une histoire · 3 par semaine".
                    Text("$e $t · ${frequence.first} " + (if (frequence.second) "par semaine" else "par mois"),
                        color = Teintes.encreDouce, fontSize = 13.sp)
                }
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════════════
//  Paramètres
// ═══════════════════════════════════════════════════════════════════════════

@Composable
fun EcranParametres(etat: AppEtat) {
    val contexte = LocalContext.current
    // Lus une fois à l'ouverture.
    var actifs by remember { mutableStateOf(etat.prefs.rappelsActifs) }
    // Both values are copied from prefs only when this screen first enters composition, so later
    // changes to prefs are not picked up while it stays shown.
    var minutes by remember { mutableStateOf(etat.prefs.rappelMinutes) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹",
                color = Teintes.encrePale,
                fontSize = 26.sp,
                modifier = Modifier
                    .padding(end = 12.dp)
                    .clickable { etat.aller(Ecran.Famille) },
            )
            Titre("Paramètres")
        }
        // ParametresRappels receives read lambdas and write lambdas for the two values; because
        // writes update this local state, the warning below reacts right away when reminders are
        // switched.
        Carte { ParametresRappels(etat, { actifs }, { minutes }, { actifs = it }, { minutes = it }) }
        // Le réglage du système qui commande la précision : on ne l'affiche qu'à celui
        // qui a ses rappels, et seulement quand il manque vraiment.
        val alarmes = contexte.getSystemService(AlarmManager::class.java)
        // Below API 31 exact alarms need no special grant, and the short-circuit also keeps
        // canScheduleExactAlarms, which exists only from API 31, from being called there.
        val exactes = Build.VERSION.SDK_INT < 31 || alarmes.canScheduleExactAlarms()
        // The warning shows only when exact alarms are refused and reminders are on.
        if (!exactes && actifs) {
            Carte(couleur = Teintes.ambrePale) {
                Text(
                    "Vos rappels peuvent arriver avec quelques minutes de retard.",
                    color = Teintes.ambreEncre,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                BoutonPrincipal("Autoriser les rappels à l'heure exacte") {
                    // This branch is always taken, since the card appears only when exactes is
                    // false, which needs API 31 or above; the explicit check keeps the API-31
                    // settings action behind a version guard.
                    if (Build.VERSION.SDK_INT >= 31) {
                        contexte.startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:${contexte.packageName}"),
                            ),
                        )
                    }
                }
            }
        }
        // La synchronisation : l'expliquer rassure, rien de plus.
        Carte {
            SousTitre("Synchronisation")
            Spacer(Modifier.height(8.dp))
            // derniereSynchro is a string; for a value shaped like yyyy-MM-ddTHH:mm:ss.fff,
            // take(19) drops the fraction and anything after it, and the T becomes a space.
            val derniere = etat.prefs.derniereSynchro
            // Sync in progress takes priority over the last sync time, and "Jamais synchronisé"
            // shows only when there is no stored time.
            Text(
                if (etat.synchroEnCours) "Synchronisation en cours…"
                else if (derniere != null) "Dernier échange avec le serveur : ${derniere.take(19).replace('T', ' ')}"
                else "Jamais synchronisé.",
                color = Teintes.encreDouce,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "L'application fonctionne sans réseau : ce qui est saisi hors connexion part au prochain échange.",
                color = Teintes.encrePale,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(12.dp))
            BoutonDiscret("Synchroniser maintenant") { etat.synchroniser() }
        }
        Spacer(Modifier.height(8.dp))
        // clickable comes before padding, so the 12 dp of vertical padding also responds to taps.
        Text(
            "Se déconnecter",
            color = Teintes.encrePale,
            fontSize = 14.sp,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { etat.deconnexion() }
                .padding(vertical = 12.dp),
            textAlign = TextAlign.Center,
        )
    }
}

// Petits helpers de lecture et d'ecriture d'etats Compose,
// en fonctions de niveau fichier (et non en lambdas).

internal fun lireBooleen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writes a Boolean state; together with lireBooleen it gives a function form of `by`-delegated
 * access.
 */
internal fun ecrireBooleen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads an Int state, the counterpart of ecrireEntier below.
 */
internal fun lireEntier(state: MutableState<Int>): Int = state.value

internal fun ecrireEntier(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Replaces the whole Enfant held by the state; the state type is non-null, so it cannot be cleared
 * to null.
 */
private fun ecrireEnfant(state: MutableState<Enfant>, value: Enfant) {
    state.value = value
}

/**
 * Writes a string state for the child form; it has the same body as ecrireAutreTexteFormulaire
 * below.
 */
private fun ecrireTexteFormulaire(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun ecrireAutreTexteFormulaire(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The state here is non-null, unlike the nullable one used by lireNaissance and ecrireNaissance.
 */
internal fun ecrireDateFormulaire(state: MutableState<LocalDate>, value: LocalDate) {
    state.value = value
}

/**
 * Writes a string state for the challenges screen, with the same body as ecrireAutreTexteDefis.
 */
private fun ecrireTexteDefis(state: MutableState<String>, value: String) {
    state.value = value
}

private fun ecrireAutreTexteDefis(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Returns the avatar string currently held by the state.
 */
internal fun lireAvatar(state: MutableState<String>): String = state.value

/**
 * Returns null while no birth date has been chosen.
 */
internal fun lireNaissance(state: MutableState<LocalDate?>): LocalDate? = state.value

/**
 * The value parameter is non-null, so this can set a birth date but never reset the nullable state
 * back to null.
 */
internal fun ecrireNaissance(state: MutableState<LocalDate?>, value: LocalDate) {
    state.value = value
}
