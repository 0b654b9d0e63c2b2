/*
 * Stand-in for Godot's native engine, which is built for Android and cannot run here: a Robolectric
 * shadow of GodotPlugin's natives that accepts every plugin and keeps what the engine was told.
 */
package com.syvora.game.stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.godotengine.godot.plugin.GodotPlugin;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GodotPlugin.class)
public class ShadowGodotPlugin {
	/** "Plugin.method", one for each registered method. */
	public static final List<String> methods = new ArrayList<>();
	/** "Plugin.signal[parameter types]", one for each registered signal. */
	public static final List<String> signals = new ArrayList<>();
	/** "Plugin.signal[arguments]", one for each signal the engine received. */
	public static final List<String> emitted = new ArrayList<>();

	static void reset() {
		methods.clear();
		signals.clear();
		emitted.clear();
	}

	@Implementation
	protected static boolean nativeRegisterSingleton(String name, Object object) {
		return true;
	}

	@Implementation
	protected static void nativeRegisterMethod(String plugin, String method, String returnType, String[] paramTypes) {
		methods.add(plugin + "." + method);
	}

	@Implementation
	protected static void nativeRegisterSignal(String plugin, String signal, String[] paramTypes) {
		signals.add(plugin + "." + signal + Arrays.toString(paramTypes));
	}

	@Implementation
	protected static void nativeEmitSignal(String plugin, String signal, Object[] args) {
		emitted.add(plugin + "." + signal + Arrays.toString(args));
	}
}
