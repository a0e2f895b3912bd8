/*
 * Marks a popUpTo as inclusive, so its target destination is popped too.
 */
package eu.taldevo.store

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
