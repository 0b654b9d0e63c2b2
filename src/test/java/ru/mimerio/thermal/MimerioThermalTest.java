/*
 * Tests MimerioThermal against Robolectric's PowerManager shadow and the headroom and hint-service
 * shadows. start() resets each test to NaN headroom, an empty forecast list, no sessions and a
 * preferred rate of 16_666_666 ns. Tests then drive the device side and check what the plugin
 * returned, signalled or sent on.
 */
package ru.mimerio.thermal;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.PowerManager;
import android.os.Process;

import com.syvora.game.stubs.GodotHostActivity;
import com.syvora.game.stubs.ShadowDevicePowerManager;
import com.syvora.game.stubs.ShadowGodotPlugin;
import com.syvora.game.stubs.ShadowPerformanceHintManager;
import com.syvora.game.stubs.ShadowPerformanceHintManager.Session;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MimerioThermalTest {
	private MimerioThermal thermal;
	private ShadowPowerManager device;

	@Before
	public void start() {
		thermal = (MimerioThermal) GodotHostActivity.start().getPlugin("MimerioThermal");
		// The shadow sets battery saver and thermal status and lists the registered thermal
		// listeners.
		device = shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class));
	}

	@Test
	public void lowPowerModeFollowsBatterySaver() {
		assertTrue(thermal.thermalAvailable());
		device.setIsPowerSaveMode(true);
		assertTrue(thermal.isLowPowerMode());
		device.setIsPowerSaveMode(false);
		assertFalse(thermal.isLowPowerMode());
	}

	@Test
	public void statusFollowsTheDeviceAndEachChangeIsSignalled() {
		// Status 2 is set before any listener exists; the first getThermalStatus registers one, so
		// only the later change to 4 is emitted as a signal.
		device.setCurrentThermalStatus(2);
		assertEquals(2, thermal.getThermalStatus());
		device.setCurrentThermalStatus(4);
		assertEquals(4, thermal.getThermalStatus());
		assertEquals(List.of("MimerioThermal.thermal_status_changed[4]"), ShadowGodotPlugin.emitted);
		// onMainDestroy removes the listener, and the next status query registers exactly one
		// again.
		thermal.onMainDestroy();
		assertTrue(device.getThermalStatusListeners().isEmpty());
		thermal.getThermalStatus();
		assertEquals(1, device.getThermalStatusListeners().size());
	}

	@Test
	public void noThermalStatusBeforeAndroid10() {
		// 28 is Android 9. SDK_INT is restored to 35 before the assert, so a failed assert cannot
		// leave it at 28 for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		device.setCurrentThermalStatus(2);
		final int status = thermal.getThermalStatus();
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		assertEquals(-1, status);
	}

	@Test
	public void headroomIsClampedCachedForTwoSecondsAndKeptOverNaN() {
		// The forecast is clamped to 0..60: 90 is sent as 60 and -5 as 0. The first answer is NaN,
		// and the test expects -1 for it.
		assertEquals(-1f, thermal.getThermalHeadroom(90), 0f);
		ShadowDevicePowerManager.headroom = 0.5f;
		ShadowLooper.idleMainLooper(2000, MILLISECONDS);
		assertEquals(0.5f, thermal.getThermalHeadroom(-5), 0f);
		ShadowDevicePowerManager.headroom = 0.7f;
		ShadowLooper.idleMainLooper(1999, MILLISECONDS);
		// At 1999 ms the cached 0.5 is returned and the device is not queried, so forecasts gain
		// no entry.
		assertEquals(0.5f, thermal.getThermalHeadroom(10), 0f);
		assertEquals(List.of(60, 0), ShadowDevicePowerManager.forecasts);
		ShadowLooper.idleMainLooper(1, MILLISECONDS);
		assertEquals(0.7f, thermal.getThermalHeadroom(10), 0f);
		ShadowDevicePowerManager.headroom = Float.NaN;
		ShadowLooper.idleMainLooper(2000, MILLISECONDS);
		// A NaN reading leaves the last value, 0.7, in place, although the device was queried.
		assertEquals(0.7f, thermal.getThermalHeadroom(10), 0f);
		assertEquals(List.of(60, 0, 10, 10), ShadowDevicePowerManager.forecasts);
	}

	@Test
	public void hintSessionTakesTargetsAndPositiveReports() {
		assertTrue(thermal.hintStart(16.6));
		// A second start still leaves one session.
		assertTrue(thermal.hintStart(20));
		thermal.hintTarget(20);
		// A target of 0 reaches the session as 1 ns, and one 20 ms entry results from the two
		// calls with 20, so the targets are 16_600_000, 20_000_000 and 1.
		thermal.hintTarget(0);
		thermal.hintReport(20);
		// Reports of 0 and -3 are dropped; only 20 ms is sent.
		thermal.hintReport(0);
		thermal.hintReport(-3);
		assertEquals(1, ShadowPerformanceHintManager.sessions.size());
		final Session session = ShadowPerformanceHintManager.sessions.get(0);
		// The session covers only the calling thread.
		assertArrayEquals(new int[]{Process.myTid()}, session.threadIds);
		assertEquals(List.of(16_600_000L, 20_000_000L, 1L), session.targetsNs);
		assertEquals(List.of(20_000_000L), session.reportedNs);
	}

	@Test
	public void hintStopAndDestroyCloseTheSession() {
		thermal.hintStart(16.6);
		thermal.hintStop();
		// After hintStop, target updates and reports reach the closed session no more.
		thermal.hintTarget(20);
		thermal.hintReport(20);
		final Session stopped = ShadowPerformanceHintManager.sessions.get(0);
		assertTrue(stopped.closed);
		assertEquals(List.of(16_600_000L), stopped.targetsNs);
		assertTrue(stopped.reportedNs.isEmpty());
		thermal.hintStart(16.6);
		// onMainDestroy closes the second session, at index 1.
		thermal.onMainDestroy();
		assertTrue(ShadowPerformanceHintManager.sessions.get(1).closed);
	}

	@Test
	public void noHintSessionOnADeviceWithoutHintSupport() {
		// A negative preferred rate means no hint support; hintStart returns false and creates no
		// session.
		ShadowPerformanceHintManager.preferredRateNs = -1L;
		assertFalse(thermal.hintStart(16.6));
		assertTrue(ShadowPerformanceHintManager.sessions.isEmpty());
	}
}
