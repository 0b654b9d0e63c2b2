/*
 * Tests ScreenPin and plugin loading through a Godot host that the @Before method rebuilds for
 * each test. GodotHostActivity.start() clears the Godot singleton, the plugin registry and the
 * recorded engine calls, so the lists in ShadowGodotPlugin hold only what this test's start-up
 * registered. Pin tests run the main looper before reading the lock-task state.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;

import com.syvora.game.stubs.GodotHostActivity;
import com.syvora.game.stubs.ShadowGodotPlugin;

import java.util.List;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ru.mimerio.thermal.MimerioThermal;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private GodotPluginRegistry registry;
	private ScreenPin pin;
	private ActivityManager activityManager;

	@Before
	public void start() {
		registry = GodotHostActivity.start();
		pin = (ScreenPin) registry.getPlugin("ScreenPin");
		// This is the activity that start() passed to initEngine, so its ActivityManager shadow is
		// the one ScreenPin's lock-task calls reach.
		activityManager = Godot.getInstance(RuntimeEnvironment.getApplication()).getActivity()
				.getSystemService(ActivityManager.class);
	}

	@Test
	public void godotLoadsBothPluginsFromTheManifestAndRegistersThem() {
		assertTrue(registry.getPlugin("MimerioThermal") instanceof MimerioThermal);
		// Exact equality: across both plugins, only one signal may be registered, and its
		// parameter types are recorded as class names.
		assertEquals(List.of("MimerioThermal.thermal_status_changed[java.lang.Integer]"), ShadowGodotPlugin.signals);
		// containsAll lets a plugin register more methods than those listed without failing.
		assertTrue(ShadowGodotPlugin.methods.containsAll(List.of("ScreenPin.pin", "ScreenPin.unpin",
				"ScreenPin.isPinned", "MimerioThermal.thermalAvailable", "MimerioThermal.getThermalStatus",
				"MimerioThermal.getThermalHeadroom", "MimerioThermal.isLowPowerMode", "MimerioThermal.hintStart",
				"MimerioThermal.hintTarget", "MimerioThermal.hintReport", "MimerioThermal.hintStop")));
	}

	@Test
	public void pinAndUnpin() {
		pin.pin();
		ShadowLooper.idleMainLooper();
		assertTrue(pin.isPinned());
		pin.unpin();
		ShadowLooper.idleMainLooper();
		assertFalse(pin.isPinned());
	}

	@Test
	public void pinLeavesALockTaskModeThatIsAlreadyOn() {
		// With the device already pinned before pin() runs, the test expects the pinned state to
		// be left as it is.
		shadowOf(activityManager).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_PINNED);
		pin.pin();
		ShadowLooper.idleMainLooper();
		assertEquals(ActivityManager.LOCK_TASK_MODE_PINNED, activityManager.getLockTaskModeState());
	}

	@Test
	public void withoutAnActivityNothingHappens() {
		// Clearing INSTANCE means the next getInstance call returns a Godot that initEngine never
		// gave a host activity, so this ScreenPin has no activity to act on.
		ReflectionHelpers.setStaticField(Godot.class, "INSTANCE", null);
		final ScreenPin alone = new ScreenPin(Godot.getInstance(RuntimeEnvironment.getApplication()));
		alone.pin();
		alone.unpin();
		ShadowLooper.idleMainLooper();
		assertFalse(alone.isPinned());
	}
}
