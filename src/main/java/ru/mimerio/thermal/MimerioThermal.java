/*
 * Exposes the device's thermal state, Battery Saver flag and an ADPF performance hint session to
 * Godot through a PowerManager that is fetched lazily. The thermal status is read once and
 * afterwards pushed by a platform listener, which updates the shared volatile status and emits a
 * signal. Headroom queries are throttled and cached. The hint session exists only between a
 * successful hintStart and hintStop, so hintTarget and hintReport do nothing outside that window.
 * onMainDestroy closes the session and unregisters the listener.
 */
package ru.mimerio.thermal;

import android.content.Context;
import android.os.Build;
import android.os.PerformanceHintManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executor;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

/**
 * Плагин Godot: тепловой статус и тепловой запас устройства, режим энергосбережения
 * и сессия Performance Hint (ADPF).
 *
 * <ul>
 *   <li>{@link #getThermalStatus()} = {@code PowerManager#getCurrentThermalStatus};
 *       изменения приходят сигналом {@code thermal_status_changed}.</li>
 *   <li>{@link #getThermalHeadroom(int)} = {@code PowerManager#getThermalHeadroom}
 *       (API 30+), значение кэшируется.</li>
 *   <li>Performance Hint Session = {@code ADPF} (API 31+): целевая и фактическая
 *       длительность кадра.</li>
 *   <li>{@link #isLowPowerMode()} = {@code PowerManager#isPowerSaveMode}.</li>
 * </ul>
 */
public class MimerioThermal extends GodotPlugin {
	/**
	 * Also returned as the plugin name, so changing it changes the name Godot sees.
	 */
	private static final String TAG = "MimerioThermal";
	/** Минимальный интервал между запросами теплового запаса, мс */
	private static final long HEADROOM_MIN_MS = 2000L;
	/**
	 * Carries one Integer, the new status value delivered by the thermal listener.
	 */
	private static final SignalInfo THERMAL_CHANGED = new SignalInfo("thermal_status_changed", Integer.class);
	/** Текущий тепловой статус; {@code -1} = ещё не прочитан */
	private volatile int status = -1;
	/**
	 * Set only by pm(); other methods use it directly only after pm() or thermalAvailable() has
	 * returned non-null.
	 */
	private PowerManager power;
	/** OnThermalStatusChangedListener или {@code Boolean.FALSE}, если регистрация не удалась */
	private Object listener;
	/** Кэшированное значение {@link #getThermalHeadroom(int)} */
	private float headroom = -1f;
	/**
	 * elapsedRealtime of the last headroom query; 0 means never queried, which forces the first
	 * call to query.
	 */
	private long headroomAt = 0L;
	/** Текущая PerformanceHintManager.Session - Object, т.к. тип появился в API 31. */
	private Object hintSession;
	/** Таргет, с которым работает hint-сессия; {@code 0} = сессия погашена/не создана */
	private long hintTargetNs = 0L;

	public MimerioThermal(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return TAG;
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return Collections.singleton(THERMAL_CHANGED);
	}

	/**
	 * @return лениво полученный {@link PowerManager} или {@code null}, если контекста нет
	 */
	private PowerManager pm() {
		// A null context leaves the field null, so the lookup is retried on the next call.
		if (power == null) {
			final Context context = getContext();
			if (context != null) {
				power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			}
		}
		return power;
	}

	/**
	 * @return {@code true}, если {@link PowerManager} доступен
	 */
	@UsedByGodot
	public boolean thermalAvailable() {
		return pm() != null;
	}

	/**
	 * Значение {@code PowerManager#getCurrentThermalStatus} или {@code -1}, если API ниже 29
	 * или {@link PowerManager} недоступен. При первом вызове регистрирует слушатель
	 * через {@link #startListener()}.
	 */
	@UsedByGodot
	public int getThermalStatus() {
		if (Build.VERSION.SDK_INT < 29 || !thermalAvailable()) return -1;
		// null means not attempted yet; Boolean.FALSE after a failed registration stops further
		// attempts.
		if (listener == null) startListener();
		// The platform is queried only while status is still -1; afterwards the value comes from
		// the listener callback.
		if (status < 0) status = power.getCurrentThermalStatus();
		return status;
	}

	/**
	 * Регистрирует слушатель теплового статуса, который обновляет {@code status}
	 * и шлёт сигнал {@code thermal_status_changed}.
	 */
	private void startListener() {
		try {
			// Runs the callback on whatever thread the platform delivers it on, with no handoff,
			// which is why status is volatile.
			final Executor executor = Runnable::run;
			final PowerManager.OnThermalStatusChangedListener l = st -> {
				status = st;
				emitSignal(THERMAL_CHANGED.getName(), st);
			};
			power.addThermalStatusListener(executor, l);
			// Kept so onMainDestroy can unregister the same instance.
			listener = l;
		} catch (Throwable t) {
			Log.w(TAG, "слушатель нагрева недоступен", t);
			listener = Boolean.FALSE;       // больше не пытаться
		}
	}

