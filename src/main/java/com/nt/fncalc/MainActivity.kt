/*
 * Starts the app's only activity and, on each creation, gives its whole window to the MyApp
 * composable.
 */
package com.nt.fncalc

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.nt.fncalc.ui.MyApp

// Точка входа приложения: показывает навигацию MyApp
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MyApp() }
    }
}
