/*
 * The host's part of a game session, as a script would drive the plugins: run with
 * mvn -B test -Dtest=PluginsExample
 */
package com.syvora.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import com.syvora.game.stubs.GodotHostActivity;
import com.syvora.game.stubs.ShadowDevicePowerManager;
import com.syvora.game.stubs.ShadowGodotPlugin;
import com.syvora.game.stubs.ShadowPerformanceHintManager;

import org.godotengine.godot.plugin.GodotPluginRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.mimerio.thermal.MimerioThermal;

@RunWith(RobolectricTestRunner.class)
public class PluginsExample {
	@Test
	public void run() {
		// start() resets the Godot singleton, the registry and the shadows' recorded calls,
		// headroom and sessions, so it must run before any plugin is looked up.
		final GodotPluginRegistry registry = GodotHostActivity.start();
		final ScreenPin pin = (ScreenPin) registry.getPlugin("ScreenPin");
		final MimerioThermal thermal = (MimerioThermal) registry.getPlugin("MimerioThermal");
		System.out.println("loaded: ScreenPin -> " + pin + ", MimerioThermal -> " + thermal);
		System.out.println("registered signals: " + ShadowGodotPlugin.signals);

		pin.pin();
		// Runs any work that pin() posted to the main looper, so isPinned() reads the state after
		// that work.
		ShadowLooper.idleMainLooper();
		System.out.println("ScreenPin.pin(); isPinned() -> " + pin.isPinned());
		pin.unpin();
		ShadowLooper.idleMainLooper();
		System.out.println("ScreenPin.unpin(); isPinned() -> " + pin.isPinned());

		System.out.println("MimerioThermal.thermalAvailable() -> " + thermal.thermalAvailable());
		System.out.println("MimerioThermal.isLowPowerMode() -> " + thermal.isLowPowerMode());
		final PowerManager power = RuntimeEnvironment.getApplication().getSystemService(PowerManager.class);
		// Robolectric's shadow notifies registered thermal listeners on each status change; LIGHT
		// is 1, SEVERE 3 and MODERATE 2.
		shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
		System.out.println("MimerioThermal.getThermalStatus() -> " + thermal.getThermalStatus());
		shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
		shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
		System.out.println("device went to 3, then 2; getThermalStatus() -> " + thermal.getThermalStatus());
		// Each entry comes from nativeEmitSignal in ShadowGodotPlugin, so this shows which status
		// changes reached the engine as signals.
		System.out.println("signals the engine received: " + ShadowGodotPlugin.emitted);
		// ShadowDevicePowerManager returns this static on each headroom query and records that
		// query's forecast seconds.
		ShadowDevicePowerManager.headroom = 0.4f;
		System.out.println("device headroom 0.4; getThermalHeadroom(10) -> " + thermal.getThermalHeadroom(10));
		// Advancing the clock by 2 s makes the next query go to the device again;
		// MimerioThermalTest shows answers are cached for 2000 ms.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		ShadowDevicePowerManager.headroom = 0.9f;
		System.out.println("2 s later, device headroom 0.9; getThermalHeadroom(10) -> " + thermal.getThermalHeadroom(10));

		// Takes milliseconds; the hint session receives nanoseconds, so 16.6 ms is 16_600_000 ns.
		System.out.println("MimerioThermal.hintStart(16.6) -> " + thermal.hintStart(16.6));
		thermal.hintReport(15.2);
		thermal.hintReport(18.4);
		thermal.hintTarget(11.1);
		// After the stop, the session's toString ends with ", closed".
		thermal.hintStop();
		System.out.println("reported 15.2 and 18.4 ms, retargeted to 11.1 ms, stopped; the hint service has "
				+ ShadowPerformanceHintManager.sessions);
	}
}
