package cn.fenririx.medu.android.data

import android.content.Context
import android.provider.Settings
import com.google.gson.JsonObject

fun stableAndroidDeviceId(context: Context): String {
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        ?.takeIf { it.isNotBlank() }
        ?: "local"
    return "medu-android-$androidId"
}

internal fun JsonObject.string(name: String): String =
    optionalString(name) ?: throw MeduApiException(500, "Missing $name")

internal fun JsonObject.optionalString(name: String): String? {
    val element = get(name) ?: return null
    if (element.isJsonNull) return null
    return runCatching { element.asString }.getOrNull()
}

internal fun JsonObject.optionalLong(name: String): Long? {
    val element = get(name) ?: return null
    if (element.isJsonNull) return null
    return runCatching { element.asLong }.getOrNull()
}
