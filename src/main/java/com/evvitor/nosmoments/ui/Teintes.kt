package com.evvitor.nosmoments.ui

import androidx.compose.ui.graphics.Color

/** La palette de l'application. */
object Teintes {
    val fond = Color(0xFFFAF6EF)
    val carte = Color(0xFFFFFFFF)
    val bordure = Color(0xFFE4DDD2)
    val gris = Color(0xFFF0EBE3)
    val encre = Color(0xFF1F2430)
    val encreDouce = Color(0xFF4B5263)
    val encrePale = Color(0xFF8A8F9C)
    val nuit = Color(0xFF2B3145)
    val nuitProfonde = Color(0xFF161A26)
    val ambre = Color(0xFFF5B841)
    val ambrePale = Color(0xFFFDF0D5)
    val ambreEncre = Color(0xFF7A5200)
    val vert = Color(0xFF3C9D6B)
    val vertPale = Color(0xFFDDF2E6)
    val vertEncre = Color(0xFF1E6B43)
    val rouge = Color(0xFFC8453B)
    val jadeTerre = Color(0xFFDCEFE6)
    val jadeSauge = Color(0xFF5E9C82)
    val pierre = Color(0xFFF0EBE3)
    val brume = Color(0xFFD9D4CC)
}
