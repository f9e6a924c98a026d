/*
 * Runs at process start, initialising Store and License before scheduling CloudSync.
 */
package com.dorrotra.sellerassistant

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        License.init(this)
        CloudSync.schedule(5)
    }
}
