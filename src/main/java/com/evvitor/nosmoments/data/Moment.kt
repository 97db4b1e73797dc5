/*
 * Models one family moment and derives its end time, effective minutes, status flags and rating
 * emoji from the stored fields. statut holds one of the four companion constants.
 */
package com.evvitor.nosmoments.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

data class Moment(
    val uuid: String,
    val titre: String,
    val description: String? = null,
    val activiteId: Int? = null,
    val debut: LocalDateTime,
    val dureePrevue: Int = 30,
    val dureeReelle: Int? = null,
    val lieu: String? = null,
    val statut: String = PREVU,
    val demarreA: Instant? = null,
    val termineA: Instant? = null,
    val ressenti: Int? = null,
    val enfants: List<String> = emptyList(),
) {
    val fin: LocalDateTime get() = debut.plusMinutes(dureePrevue.toLong())
    /**
     * A recorded actual duration takes priority over the planned one. For example, planned 30 and
     * actual 45 gives 45.
     */
    val minutes: Int get() = dureeReelle ?: dureePrevue
    val estFait: Boolean get() = statut == FAIT
    val estEnCours: Boolean get() = statut == EN_COURS
    /**
     * A moment counts as missed while it is still planned after its planned end, checked against
     * the device clock, so the result changes as time passes.
     */
    val estManque: Boolean get() = statut == PREVU && fin.isBefore(LocalDateTime.now())

    fun debutEnMillis(): Long =
        debut.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    fun ressentiEmoji(): String? = when (ressenti) {
        3 -> "❤️"
        2 -> "😐"
        1 -> "👎"
        else -> null
    }

    companion object {
        const val PREVU = "planned"
        const val EN_COURS = "running"
        const val FAIT = "done"
        const val REPORTE = "skipped"
    }
}
