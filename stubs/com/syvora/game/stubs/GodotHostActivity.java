/*
 * Stand-in for the Godot app that hosts the plugins: an Activity that is the GodotHost, a render
 * view that runs render-thread work at once, and start(), which does the host's part of a Godot
 * start-up around Godot's own Java layer (its native engine is ShadowGodotPlugin).
 */
package com.syvora.game.stubs;

import android.app.Activity;
import android.view.SurfaceView;

import java.util.Collections;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotHost;
import org.godotengine.godot.GodotRenderView;
import org.godotengine.godot.input.GodotInputHandler;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class GodotHostActivity extends Activity implements GodotHost {
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public Godot getGodot() {
		return Godot.getInstance(this);
	}

	/**
	 * Starts Godot as a new app process would, loads the manifest's plugins and registers them
	 * with the engine stand-in.
	 *
	 * @return Godot's registry of the loaded plugins
	 */
	public static GodotPluginRegistry start() {
		ReflectionHelpers.setStaticField(Godot.class, "INSTANCE", null);
		ReflectionHelpers.setStaticField(GodotPluginRegistry.class, "instance", null);
		ShadowGodotPlugin.reset();
		ShadowDevicePowerManager.resetHeadroom();
		ShadowPerformanceHintManager.reset();
		final GodotHostActivity host = Robolectric.buildActivity(GodotHostActivity.class).setup().get();
		final Godot godot = host.getGodot();
		godot.initEngine(host, Collections.emptyList(), Collections.emptySet());
		godot.setRenderView(new RenderView());
		final GodotPluginRegistry registry = GodotPluginRegistry.getPluginRegistry();
		for (GodotPlugin plugin : registry.getAllPlugins())
			plugin.onRegisterPluginWithGodotNative();
		return registry;
	}

	/** Runs queued work at once, as if the render thread were idle. */
	private static final class RenderView implements GodotRenderView {
		@Override
		public void queueOnRenderThread(Runnable action) {
			action.run();
		}

		@Override
		public SurfaceView getView() {
			return null;
		}

		@Override
		public GodotInputHandler getInputHandler() {
			return null;
		}

		@Override
		public boolean blockingExitRenderer(long timeMs) {
			return true;
		}

		@Override
		public boolean canCapturePointer() {
			return false;
		}

		@Override
		public void startRenderer() {}

		@Override
		public void onActivityPaused() {}

		@Override
		public void onActivityStopped() {}

		@Override
		public void onActivityResumed() {}

		@Override
		public void onActivityStarted() {}

		@Override
		public void configurePointerIcon(int id, String path, float x, float y) {}

		@Override
		public void setPointerIcon(int id) {}
	}
}
