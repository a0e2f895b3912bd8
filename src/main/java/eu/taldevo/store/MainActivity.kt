/*
 * Launcher activity whose onCreate sets Compose content to AppNav, wrapped in
 * DigitalProductStoreTheme so that content is drawn under that theme.
 */
package eu.taldevo.store

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DigitalProductStoreTheme {
                AppNav()
            }
        }
    }
}
