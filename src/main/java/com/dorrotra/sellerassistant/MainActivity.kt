/*
 * Entry activity: it initializes Store, switches the window to edge-to-edge drawing with light,
 * transparent system bars, and then shows SellerApp as its Compose content.
 */
package com.dorrotra.sellerassistant

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.dorrotra.sellerassistant.ui.SellerApp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store.init is called before setContent, so it has already run when SellerApp is first
        // composed.
        Store.init(this)
        // Light status/nav bar styles with transparent scrims
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent { SellerApp() }
    }
}
