package com.evvitor.nosmoments

import java.time.LocalDate

// Navigation de l'app : les écrans entre lesquels on bascule.
sealed interface Ecran {
    // Écran d'accueil.
    data object Accueil : Ecran

    // Catalogue des activités.
    data object Activites : Ecran

    // Moment en cours, identifié par son `uuid`.
    data class EnCours(val uuid: String) : Ecran

    // Récapitulatif d'un moment terminé.
    data class Termine(val uuid: String) : Ecran

    // Formulaire de saisie d'un moment ; tous les champs sont optionnels.
    data class FormMoment(
        val uuid: String? = null,
        val activiteId: Int? = null,
        val jour: LocalDate? = null,
    ) : Ecran

    // Historique des moments.
    data object Historique : Ecran

    // Détail d'une activité du catalogue, identifiée par son `id`.
    data class DetailActivite(val id: Int) : Ecran

    // Paramètres.
    data object Parametres : Ecran

    // Défis.
    data object Defis : Ecran

    // Famille.
    data object Famille : Ecran

    // Semaine.
    data object Semaine : Ecran

    // Authentification.
    data object Auth : Ecran
}
