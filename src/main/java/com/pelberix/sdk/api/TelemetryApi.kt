package com.pelberix.sdk.api

import com.pelberix.sdk.model.RemoteConfig
import com.pelberix.sdk.model.TelemetryInputModel
import com.pelberix.sdk.model.TelemetryPingData
import com.pelberix.sdk.model.TelemetryPingInputModel
import com.pelberix.sdk.utils.Logger
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * [ITelemetryApi] over HTTP with JSON bodies, plus the request that turns an API token into its
 * [RemoteConfig].
 *
 * The backend's base URL is the JVM system property [API_URL_PROPERTY], read at each request; while
 * it is unset every request fails as an unreachable server would.
 */
class TelemetryApi : ITelemetryApi {
    companion object {
        private const val TAG = "Api"
        const val API_URL_PROPERTY = "com.pelberix.sdk.apiUrl"
        /**
         * Applies to the connect and the read separately, so one request can take up to about 30
         * s.
         */
        private const val TIMEOUT_MS = 15_000

        /**
         * One shared instance; KotlinJsonAdapterFactory lets Moshi build Kotlin classes by
         * reflection.
         */
        private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }

    /**
     * Asks the backend for the [RemoteConfig] of the API [token].
     */
    fun fetchConfig(token: String): Result<RemoteConfig> =
        request("GET", "config", token, null).mapCatching {
            // fromJson gives null for a JSON null body; mapCatching turns that, and any parse
            // error, into a failure.
            moshi.adapter(RemoteConfig::class.java).fromJson(it) ?: throw IOException("Empty config")
        }

    override fun sendTelemetry(source: String, body: TelemetryInputModel): Result<Unit> =
        request("POST", "telemetry/${segment(source)}", null,
            moshi.adapter(TelemetryInputModel::class.java).toJson(body)).map { }

    override fun sendPing(
        source: String,
        productId: String,
        distId: String,
        body: TelemetryPingInputModel
    ): Result<TelemetryPingData> =
        request("POST", "ping/${segment(source)}/${segment(productId)}/${segment(distId)}", null,
            moshi.adapter(TelemetryPingInputModel::class.java).toJson(body)).mapCatching {
            moshi.adapter(TelemetryPingData::class.java).fromJson(it) ?: throw IOException("Empty ping reply")
        }

    /**
     * URLEncoder does form encoding, where a space becomes '+'. In a path '+' is literal, so it is
     * replaced: "a b" becomes "a%20b", while "a+b" is already "a%2Bb".
     */
    private fun segment(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    /**
     * One request; the reply's text on a 2xx status, else a failure naming the status and the
     * backend's reason.
     */
    private fun request(method: String, path: String, token: String?, json: String?): Result<String> =
        runCatching {
            val baseUrl = System.getProperty(API_URL_PROPERTY)
                ?: throw IOException("Backend unreachable: $API_URL_PROPERTY is not set")
            // trimEnd keeps a single slash whether or not the base URL ends with '/'.
            val connection = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                // Only fetchConfig passes a token.
                token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                json?.let {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { out -> out.write(it.toByteArray()) }
                }
                val code = connection.responseCode
                // errorStream can be null when there is no body; the text is then "".
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // Gives messages like "HTTP 401: Unknown token", which callers and tests show to
                // users.
                if (code !in 200..299) throw IOException("HTTP $code: $text")
                text
            } finally {
                // Disconnects on success and failure alike.
                connection.disconnect()
            }
        }.onFailure { Logger.e(TAG, "$method $path failed: ${it.message}") }
}
