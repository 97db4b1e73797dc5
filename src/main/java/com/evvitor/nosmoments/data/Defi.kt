/*
 * Holds a challenge with a numeric target and a period string, from which it derives whether it is
 * weekly and the matching French display label.
 */
package com.evvitor.nosmoments.data

/** Un défi — cible chiffrée + période hebdo ou mensuelle. */
data class Defi(
    val uuid: String,
    val titre: String,
    val emoji: String = "⭐",
    val periode: String = SEMAINE,   // "week" | "month"
    val cible: Int = 1,
    val enfantUuid: String? = null,
    val actif: Boolean = true,
    val ordre: Int = 0
) {
    /**
     * Any periode other than SEMAINE counts as not weekly, so an unexpected string gets the
     * monthly label.
     */
    val estHebdo get() = periode == SEMAINE
    val periodeEtiquette get() = if (estHebdo) "par semaine" else "par mois"

    companion object {
        const val SEMAINE = "week"
        const val MOIS = "month"
    }
}
