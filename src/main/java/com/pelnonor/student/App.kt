/*
 * Sets up process-wide state at startup: keeps the Application in a companion field for static
 * access and chains a crash handler that appends each uncaught stack trace to crash.log.
 */
package com.pelnonor.student

import android.app.Application
import android.os.Build
import java.io.File

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        installCrashLog()
    }

    /**
     * 安装全局未捕获异常处理器：把崩溃堆栈写到 filesDir/crash.log，
     * 然后交给原来的处理器。
     */
    private fun installCrashLog() {
        // Captured before replacing, so the earlier handler still runs after logging and normal
        // crash handling is kept.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val f = File(filesDir, "crash.log")
                f.appendText("\n===== ${Build.MODEL} / Android ${Build.VERSION.RELEASE} =====\n" + e.stackTraceToString())
            } catch (_: Throwable) { /* 写日志失败时忽略 */ }
            prev?.uncaughtException(t, e)
        }
    }

    companion object {
        /**
         * Set in onCreate; reading it before then throws.
         */
        internal lateinit var instance: App
        fun getInstance(): App = instance
    }
}
