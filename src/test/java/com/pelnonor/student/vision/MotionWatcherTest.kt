/*
 * Feeds MotionWatcher synthetic luminance frames and checks which event kinds come out.
 */
package com.pelnonor.student.vision

import org.junit.Assert.assertEquals
import org.junit.Test

class MotionWatcherTest {
    private val width = 96
    private val height = 128

    /** A Y plane of grey background with a bright box over grid columns x0..x1 and rows y0..y1 (2×2 pixels a cell). */
    private fun frame(x0: Int = 0, x1: Int = -1, y0: Int = 0, y1: Int = -1) = ByteArray(width * height) { i ->
        val gx = i % width / 2; val gy = i / width / 2
        (if (gx in x0..x1 && gy in y0..y1) 200 else 20).toByte()
    }

    /**
     * Flattens each frame's events into their kind strings, in order; row stride equals width, so
     * frames have no padding.
     */
    private fun MotionWatcher.kinds(frames: Int, phase: String = "action", y: (Int) -> ByteArray) =
        (0 until frames).flatMap { n -> feed(y(n), width, height, width, phase).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("kind") } } }

    @Test fun standingFigureThatLiesStillGivesOneFall() {
        val w = MotionWatcher()
        // A tall box shifted one cell every other frame stands for a moving, standing figure; a
        // wide flat box held still then gives nothing for 24 frames and exactly one fall within
        // the next 40.
        assertEquals(emptyList<String>(), w.kinds(10) { frame(20 + it % 2, 27 + it % 2, 8, 56) })
        val lying = frame(10, 37, 50, 54)
        assertEquals(emptyList<String>(), w.kinds(24) { lying })
        assertEquals(listOf("fall"), w.kinds(40) { lying })
    }

    @Test fun movingWhileDownDoesNotUseUpTheFallCooldown() {
        val w = MotionWatcher()
        w.kinds(10) { frame(20 + it % 2, 27 + it % 2, 8, 56) }
        // Shifting the flat box two rows every other frame keeps the figure moving while down; the
        // fall still comes once it stops.
        assertEquals(emptyList<String>(), w.kinds(10) { frame(10, 37, 50 + it % 2 * 2, 54 + it % 2 * 2) })
        assertEquals(listOf("fall"), w.kinds(50) { frame(10, 37, 50, 54) })
    }

    @Test fun emptySceneFor3sIsOutOfFrame() {
        val w = MotionWatcher()
        // Empty frames give nothing for 29 frames and out_of_frame on the 30th, about 3 s at 10
        // frames a second.
        assertEquals(emptyList<String>(), w.kinds(29) { frame() })
        assertEquals(listOf("out_of_frame"), w.kinds(1) { frame() })
    }

    @Test fun motionlessOnlyInTheActionPhase() {
        val w = MotionWatcher()
        val standing = frame(20, 27, 8, 56)
        // 260 still frames in rest give nothing; the first frame in action reports motionless.
        assertEquals(emptyList<String>(), w.kinds(260, "rest") { standing })
        assertEquals(listOf("motionless"), w.kinds(1, "action") { standing })
    }
}
