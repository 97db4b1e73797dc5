package com.evvitor.nosmoments.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.R
import kotlinx.coroutines.delay

// Les pièces communes des écrans.

/** Les onglets de l'écran de connexion. */
enum class Mode { CONNEXION, CREATION, REJOINDRE }

object Shape {
    val pill = RoundedCornerShape(percent = 50)
}

/** « 45 min », « 1 h », « 1 h 30 ». */
fun duree(minutes: Int): String = when {
    minutes < 60 -> "$minutes min"
    minutes % 60 == 0 -> "${minutes / 60} h"
    else -> "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"
}

@Composable
fun Titre(texte: String) {
    Text(texte, color = Teintes.encre, fontSize = 24.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun SousTitre(texte: String, modifier: Modifier = Modifier) {
    Text(texte, modifier, color = Teintes.encreDouce, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
fun Carte(
    modifier: Modifier = Modifier,
    couleur: Color = Teintes.carte,
    padding: PaddingValues = PaddingValues(16.dp),
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(couleur)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(padding),
        content = content,
    )
}

/** Un état vide, avec au besoin un bouton pour en sortir. */
@Composable
fun Vide(texte: String, bouton: String? = null, onClick: (() -> Unit)? = null) {
    Carte {
        Column(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
            Text(texte, color = Teintes.encreDouce, fontSize = 14.sp, textAlign = TextAlign.Center)
            if (bouton != null && onClick != null) BoutonDiscret(bouton, onClick = onClick)
        }
    }
}

@Composable
fun BoutonPrincipal(
    texte: String,
    modifier: Modifier = Modifier,
    couleur: Color = Teintes.nuit,
    couleurTexte: Color = Color.White,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Box(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(if (enabled) couleur else Teintes.gris)
            .clickable(enabled = enabled, onClick = onClick).padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(texte, color = if (enabled) couleurTexte else Teintes.encrePale, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun BoutonDiscret(texte: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Teintes.carte)
            .border(1.dp, Teintes.bordure, RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(texte, color = Teintes.encre, fontSize = 14.sp)
    }
}

/** La pastille à choisir (filtres, durées, âges…). */
@Composable
fun Pastille(texte: String, selectionne: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.padding(bottom = 6.dp).clip(Shape.pill).background(if (selectionne) Teintes.nuit else Teintes.carte)
            .border(1.dp, if (selectionne) Teintes.nuit else Teintes.bordure, Shape.pill)
            .selectable(selected = selectionne, onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(texte, color = if (selectionne) Color.White else Teintes.encreDouce, fontSize = 13.sp)
    }
}

/** Pastille appelée avec son composer, par les pastilles écrites sous la forme compilée. */
@JvmName("PastilleCompilee")
internal fun Pastille(texte: String, selectionne: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) {
    val contenu: @Composable () -> Unit = { Pastille(texte, selectionne, onClick) }
    @Suppress("UNCHECKED_CAST")
    (contenu as (Composer, Int) -> Unit)(composer, changed)
}

/** L'image d'ouverture, plein écran pendant [duree] ms. */
@Composable
fun EcranPresentation(duree: Long, onFin: () -> Unit) {
    LaunchedEffect(Unit) {
        delay(duree)
        onFin()
    }
    Image(
        painterResource(R.drawable.presentation), contentDescription = "Nos Moments",
        modifier = Modifier.fillMaxSize().background(Teintes.nuit), contentScale = ContentScale.Crop,
    )
}
