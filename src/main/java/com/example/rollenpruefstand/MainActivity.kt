/*
 * Starts the app's only screen: the activity gets a MainScreenViewModel through viewModels(),
 * which keeps it across configuration changes, and hands it to MainScreen inside the Material
 * theme.
 */
package com.example.rollenpruefstand

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.example.rollenpruefstand.ui.main.MainScreen
import com.example.rollenpruefstand.ui.main.MainScreenViewModel

class MainActivity : ComponentActivity() {

    private val viewModel: MainScreenViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                MainScreen(viewModel)
            }
        }
    }
}
