/*
 * Lets Godot scripts enter, leave and query Android lock task mode; pin and unpin run on the UI
 * thread, while the query reads ActivityManager state on the caller's thread.
 */
package com.syvora.game

import android.content.Context

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class ScreenPin(godot: Godot) : GodotPlugin(godot) {
    override fun getPluginName() = "ScreenPin"

    @UsedByGodot
    fun pin() {
        val act = activity ?: return
        act.runOnUiThread {
            // Starts only when no lock task mode is active; errors are swallowed, so callers check
            // isPinned for the outcome.
            try { if (!pinned()) act.startLockTask() } catch (_: Exception) {}
        }
    }

    @UsedByGodot
    fun unpin() {
        val act = activity ?: return
        act.runOnUiThread {
            try { act.stopLockTask() } catch (_: Exception) {}
        }
    }

    @UsedByGodot
    fun isPinned(): Boolean = pinned()

    private fun pinned(): Boolean {
        val act = activity ?: return false
        return try {
            val am = act.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
            // Any mode other than none, pinned or locked, counts.
            am.lockTaskModeState != android.app.ActivityManager.LOCK_TASK_MODE_NONE
        } catch (_: Exception) {
            false
        }
    }
}
