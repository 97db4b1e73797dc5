/*
 * Keeps the session token, server address, user and family details, weekly targets, reminder
 * settings and sync cursor in one private SharedPreferences file. Each property reads the file
 * with a default value and writes asynchronously through apply(), so no caller waits on disk.
 */
package com.evvitor.nosmoments.data

import android.content.Context
import android.content.SharedPreferences

/** Préférences locales : la session + quelques réglages. */
class Prefs(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("semainier", Context.MODE_PRIVATE)

    var jeton: String?
        get() = prefs.getString("jeton", null)
        set(valeur) = prefs.edit().putString("jeton", valeur).apply()

    /**
     * If no address has been saved, the built-in server address is returned.
     */
    var serveur: String
        get() = prefs.getString("serveur", null) ?: "https://serveur.example"
        set(valeur) = prefs.edit().putString("serveur", valeur).apply()

    var prenom: String
        get() = prefs.getString("prenom", "") ?: ""
        set(valeur) = prefs.edit().putString("prenom", valeur).apply()

    /**
     * Zero is returned while no user id has been stored.
     */
    var utilisateurId: Int
        get() = prefs.getInt("utilisateur_id", 0)
        set(valeur) = prefs.edit().putInt("utilisateur_id", valeur).apply()

    var familleNom: String
        get() = prefs.getString("famille_nom", "") ?: ""
        set(valeur) = prefs.edit().putString("famille_nom", valeur).apply()

    var familleCode: String
        get() = prefs.getString("famille_code", "") ?: ""
        set(valeur) = prefs.edit().putString("famille_code", valeur).apply()

    /**
     * Defaults to 4 moments a week until the family settings from a pull overwrite it.
     */
    var objectifMoments: Int
        get() = prefs.getInt("objectif_moments", 4)
        set(valeur) = prefs.edit().putInt("objectif_moments", valeur).apply()

    /**
     * Defaults to 180 minutes a week until a pull overwrites it.
     */
    var objectifMinutes: Int
        get() = prefs.getInt("objectif_minutes", 180)
        set(valeur) = prefs.edit().putInt("objectif_minutes", valeur).apply()

    /**
     * Holds the server-supplied cursor, which is sent as since on the next pull. Setting null
     * removes the key, and null means the next pull fetches everything.
     */
    var derniereSynchro: String?
        get() = prefs.getString("derniere_synchro", null)
        set(valeur) = prefs.edit().putString("derniere_synchro", valeur).apply()

    var rappelsActifs: Boolean
        get() = prefs.getBoolean("rappels_actifs", true)
        set(valeur) = prefs.edit().putBoolean("rappels_actifs", valeur).apply()

    var rappelMinutes: Int
        get() = prefs.getInt("rappel_minutes", 15)
        set(valeur) = prefs.edit().putInt("rappel_minutes", valeur).apply()

    var jourDerniereAffiche: String?
        get() = prefs.getString("jour_derniere_affiche", null)
        set(valeur) = prefs.edit().putString("jour_derniere_affiche", valeur).apply()

    /**
     * The user is logged in exactly when a non-empty token is stored.
     */
    val connecte: Boolean get() = !jeton.isNullOrEmpty()

    /**
     * Logging out drops only the token and the sync cursor, so the next sync after signing in
     * pulls the full data set again. Family, user and reminder settings stay.
     */
    fun oublierSession() = prefs.edit()
        .remove("jeton").remove("derniere_synchro").apply()
}
