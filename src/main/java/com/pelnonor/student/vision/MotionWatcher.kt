/*
 * Watches a side-view camera's luma plane frame by frame and returns heuristic JSON events when a
 * person falls, stays still, lingers low near a side edge, or leaves the view. Each feed call
 * samples a 48×64 grid, measures the mean change from the previous grid, and takes the median of
 * the border cells as background. Cells that differ from that background by more than 35 form a
 * bounding box. Run counters persist across calls, are converted to seconds through fps, and a
 * per-kind cooldown limits repeats; reset clears runs, cooldowns and the previous frame.
 */
package com.pelnonor.student.vision

import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * 侧机位启发式监测：跌倒 / 长时间无动作 / 站立不稳（贴边）/ 离开画面。
 *
 * 背景差分 + 前景包围盒，输入是 Y 平面。
 *
 * feed(y, width, height, rowStride, phase) 每帧一次，返回这一帧产生的事件 JSONArray。
 * 事件形如 {"kind":"fall","confidence":0.9,"video_ts":12.3,"note":"..."}。
 */
class MotionWatcher(private val fps: Float = 10f) {
  private val gw = 48
  private val gh = 64
  private var prev: FloatArray = FloatArray(gw * gh)
  private var hasPrev = false
  private var frameIdx = 0
  /**
   * Smoothed person height as a fraction of grid height; fall and edge checks compare box height
   * against it.
   */
  private var emaH = 0.6f

  private var quietRun = 0
  private var lowRun = 0
  private var lowMotionSum = 0f
  private var edgeRun = 0
  private var emptyRun = 0

  private val lastFire = HashMap<String, Int>()
  private val cooldown = mapOf(
    "fall" to 10f, "motionless" to 30f, "unstable" to 20f, "out_of_frame" to 15f
  )

  fun reset() {
    hasPrev = false; frameIdx = 0; lastFire.clear()
    quietRun = 0; lowRun = 0; lowMotionSum = 0f; edgeRun = 0; emptyRun = 0
    emaH = 0.6f
  }

  private fun sec(n: Int) = n / fps
  private fun cooldownOk(kind: String): Boolean {
    val need = ((cooldown[kind] ?: 10f) * fps).toInt()
    // The far-past default lets the first event of each kind pass its cooldown.
    val last = lastFire[kind] ?: -1_000_000
    // A true result records this frame and starts the cooldown, so callers ask it only when they
    // emit.
    return if (frameIdx - last >= need) { lastFire[kind] = frameIdx; true } else false
  }

  private fun event(kind: String, conf: Float, note: String) =
    JSONObject().put("kind", kind).put("confidence", conf.toDouble())
      .put("video_ts", (frameIdx / fps).toDouble()).put("note", note)

