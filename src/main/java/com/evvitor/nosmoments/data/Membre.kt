package com.evvitor.nosmoments.data

/** Un membre d'un groupe partagé. */
data class Membre(
    val id: Int,
    val prenom: String,
    val email: String,
    val role: String?
)
