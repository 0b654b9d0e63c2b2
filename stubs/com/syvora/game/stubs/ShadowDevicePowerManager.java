/*
 * Stand-in for the device's thermal service: Robolectric's PowerManager shadow, with the listener
 * registration that takes an executor and the thermal headroom that a test or the example sets.
 */
package com.syvora.game.stubs;

import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

@Implements(PowerManager.class)
public class ShadowDevicePowerManager extends ShadowPowerManager {
	/** The device's headroom; NaN is what a device answers before it has a reading. */
	public static float headroom;
	/** The forecast horizon of each headroom query, in seconds. */
	public static final List<Integer> forecasts = new ArrayList<>();

	static void resetHeadroom() {
		headroom = Float.NaN;
		forecasts.clear();
	}

	@Implementation
	protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
		addThermalStatusListener(listener);
	}

	@Implementation
	protected float getThermalHeadroom(int forecastSeconds) {
		forecasts.add(forecastSeconds);
		return headroom;
	}
}
