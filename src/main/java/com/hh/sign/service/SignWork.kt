/*
 * Performs one sign-in per WorkManager run and reports success once that call returns.
 */
package com.hh.sign.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import device.AutoSigner

/**
 * 描述:定时签到任务，由MainActivity排定
 */
class SignWork(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        AutoSigner.autoSignIn()
        return Result.success()
    }
}
