package com.evvitor.nosmoments.ui

import androidx.compose.runtime.MutableState
import java.time.LocalDate

// Petits helpers de lecture et d'ecriture d'etats Compose,
// en fonctions de niveau fichier (et non en lambdas).

internal fun lireBooleen(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value goes through the Compose snapshot system, so composables that read this state are
 * recomposed.
 */
internal fun ecrireBooleen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun lireEntier(state: MutableState<Int>): Int = state.value

internal fun ecrireEntier(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun ecrireEnfant(state: MutableState<com.evvitor.nosmoments.data.Enfant>, value: com.evvitor.nosmoments.data.Enfant) {
    state.value = value
}

private fun ecrireTexteFormulaire(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun ecrireAutreTexteFormulaire(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * LocalDate is immutable, so replacing the whole value is the only way to change the date this
 * state holds.
 */
internal fun ecrireDateFormulaire(state: MutableState<LocalDate>, value: LocalDate) {
    state.value = value
}

private fun ecrireTexteDefis(state: MutableState<String>, value: String) {
    state.value = value
}

private fun ecrireAutreTexteDefis(state: MutableState<String>, value: String) {
    state.value = value
}
