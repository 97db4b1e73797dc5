package com.evvitor.nosmoments.data

/** Une activité : public visé, durée, lieu, matériel et coût. */
data class Activite(
    val id: Int,
    val nom: String,
    val description: String? = null,
    val categorie: String? = null,
    val emoji: String = "✨",
    val ageMin: Int = 0,
    val ageMax: Int = 18,
    val duree: Int = 30,
    val dedans: Boolean = true,
    val dehors: Boolean = false,
    val materiel: String? = null,
    val cout: Int = 0,
) {
    /** Étiquette de coût lisible : « gratuit » ou « environ 5 € ». */
    val coutEtiquette: String
        get() = if (cout == 0) "gratuit" else "environ $cout €"

    /** Étiquette de lieu lisible. */
    val lieuEtiquette: String
        get() = when {
            // Both flags are tested before dehors alone, so true/true gives the combined label.
            // When both are false, the result is "à la maison".
            dedans && dehors -> "dedans ou dehors"
            dehors -> "dehors"
            else -> "à la maison"
        }
}