	/**
	 * @param forecastSec горизонт прогноза в секундах, ограничивается {@code [0..60]}
	 *                    ({@code 0} = текущее значение).
	 * @return тепловой запас (1 = достигнут лимит); {@code -1}, если API ниже 30,
	 *         {@link PowerManager} недоступен или запрос завершился ошибкой.
	 *         Значение обновляется не чаще раза в {@link #HEADROOM_MIN_MS} мс.
	 */
	@UsedByGodot
	public float getThermalHeadroom(int forecastSec) {
		if (Build.VERSION.SDK_INT < 30 || pm() == null) return -1f;
		final long now = SystemClock.elapsedRealtime();
		// Example: a query at t=10000 ms makes a call at 11500 return the cached value and a call
		// at 12000 query again. A different forecastSec inside that window still gets the cached
		// value.
		if (headroomAt == 0L || (now - headroomAt) >= HEADROOM_MIN_MS) {
			try {
				// Clamps the horizon, e.g. 90 becomes 60 and -5 becomes 0.
				final float h = power.getThermalHeadroom(Math.max(0, Math.min(60, forecastSec)));
				// A NaN result keeps the previous value, which is -1 before any valid reading.
				headroom = Float.isNaN(h) ? headroom : h;
			} catch (Throwable t) {
				headroom = -1f;
			}
			// Updated on failure too, so an error also waits the full interval before the next
			// try.
			headroomAt = now;
		}
		return headroom;
	}

	/** {@code true} — пользователь включил Battery Saver. */
	@UsedByGodot
	public boolean isLowPowerMode() {
		final PowerManager p = pm();
		return p != null && p.isPowerSaveMode();
	}

	// ------ ADPF: PerformanceHintManager.Session ------

	/**
	 * Стартует Performance Hint Session для текущего потока с таргетом
	 * {@code targetMs}. Если сессия уже есть, только обновляет таргет через
	 * {@link #hintTarget(double)}.
	 *
	 * @param targetMs таргет длительности кадра в мс
	 * @return {@code true}, если сессия создана или уже существует
	 */
	@UsedByGodot
	public boolean hintStart(double targetMs) {
		if (Build.VERSION.SDK_INT < 31) return false;
		if (hintSession != null) {
			hintTarget(targetMs);
			return true;
		}
		try {
			final Context context = getContext();
			PerformanceHintManager manager = context == null ? null : context.getSystemService(PerformanceHintManager.class);
			if (manager == null)
				return false;
			// A negative preferred rate is treated as hint sessions being unsupported.
			final long supportedNs = manager.getPreferredUpdateRateNanos();
			if (supportedNs < 0)
				return false;                              // hint-manager не поддерживается
			final long target = msToNs(targetMs);
			// The session covers only the calling thread's id, so it must be started from the
			// thread whose frame time is reported.
			final PerformanceHintManager.Session s = manager.createHintSession(new int[]{android.os.Process.myTid()}, target);
			if (s == null) return false;
			hintSession = s;
			hintTargetNs = target;
			return true;
		} catch (Throwable e) {
			Log.w(TAG, "Performance Hint недоступен", e);
			return false;
		}
	}

	/**
	 * @param targetMs новый таргет длительности кадра в мс
	 */
	@UsedByGodot
	public void hintTarget(double targetMs) {
		if (Build.VERSION.SDK_INT < 31 || hintSession == null)
			return;
		final long target = msToNs(targetMs);
		// Comparison is in whole nanoseconds, so targets that round to the same value skip the
		// platform call.
		if (target == hintTargetNs)
			return;
		try {
			((PerformanceHintManager.Session) hintSession).updateTargetWorkDuration(target);
			hintTargetNs = target;
		} catch (Throwable t) {
			// After a failure the session is gone; later target and report calls do nothing until
			// hintStart succeeds again.
			hintStop();     // при проблемах останавливаем сессию
		}
	}

	@UsedByGodot
	public void hintReport(double actualMs) {
		// Zero or negative durations are dropped without reaching the session.
		if (Build.VERSION.SDK_INT < 31 || hintSession == null || actualMs <= 0) return;
		try {
			((PerformanceHintManager.Session) hintSession).reportActualWorkDuration(msToNs(actualMs));
		} catch (Throwable t) {
			hintStop();
		}
	}

	@UsedByGodot
	public void hintStop() {
		final Object s = hintSession;
		// The fields are reset whether or not close succeeds, so repeated calls are harmless.
		if (Build.VERSION.SDK_INT >= 31 && s != null)
			try {
				((PerformanceHintManager.Session) s).close();
			} catch (Throwable ignored) {
			}
		hintSession = null;
		hintTargetNs = 0L;
	}

	@Override
	public void onMainDestroy() {
		hintStop();
		// Only a real listener is unregistered; null or Boolean.FALSE is skipped.
		if (listener instanceof PowerManager.OnThermalStatusChangedListener) {
			try {
				power.removeThermalStatusListener((PowerManager.OnThermalStatusChangedListener) listener);
			} catch (Throwable ignored) {
			}
		}
		// Reset so a later getThermalStatus would register a listener again.
		listener = null;
		super.onMainDestroy();
	}

	private static long msToNs(double ms) {
		// Example: 16.6 ms gives 16_600_000 ns; zero or negative input is raised to 1 ns.
		return Math.max(1L, (long) (ms * 1_000_000.0));
	}
}
