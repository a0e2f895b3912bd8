package eu.taldevo.store

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One drawer entry: its route, label and icon.
 */
internal data class VoceMenu(val rotta: String, val etichetta: String, val icona: ImageVector)
