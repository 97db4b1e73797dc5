package com.evvitor.nosmoments.data

import java.time.LocalDate

/** Un défi marqué comme fait à une date donnée. */
data class Pointage(val uuid: String, val defiUuid: String, val faitLe: LocalDate, val note: String? = null)
