package com.evvitor.nosmoments.data

/** Le bilan de la semaine. */
data class ResumeSemaine(val prevus: Int = 0, val faits: Int = 0, val minutes: Int = 0)
