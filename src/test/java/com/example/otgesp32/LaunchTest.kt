/*
 * Launches MainActivity once under Robolectric and checks its start-up wiring: the page URL it
 * loads, JavaScript switched on, the NativeBridge object registered under that name, and fine
 * location among the permissions it asks for.
 */
package com.example.otgesp32

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : RunningApp() {

    @Test
    fun launchLoadsThePageWithTheBridgeAndAsksForLocation() {
        launch()

        assertEquals("https://www.rid-app.example/rid-pro.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeBridge") is MainActivity.NativeBridge)
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertTrue(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }
}
