package com.dorrotra.sellerassistant

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so Store is ready when the first screen is composed.
        Store.init(this)
        // Light status/nav bar styles with transparent scrims
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent { App() }
    }
}

@Composable
fun App() {
    // 0 Setup · 1 My Reply · 2 Delay & Hours · 3 Auto-Reply · 4 Dashboard · 5 Settings
    var screen by remember { mutableIntStateOf(0) }
    val c = LocalAppColors.current
    AppTheme {
        Box(
            modifier = Modifier.fillMaxSize().background(c.background)
                .statusBarsPadding().navigationBarsPadding(),
        ) {
            // Apart from Setup, each screen's callback leads back to 3, which is the hub that can
            // open the others.
            when (screen) {
                0 -> SetupScreen()
                1 -> ReplyScreen { screen = 3 }
                2 -> DelayScreen { screen = 3 }
                3 -> AutoReplyScreen(
                    onMyReply = { screen = 1 },
                    onSetup = { screen = 0 },
                    onDelay = { screen = 2 },
                    onDashboard = { screen = 4 },
                )
                4 -> DashboardScreen { screen = 3 }
                5 -> SettingsScreen { screen = 3 }
            }
        }
    }
}
