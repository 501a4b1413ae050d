/*
 * Runs one sign-in off the main thread each time the alarm broadcast arrives, and holds the
 * broadcast open until the sign-in ends.
 */
package com.hh.sign.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import device.AutoSigner

/**
 * 描述:闹钟签到，接收AlarmScheduler的广播
 *
 * The sign-in request is synchronous, so it runs on its own thread while the broadcast is kept
 * pending.
 */
class SignReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Thread {
            try {
                AutoSigner.autoSignIn()
            } finally {
                // Sits in finally so the pending broadcast is released even when the sign-in
                // throws.
                pending.finish()
            }
        }.start()
    }
}
