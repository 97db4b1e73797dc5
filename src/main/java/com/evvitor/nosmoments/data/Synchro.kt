package com.evvitor.nosmoments.data

import org.json.JSONObject

// Petits helpers sur le JSON brut que renvoie le serveur.

private fun JSONObject.texteOuNul(cle: String): String? {
    // Missing keys, JSON nulls, empty text and the literal text "null" all come back as null.
    if (isNull(cle)) return null
    return optString(cle).takeIf { it.isNotEmpty() && it != "null" }
}

private fun JSONObject.estSupprime(): Boolean = texteOuNul("deleted_at") != null
