/*
 * Keeps app-wide settings in one private SharedPreferences file. Each property reads straight from
 * storage on every get and writes with apply() on every set, so nothing is cached in this object.
 * Every accessor resolves the store through App.instance. When a key is missing, the getter
 * returns a fixed default: DEFAULT_SERVER for server, an empty string for the other text values, 0
 * for userId, 1.0 for fontScale and false for both flags.
 */
package com.pelnonor.student

import android.content.Context
import android.content.SharedPreferences

/** 进程级配置（服务器地址、登录状态等），key-value 轻量存储。 */
object Prefs {
    /**
     * Every property shares this file name; changing it would point all reads at a new, empty
     * file, so every value would fall back to its default.
     */
    private const val NAME = "pelnonor"
    const val DEFAULT_SERVER = "https://app-server.example"

    /**
     * MODE_PRIVATE limits the file to this app. The lookup is repeated on each access rather than
     * held in a field.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /**
     * The elvis fallback only satisfies Kotlin's nullability, because getString already returns
     * the given default when the key is absent.
     */
    var server: String
        get() = sp(App.instance).getString("server", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) = sp(App.instance).edit().putString("server", v).apply()

    /** 已登录的手机号。 */
    var phone: String
        get() = sp(App.instance).getString("phone", "") ?: ""
        set(v) = sp(App.instance).edit().putString("phone", v).apply()

    /**
     * A value of 0 means no user id has been stored yet.
     */
    var userId: Int
        get() = sp(App.instance).getInt("user_id", 0)
        set(v) = sp(App.instance).edit().putInt("user_id", v).apply()

    var userName: String
        get() = sp(App.instance).getString("user_name", "") ?: ""
        set(v) = sp(App.instance).edit().putString("user_name", v).apply()

    /** 登录令牌。 */
    var token: String
        get() = sp(App.instance).getString("token", "") ?: ""
        set(v) = sp(App.instance).edit().putString("token", v).apply()

    /** 已绑定的心率手环 MAC。 */
    var bandMac: String
        get() = sp(App.instance).getString("band_mac", "") ?: ""
        set(v) = sp(App.instance).edit().putString("band_mac", v).apply()

    /** 文字缩放比例，默认 1.0。 */
    var fontScale: Float
        get() = sp(App.instance).getFloat("font_scale", 1.0f)
        set(v) = sp(App.instance).edit().putFloat("font_scale", v).apply()

    /** 是否镜像显示画面，默认关闭。 */
    var mirror: Boolean
        get() = sp(App.instance).getBoolean("mirror", false)
        set(v) = sp(App.instance).edit().putBoolean("mirror", v).apply()

    /** 是否使用模拟心率，默认关闭。 */
    var fakeHr: Boolean
        get() = sp(App.instance).getBoolean("fake_hr", false)
        set(v) = sp(App.instance).edit().putBoolean("fake_hr", v).apply()
}
