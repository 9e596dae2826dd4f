package com.evdevik.player.tv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evdevik.player.tv.data.AuthState
import com.evdevik.player.tv.ui.EvdevikApp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as EvdevikApplication).container
        // Restore runs only while auth is still Starting, so recreation after a configuration change
        // skips it, while an activity restored in a new process (a new container) runs it.
        if (container.auth.state.value == AuthState.Starting) {
            // Launched in appScope, so the restore outlives this activity.
            container.appScope.launch {
                container.auth.restore(container.savedOrigin())
            }
        }
        setContent { EvdevikApp() }
    }
}