  fun feed(y: ByteArray, width: Int, height: Int, rowStride: Int, phase: String = "action"): JSONArray {
    frameIdx++
    val out = JSONArray()
    // Sampling steps; a frame narrower than 48 or shorter than 64 pixels yields no events but
    // still advances frameIdx.
    val cw = width / gw; val ch = height / gh
    if (cw <= 0 || ch <= 0) return out

    // pixel 降采样成 gh×gw，读原始 Y（unsigned）
    val small = FloatArray(gw * gh)
    for (j in 0 until gh) {
      val ry = j * ch * rowStride
      for (i in 0 until gw) {
        val idx = ry + i * cw
        // Samples past the buffer end stay 0.
        if (idx < y.size) small[j * gw + i] = (y[idx].toInt() and 0xFF).toFloat()
      }
    }

    var dMean = 0f
    if (hasPrev) {
      var s = 0f
      for (i in small.indices) s += abs(small[i] - prev[i])
      // Stays 0 on the first frame, since there is nothing to compare.
      dMean = s / small.size
    }
    prev = small; hasPrev = true

    // 边框中值 = 背景
    val border = ArrayList<Float>((gw + gh) * 2)
    for (x in 0 until gw) { border.add(small[x]); border.add(small[(gh - 1) * gw + x]) }
    for (yy in 0 until gh) { border.add(small[yy * gw]); border.add(small[yy * gw + gw - 1]) }
    border.sort()
    // The border holds 224 values, so index 112 is the median.
    val bgMed = border[(border.size / 2).coerceAtLeast(0)]

    // 前景包围盒：|small - bg| > 35 → 人体
    var minX = gw; var maxX = -1; var minY = gh; var maxY = -1; var fgCount = 0
    for (idx in small.indices) {
      if (abs(small[idx] - bgMed) > 35f) {
        val j = idx / gw; val i = idx % gw
        if (i < minX) minX = i; if (i > maxX) maxX = i
        if (j < minY) minY = j; if (j > maxY) maxY = j
        fgCount++
      }
    }
    val areaRatio = fgCount.toFloat() / small.size
    // An empty frame breaks every other run; at 10 fps, 30 empty frames in a row reach 3 seconds.
    if (maxX < 0 || areaRatio < 0.010f) {
      emptyRun++; quietRun = 0; lowRun = 0; lowMotionSum = 0f; edgeRun = 0
      if (sec(emptyRun) >= 3f && cooldownOk("out_of_frame")) {
        out.put(event("out_of_frame", 0.8f, "连续 ${sec(emptyRun).toInt()} 秒未检测到人形（前景占比 %.3f）".format(areaRatio)))
      }
      return out
    }
    emptyRun = 0

    val bw = (maxX - minX + 1).toFloat() / gw
    val bh = (maxY - minY + 1).toFloat() / gh
    // Example: a box 12 cells wide and 40 tall gives bw 0.25, bh 0.625 and aspect 2.5.
    val aspect = bh / max(bw, 0.02f)
    val cx = (minX + maxX) / 2f / gw
    // Height is learned only from upright, moving frames, so a lying body does not lower its own
    // baseline.
    if (aspect >= 1.4f && dMean > 2f) emaH = 0.94f * emaH + 0.06f * bh
    val baseH = max(emaH, 0.30f)

    // 跌倒：低姿态（宽高比<0.85 且 高度<0.45×基准）连续≥2.5s，且期间无明显动作
    val lying = aspect < 0.85f && bh < 0.45f * baseH
    if (lying) { lowRun++; lowMotionSum += dMean } else { lowRun = 0; lowMotionSum = 0f }
    // At 10 fps this needs 25 lying frames whose average change stays under 2.
    if (sec(lowRun) >= 2.5f) {
      val avgMot = lowMotionSum / max(lowRun, 1)
      if (avgMot < 2.0f && cooldownOk("fall")) {
        val conf = if (bh < 0.30f * baseH) 0.90f else 0.75f
        out.put(event("fall", conf,
          "低姿态（宽高比 %.2f，高度 %.2f／基准 %.2f）且持续 %.1f 秒几乎无动作".format(aspect, bh, baseH, sec(lowRun))))
      }
    }

    // 无动作（仅动作期）：连续≥25s 画面几乎不变
    quietRun = if (dMean < 0.9f && aspect >= 1.2f) quietRun + 1 else 0
    // quietRun also grows outside the action phase; only the event is gated on phase.
    if (phase == "action" && sec(quietRun) >= 25f && cooldownOk("motionless")) {
      out.put(event("motionless", 0.65f, "动作期连续 ${sec(quietRun).toInt()} 秒几乎无动作"))
    }

    // 不稳：人形框贴近画面边缘 + 高度偏低
    val nearEdge = cx < 0.18f || cx > 0.82f
    // Example: a box centred at cx 0.1 with bh below 0.85 of baseH, held for 50 frames at 10 fps,
    // fires unstable.
    edgeRun = if (nearEdge && bh < 0.85f * baseH) edgeRun + 1 else 0
    if (sec(edgeRun) >= 5f && cooldownOk("unstable")) {
      out.put(event("unstable", 0.5f, "人形贴近画面${if (cx < 0.5f) "左" else "右"}侧且高度偏低，疑似扶墙或站立不稳"))
    }

    return out
  }
}
