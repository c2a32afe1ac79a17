/*
 * Wraps the app's default SharedPreferences in typed getters and setters keyed by string. Every
 * write opens an editor and calls commit, so the value is saved synchronously before the method
 * returns. Doubles have no native preference type and are stored as their 64-bit long bits.
 */
package com.vellevio.commons.storage

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.vellevio.commons.application.App

object Storage {
    /**
     * Created on first access to the object, so App.getContext() must already return a context by
     * then.
     */
    private val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(App.getContext())

    fun getString(key: String, defaultValue: String?) =
        preferences.getString(key, defaultValue)

    fun putString(key: String, stringValue: String) {
        val editor = preferences.edit()
        editor.putString(key, stringValue)
        editor.commit()
    }

    fun getInt(key: String, defaultValue: Int): Int =
        preferences.getInt(key, defaultValue)

    fun getFloat(key: String, defaultValue: Float): Float =
        preferences.getFloat(key, defaultValue)

    /**
     * The default is encoded to bits and decoded back, so a missing key returns defaultValue
     * unchanged; for example, 1.5 is stored as 0x3FF8000000000000.
     */
    fun getDouble(key: String, defaultValue: Double): Double =
        preferences.getLong(key, java.lang.Double.doubleToLongBits(defaultValue))
            .let { java.lang.Double.longBitsToDouble(it) }

    fun putInt(key: String, intValue: Int) {
        val editor = preferences.edit()
        editor.putInt(key, intValue)
        editor.commit()
    }

    fun getLong(key: String, defaultValue: Long): Long =
        preferences.getLong(key, defaultValue)

    fun putFloat(key: String, floatValue: Float) {
        val editor = preferences.edit()
        editor.putFloat(key, floatValue)
        editor.commit()
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        preferences.getBoolean(key, defaultValue)

    fun putDouble(key: String, doubleValue: Double) {
        val editor = preferences.edit()
        // Raw bits keep the exact NaN payload; getDouble reverses this with longBitsToDouble.
        editor.putLong(key, java.lang.Double.doubleToRawLongBits(doubleValue))
        editor.commit()
    }

    fun putLong(key: String, longValue: Long) {
        val editor = preferences.edit()
        editor.putLong(key, longValue)
        editor.commit()
    }

    fun putBoolean(key: String, booleanValue: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(key, booleanValue)
        editor.commit()
    }

    fun getStringOrNull(key: String) =
        getString(key, null)

    /**
     * Missing keys read as -1, so a stored -1 cannot be told apart from an absent key.
     */
    fun getLong(key: String): Long = getLong(key, -1)

    fun getInt(key: String): Int = getInt(key, -1)

    fun getFloat(key: String): Float = getFloat(key, -1F)

    fun getDouble(key: String): Double = getDouble(key, -1.0)

    fun getBoolean(key: String): Boolean = getBoolean(key, false)

    fun remove(key: String) {
        val editor = preferences.edit()
        editor.remove(key)
        editor.commit()
    }
}
