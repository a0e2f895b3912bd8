package eu.taldevo.store

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code in VoceMenu.kt can build menu entries.
 */
private data class VoceMenu(val rotta: String, val etichetta: String, val icona: ImageVector)
