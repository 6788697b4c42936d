/*
 * Wraps one SharedPreferences store behind typed properties. String properties go through the text
 * delegate, which turns null into removing the key; the counters and the scheduled-key set are
 * read and written directly. The synchronized open opens the store once per application context.
 * It tries EncryptedSharedPreferences with an AES256-GCM master key and falls back to a plain
 * private file, recording the reason in usingFallback and lastStoreError. Writes use apply, so
 * they show in memory at once and reach disk asynchronously.
 */
package `in`.obvelin.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * The app's stored settings: tokens, the cached widget payload and sync state.
 * Encrypted when the keystore allows it, otherwise a plain store of its own name
 * (Diagnostics reports which one is in use).
 */
class Prefs(ctx: Context) {
    /**
     * The application context is passed so that activities, receivers and the app all hit the same
     * cache entry.
     */
    private val sp = open(ctx.applicationContext)

    var rememberToken: String? by text("remember_token")
    var calendarToken: String? by text("calendar_token")
    var userName: String? by text("user_name")
    var widgetPayload: String? by text("widget_payload")
    var widgetEtag: String? by text("widget_etag")
    var perkCode: String? by text("perk_code")
    var perkStatus: String? by text("perk_status")
    var lastSyncError: String? by text("last_sync_error")

    var lastSyncAt: Long
        get() = sp.getLong("last_sync_at", 0L)
        set(v) = sp.edit().putLong("last_sync_at", v).apply()

    var lastArmedCount: Int
        get() = sp.getInt("last_armed_count", 0)
        set(v) = sp.edit().putInt("last_armed_count", v).apply()

    /**
     * toSet returns a copy, so callers can't change the stored set; a missing key gives an empty
     * set.
     */
    fun getScheduledKeys(): Set<String> = sp.getStringSet("scheduled_keys", null)?.toSet() ?: emptySet()

    fun setScheduledKeys(keys: Set<String>) = sp.edit().putStringSet("scheduled_keys", keys).apply()

    // Setting null removes the key.
    private fun text(key: String) = object : kotlin.properties.ReadWriteProperty<Prefs, String?> {
        override fun getValue(thisRef: Prefs, property: kotlin.reflect.KProperty<*>) = sp.getString(key, null)
        override fun setValue(thisRef: Prefs, property: kotlin.reflect.KProperty<*>, value: String?) {
            sp.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
        }
    }

    companion object {
        private const val NAME = "obvelin_prefs"

        /** True when the encrypted store couldn't be opened and the plain one is in use. */
        @Volatile var usingFallback = false
            private set

        /** Why the encrypted store couldn't be opened. */
        @Volatile var lastStoreError: String? = null
            private set

        // One store per application context, so every Prefs(ctx) sees the same values.
        private var cache: Pair<Context, SharedPreferences>? = null

        @Synchronized
        private fun open(app: Context): SharedPreferences {
            // The comparison is by identity: a different Context object replaces the cache entry
            // and reopens the store.
            cache?.let { if (it.first === app) return it.second }
            val store = runCatching {
                val key = MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
                EncryptedSharedPreferences.create(app, NAME, key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
            }.onSuccess { usingFallback = false; lastStoreError = null }
                .getOrElse {
                    // Any failure, keystore errors included, is caught here; the _plain suffix
                    // keeps the fallback file apart from the encrypted one.
                    usingFallback = true
                    lastStoreError = it.toString()
                    app.getSharedPreferences("${NAME}_plain", Context.MODE_PRIVATE)
                }
            cache = app to store
            return store
        }
    }
}
