/*
 * Checks that an exception escaping a plain background thread lands in crash.log under the app's
 * files directory; join waits for the thread to die before the file is read.
 */
package com.pelnonor.student

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test fun uncaughtExceptionIsAppendedToCrashLog() {
        val worker = Thread { throw IllegalStateException("boom in worker") }
        worker.start()
        worker.join()
        val log = File(App.getInstance().filesDir, "crash.log").readText()
        assertTrue(log, log.contains("IllegalStateException: boom in worker"))
    }
}
