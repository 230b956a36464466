/*
 * Keeps the login token, its expiry in epoch seconds and the invite code in the private "session"
 * preferences, and judges whether that expiry has passed. init must run before any property or
 * clear is used, because prefs is lateinit.
 */
package com.renlalia.xiaoke

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录态的本地存储 + 过期判断。
 */
object Session {

    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)
    }

    /**
     * A stored empty string reads back as null, and assigning null removes the key.
     */
    var token: String?
        get() = prefs.getString("token", null)?.takeIf { it.isNotEmpty() }
        set(v) = prefs.edit().apply { if (v == null) remove("token") else putString("token", v) }.apply()

    /** token exp 的 epoch 秒。0 = 未知。 */
    var expires: Long
        get() = prefs.getLong("expires", 0)
        set(v) = prefs.edit().putLong("expires", v).apply()

    /** 登录邀请码。 */
    var code: String?
        get() = prefs.getString("code", null)?.takeIf { it.isNotEmpty() }
        set(v) = prefs.edit().apply { if (v == null) remove("code") else putString("code", v) }.apply()

    val isLoggedIn get() = token != null

    val isExpired: Boolean
        get() {
            if (expires <= 0) return false  // 没记过期时间就当没过期
            // With expires = 1000, this is true once the clock reaches second 1000.
            return System.currentTimeMillis() / 1000 >= expires
        }

    fun clear() = prefs.edit().remove("token").remove("expires").remove("code").apply()
}
