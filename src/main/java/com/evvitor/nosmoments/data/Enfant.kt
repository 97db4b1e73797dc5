package com.evvitor.nosmoments.data

import java.time.LocalDate
import java.time.Period

/** Un enfant d'un groupe. */
data class Enfant(
    val uuid: String,
    val prenom: String,
    val naissance: LocalDate? = null,
    val avatar: String = "🙂",
    val couleur: String = "#6366F1",
    val ordre: Int = 0
) {
    /** Âge calculé depuis la date de naissance, null si inconnue. */
    val age: Int? get() = naissance?.let { Period.between(it, LocalDate.now()).years }

    /** Étiquette d'affichage : « Prénom — âge ». */
    val etiquette: String get() = age?.let { "$prenom — $it ans" } ?: prenom
}
