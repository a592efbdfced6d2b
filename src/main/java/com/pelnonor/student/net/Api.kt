/*
 * Sends JSON requests to the server whose base address is Prefs.server, adding Prefs.token as the
 * X-App-Token header when it is set, and turns every outcome into a Resp instead of throwing. The
 * endpoint helpers build a payload and hand a blocking call to asyncResp, which runs it on a
 * shared three-thread pool and posts the Resp back to the main looper. parseSession turns a
 * session-start response body into PlanItems and prefixes each relative media url with the same
 * server base. Callers check Resp.ok or errorText rather than catching exceptions.
 */
package com.pelnonor.student.net

import android.os.Handler
import android.os.Looper
import com.pelnonor.student.Prefs
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin HTTP client over HttpURLConnection + org.json.
 * Calls made through [asyncResp] run off the main thread; callbacks are posted to main.
 */
object Api {

    /**
     * ok is true only for 2xx statuses; code -1 means no HTTP status was received, and body then
     * holds a JSON object with the exception message under "detail".
     */
    data class Resp(val ok: Boolean, val code: Int, val body: String) {
        /**
         * Throws JSONException when the body is non-blank but not a JSON object; errorText catches
         * that.
         */
        fun json(): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)
        fun errorText(): String = try {
            // Prefers "detail", then "error", then the bare status code, e.g. code 400 with body
            // {"error":"x"} gives "x", and a non-JSON body gives "400".
            val j = json(); j.optString("detail").ifBlank { j.optString("error") }.ifBlank { "${code}" }
        } catch (_: Throwable) { "${code}" }
    }

    data class PlanItem(
        val code: String, val name: String, val variant: String, val url: String,
        val round: Int, val totalRounds: Int, val amplitudeLabel: String, val tip: String, val kind: String,
    )

    data class Session(val sessionId: Int, val playlist: List<PlanItem>, val thresholds: JSONObject)

    /**
     * With three workers, a fourth concurrent call waits in the queue until one finishes.
     */
    private val pool = Executors.newFixedThreadPool(3)
    private val main = Handler(Looper.getMainLooper())

    private fun url(path: String): String = Prefs.server.trimEnd('/') + path

    fun postJson(path: String, payload: JSONObject): Resp = request("POST", path, payload.toString())
    fun postEmpty(path: String): Resp = request("POST", path, null)
    fun get(path: String): Resp = request("GET", path, null)

    private fun request(method: String, path: String, body: String?): Resp {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url(path)).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
                if (Prefs.token.isNotBlank()) setRequestProperty("X-App-Token", Prefs.token)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before responseCode is read, because reading the status
                    // completes the request.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which may be null, so the read below falls
            // back to "".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            Resp(code in 200..299, code, text)
        } catch (e: Exception) {
            // Bad URLs, connection failures and timeouts (8 s connect, 10 s read) all become code
            // -1.
            Resp(false, -1, JSONObject().put("detail", "${e.message}").toString())
        } finally {
            // Runs on both the success path and the failure path.
            conn?.disconnect()
        }
    }

    /** Run [work] off the main thread, deliver the result on the main thread; failures become an error [Resp]. */
    fun asyncResp(work: () -> Resp, done: (Resp) -> Unit) {
        pool.execute {
            // Also covers throwables raised by work itself, giving them the same shape as request
            // failures.
            val r = runCatching { work() }.getOrElse {
                Resp(false, -1, JSONObject().put("detail", "${it.message}").toString())
            }
            // done runs once per call, always on the main thread.
            main.post { done(r) }
        }
    }

    // ---- endpoint helpers ----------------------------------------------------

    fun bind(phone: String, done: (Resp) -> Unit) =
        asyncResp({ postJson("/api/app/bind", JSONObject().put("phone", phone)) }, done)

    fun startSession(userId: Int, mirror: Boolean, hasBand: Boolean, done: (Resp) -> Unit) {
        val body = JSONObject().put("user_id", userId).put("mirror", mirror).put("has_band", hasBand)
        asyncResp({ postJson("/api/session/start", body) }, done)
    }

    fun parseSession(resp: Resp): Session {
        val j = resp.json()
        val arr = j.optJSONArray("playlist") ?: JSONArray()
        val items = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PlanItem(
                code = o.optString("movement_code"),
                name = o.optString("movement_name"),
                variant = o.optString("variant"),
                url = Prefs.server.trimEnd('/') + o.optString("url"),
                round = o.optInt("round", 1),
                totalRounds = o.optInt("total_rounds", 1),
                amplitudeLabel = o.optString("amplitude_label"),
                tip = o.optString("tip"),
                kind = o.optString("kind"),
            )
        }
        // A missing session_id yields 0, and missing thresholds yield an empty object.
        return Session(j.optInt("session_id"), items, j.optJSONObject("thresholds") ?: JSONObject())
    }

    fun reportVital(sessionId: Int, value: Float, done: (Resp) -> Unit = {}) {
        val body = JSONObject().put("metric", "heart_rate").put("value", value)
            .put("source", "hr_broadcast").put("confidence", 1.0)
        asyncResp({ postJson("/api/session/$sessionId/vitals", body) }, done)
    }

    /**
     * The response is discarded, so phase reports are fire-and-forget.
     */
    fun reportPhase(sessionId: Int, phase: String) =
        asyncResp({ postEmpty("/api/session/$sessionId/phase?phase=$phase") }, {})

    fun reportMotion(sessionId: Int, events: JSONArray, done: (Resp) -> Unit = {}) =
        asyncResp({ postJson("/api/session/$sessionId/motion_events", JSONObject().put("events", events)) }, done)

    fun finishSession(sessionId: Int, status: String, rpe: Int?, done: (Resp) -> Unit = {}) {
        val p = JSONObject().put("status", status)
        // rpe is left out of the payload when null instead of being sent as a JSON null.
        if (rpe != null) p.put("rpe", rpe)
        asyncResp({ postJson("/api/session/$sessionId", p) }, done)
    }

    fun callSos(userId: Int, done: (Resp) -> Unit) =
        asyncResp({ postJson("/api/call/sos", JSONObject().put("user_id", userId)) }, done)

    fun pendingCall(userId: Int, done: (Resp) -> Unit) =
        asyncResp({ get("/api/call/state/pending/$userId") }, done)

    fun incomingCall(staffId: Int, done: (Resp) -> Unit) =
        asyncResp({ get("/api/call/incoming/$staffId") }, done)
}
