/*
 * Stand-in for the device's ADPF hint service: a Robolectric shadow of PerformanceHintManager's
 * natives that keeps each session it was asked for.
 */
package com.syvora.game.stubs;

import android.os.PerformanceHintManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PerformanceHintManager.class)
public class ShadowPerformanceHintManager {
	/** The device's preferred update rate; negative on a device without hint support. */
	public static long preferredRateNs;
	/** The sessions created since the last start, in order. */
	public static final List<Session> sessions = new ArrayList<>();
	/**
	 * Every session ever created; a session's pointer is its place here plus one, so a session
	 * that the garbage collector closes after a restart does not touch a newer one.
	 */
	private static final List<Session> all = new ArrayList<>();

	public static final class Session {
		public final int[] threadIds;
		/** The creation target, then each update. */
		public final List<Long> targetsNs = new ArrayList<>();
		public final List<Long> reportedNs = new ArrayList<>();
		public boolean closed;

		Session(int[] threadIds, long targetNs) {
			this.threadIds = threadIds.clone();
			targetsNs.add(targetNs);
		}

		@Override
		public String toString() {
			return "threads " + Arrays.toString(threadIds) + ", targets " + targetsNs
					+ ", reported " + reportedNs + (closed ? ", closed" : "");
		}
	}

	static void reset() {
		preferredRateNs = 16_666_666L;
		sessions.clear();
	}

	@Implementation
	protected static long nativeAcquireManager() {
		return 1L;
	}

	@Implementation
	protected static long nativeGetPreferredUpdateRateNanos(long manager) {
		return preferredRateNs;
	}

	@Implementation
	protected static long nativeCreateSession(long manager, int[] threadIds, long targetNs) {
		final Session session = new Session(threadIds, targetNs);
		sessions.add(session);
		all.add(session);
		return all.size();
	}

	@Implementation
	protected static void nativeUpdateTargetWorkDuration(long session, long targetNs) {
		all.get((int) session - 1).targetsNs.add(targetNs);
	}

	@Implementation
	protected static void nativeReportActualWorkDuration(long session, long actualNs) {
		all.get((int) session - 1).reportedNs.add(actualNs);
	}

	@Implementation
	protected static void nativeCloseSession(long session) {
		all.get((int) session - 1).closed = true;
	}
}
