/*
 * Stores the light, dark or system theme choice in its own SharedPreferences file and maps it to
 * AppCompatDelegate night modes. Each method that reads or writes calls init first, so prefs is
 * bound lazily; set writes and then applies, and applySaved re-applies whatever was stored.
 */
package com.welnonor.valink

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

/**
 * 界面主题：亮 / 暗 / 跟随系统。持久化到独立 SharedPreferences。
 *
 * 生效走 AppCompatDelegate.setDefaultNightMode（−1 即“跟随系统”）。
 */
object ThemePrefs {

    private const val PREFS = "lianlian_ui"
    private const val KEY_MODE = "theme_mode"

    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    /**
     * Null until init; once set it is bound to the application context, so no Activity is held.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    /** 当前存档模式：system / light / dark（默认跟随系统） */
    fun mode(context: Context): String {
        init(context)
        // An unknown stored string is returned unchanged; applyMode and labelRes treat anything
        // other than light or dark as system.
        return prefs?.getString(KEY_MODE, SYSTEM) ?: SYSTEM
    }

    /** 存档并立即生效 */
    fun set(context: Context, mode: String) {
        init(context)
        // apply() writes asynchronously, and applyMode runs right away without waiting for the
        // write to finish.
        prefs?.edit()?.putString(KEY_MODE, mode)?.apply()
        applyMode(mode)
    }

    fun applyMode(mode: String) {
        AppCompatDelegate.setDefaultNightMode(
            when (mode) {
                LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                DARK -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }

    /** 应用已存档的模式 */
    fun applySaved(context: Context) {
        applyMode(mode(context))
    }

    /** 模式对应的文案资源 */
    fun labelRes(mode: String): Int = when (mode) {
        LIGHT -> R.string.theme_light
        DARK -> R.string.theme_dark
        else -> R.string.theme_system
    }
}
