/*
 * Wraps a server call's outcome. An error with code 401 flags an invalid token.
 */
package com.evvitor.nosmoments.data

import org.json.JSONObject

/** Résultat d'un appel au serveur. */
sealed class Reponse {
    data class Ok(val corps: JSONObject) : Reponse()
    data class Erreur(val message: String, val code: Int = 0) : Reponse() {
        val jetonInvalide get() = code == 401
    }
}
