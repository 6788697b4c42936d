/*
 * Talks to the campus backend over HttpURLConnection: widget fetches the widget payload with a
 * conditional GET, and google posts an ID token to be exchanged. Both open a connection through
 * open, which sets the timeouts and the JSON Accept header. Both parse the reply through read and
 * disconnect in a finally block whatever the outcome.
 */
package `in`.obvelin.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The campus backend. Its base is BuildConfig.BACKEND_BASE unless the system property
 * obvelin.backend points elsewhere.
 */
object Api {
    /**
     * Read on every call, so a changed system property takes effect on the next request; the
     * trailing slash is trimmed because every path starts with one.
     */
    private val base: String
        get() = (System.getProperty("obvelin.backend") ?: BuildConfig.BACKEND_BASE).trimEnd('/')

    /**
     * The widget payload for a calendar token. 304 (the ETag still matches) gives (null, etag);
     * otherwise the reply's JSON and its ETag. A reply that isn't JSON throws.
     */
    fun widget(token: String, etag: String?): Pair<JSONObject?, String?> {
        val c = open("/widget")
        c.setRequestProperty("Authorization", "Bearer $token")
        if (etag != null) c.setRequestProperty("If-None-Match", etag)
        try {
            // On 304 no body is read and the caller's own etag comes back, so the stored one
            // stays.
            if (c.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) return null to etag
            return read(c) to c.getHeaderField("ETag")
        } finally {
            c.disconnect()
        }
    }

    /** Exchanges a Google ID token for the calendar token and the user's name. */
    fun google(idToken: String): JSONObject {
        val c = open("/auth/google")
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        try {
            c.outputStream.use { it.write(JSONObject().put("id_token", idToken).toString().toByteArray()) }
            return read(c)
        } finally {
            c.disconnect()
        }
    }

    private fun open(path: String) = (URL(base + path).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 15_000
        setRequestProperty("Accept", "application/json")
    }

    // Error replies carry JSON too ({"ok":false,"err":...}), so their body is read the same way.
    private fun read(c: HttpURLConnection): JSONObject {
        // Codes below 400 use the normal stream and 400 or above use errorStream; a missing stream
        // gives an empty body, which then fails to parse.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
        return runCatching { JSONObject(body) }.getOrElse { throw IOException("HTTP ${c.responseCode}: not JSON") }
    }
}
