/*
 * Keeps the running Application in a static for code without a Context, and gives WorkManager a
 * default configuration.
 */
package com.hh.sign

import android.app.Application
import androidx.work.Configuration

/**
 * 描述:应用入口
 *
 * As a Configuration.Provider it lets WorkManager start on its first getInstance.
 */
class SignApplication : Application(), Configuration.Provider {
    companion object {
        /**
         * Reading this before onCreate has run throws, since it is lateinit.
         */
        lateinit var instance: SignApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
