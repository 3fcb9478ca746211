/*
 * This is the activity entry point: on creation it hands all of its content to the MeduApp
 * composable.
 */
package cn.fenririx.medu.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MeduApp()
        }
    }
}
