package com.evvitor.nosmoments.data

/** Les tranches d'âge du filtre d'activités et de la fiche enfant. */
enum class TrancheAge(val cle: String, val label: String, val nom: String, val min: Int, val max: Int) {
    TOUT_PETITS("0-2", "0–2 ans", "les tout-petits", 0, 2),
    PETITS("3-5", "3–5 ans", "les petits", 3, 5),
    MOYENS("6-8", "6–8 ans", "les moyens", 6, 8),
    GRANDS("9-12", "9–12 ans", "les grands", 9, 12),
    ADOS("13-17", "13–17 ans", "les ados", 13, 17);

    /** Le dernier âge de la tranche. */
    val maxAns: Int get() = max

    companion object {
        val TOUTES: List<TrancheAge> = entries

        /** Du plus jeune au plus âgé des enfants ; null quand aucun âge n'est connu. */
        fun pourFratrie(ages: List<Int>): IntRange? =
            if (ages.isEmpty()) null else ages.min()..ages.max()
    }
}
