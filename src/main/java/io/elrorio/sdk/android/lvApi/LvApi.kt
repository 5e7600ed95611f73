/*
 * Performs the join call to the event backend and turns its reply into an InitialEventModel. The
 * constructor reads the base URL once from the app's manifest meta-data and falls back to a
 * default. join() gathers device details, encodes the request with the shared Json, posts it
 * through the injected OkHttpClient on the IO dispatcher, and decodes only a 200 reply.
 */
package io.elrorio.sdk.android.lvApi

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import io.elrorio.internal.DeviceInfo
import io.elrorio.internal.InitialEventModel
import io.elrorio.sdk.android.lvApi.dto.InitialEventDto
import io.elrorio.sdk.android.lvApi.dto.JoinRequestDto
import io.elrorio.sdk.android.lvApi.dto.mapToDto
import io.elrorio.sdk.android.publicApi.core.model.SdkPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Locale

/**
 * Client of the event backend's API. The base URL is the host app's manifest meta-data [API_URL_KEY].
 */
internal class LvApi(context: Context, private val platform: SdkPlatform, private val client: OkHttpClient) {
    /**
     * metaData is null when the manifest declares no meta-data, and getString gives null when the
     * key is absent; both cases use the default. The value must end in a slash because join
     * appends "join" directly.
     */
    private val baseUrl = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString(API_URL_KEY) ?: DEFAULT_API_URL

    /** A reply other than 200: its status tells the error. */
    class JoinException(val status: Int) : Exception("join failed with status $status")

    /**
     * Joins the event; throws [JoinException], an IOException without a connection, or a
     * SerializationException for an unreadable reply.
     */
    suspend fun join(joinCode: String, password: String?, apiKey: String?): InitialEventModel = withContext(Dispatchers.IO) {
        /**
         * hardwareModel joins manufacturer and model with one space, and the locale is sent as a
         * language tag such as "en-US".
         */
        val deviceInfo = DeviceInfo(
            systemVersion = Build.VERSION.RELEASE,
            appVersion = platform.sdkVersion,
            hardwareModel = "${Build.MANUFACTURER} ${Build.MODEL}",
            preferredLocale = Locale.getDefault().toLanguageTag(),
        )
        /**
         * With explicitNulls set, a null password is written as "password": null instead of being
         * left out; encodeDefaults also writes fields that hold default values.
         */
        val body = json.encodeToString(JoinRequestDto.serializer(), JoinRequestDto(joinCode, password, deviceInfo.mapToDto()))
        /**
         * A null apiKey is sent as an empty header value.
         */
        val request = Request.Builder()
            .url(baseUrl + "join")
            .header("X-Api-Key", apiKey.orEmpty())
            .header("X-Sdk-Platform", platform.sdkPlatform)
            .header("X-Sdk-Version", platform.sdkVersion)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        /**
         * execute() blocks, which is why the whole body runs on Dispatchers.IO. use closes the
         * response on every path, including the thrown JoinException. Any code other than 200
         * fails: a 503 gives JoinException(503).
         */
        client.newCall(request).execute().use { response ->
            if (response.code != 200) throw JoinException(response.code)
            // ignoreUnknownKeys lets the reply carry fields the DTO lacks, but missing or mistyped
            // fields still throw during decoding.
            json.decodeFromString(InitialEventDto.serializer(), response.body!!.string()).mapToModel(joinCode)
        }
    }

    companion object {
        const val API_URL_KEY = "io.elrorio.sdk.API_URL"
        const val DEFAULT_API_URL = "https://api.audio-events.example/"
        /**
         * A single shared instance, also used by the join request's encoding.
         */
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true; explicitNulls = true }
    }
}
