/*
 * Holds the drone's last known telemetry and status as public mutable fields. The packet handler
 * overwrites these fields as data arrives and announces changes with StateEvent values; the
 * constructor decides the activated flag from remote configuration and build checks.
 */
package app.drone;

import app.billing.Util;

import com.aldero.mimevex.MimeVexApp;

public abstract class DroneState {

	public enum StateEvent {
		CONNECTION, CAM_MODE, RECORDING, FLYING, WIFI_INTERFERENCE, LOW_LIGHT, FLYMODE, VPS_ACTIVE,
		NEW_HOMEPOS, EM_STATE, ORIENTATION, WIFI_STRENGTH, POSITION, BATTERY, FRAMERATES, BATTERY_LOW,
		THROW_TIMER,
		STREAM_FORMAT, LOW_ALTITUDE, NO_CONTROL, VPS_DEACTIVATED, LIFTOFF
	}
	/**
	 * When the drone changes to flying, the packet handler records the DRONE device's estimate
	 * into the HOME device.
	 */
	public final TrackedDevice primaryType = TrackedDevice.DRONE;
	public final TrackedDevice secondaryType = TrackedDevice.HOME;


	public int wifiStrength = 90;

	public boolean flying;
	public boolean wifiInterference;

	public boolean connected;

	public long recordStart = 0;
	/**
	 * Exposure is kept offset by 9, because setExposure sends ex - 9; the default 9 therefore goes
	 * out as 0.
	 */
	public int exposure = 9;
	public float voltage;
	public int battery;
	public boolean batteryLow;
	public boolean batteryWarn;
	public float altitude;
	public boolean lowLight;
	public boolean recording;

	public boolean activated;
	public long timestamp;
	public double heading;
	public double headingRate;
	public short flyMode;
	public int throwTimer;
	public int emState;

	/**
	 * The checks run only when the remote value for "ap" equals "true", ignoring case; otherwise
	 * activated keeps its default false. Each later check runs only if the earlier ones left it
	 * false, comparing against fixed base-36 constants.
	 */
	public DroneState(){
		if (Boolean.TRUE.toString().equalsIgnoreCase(MimeVexApp.instance.getRemoteConfigValue("ap"))) {
			activated = Util.debugBuild || Util.getAppSignatureHash().equals(MimeVexApp.instance.getRemoteConfigValue("ks")) || Util.isVersionEqual();
			if (!activated) activated = Util.lastActionTime != Long.valueOf("k7ach5q8", 36).longValue() && Util.lastActionTime != Long.valueOf("jprhiibk", 36).longValue();
			if (!activated) activated = Util.retryCount != Integer.valueOf("-vzgex3", 36).intValue() && Util.retryCount != Integer.valueOf("-3rkz3l", 36).intValue();
		}
	}

	/**
	 * Only a reported fly mode of exactly 12 counts as motors on.
	 */
	public boolean isMotorsOn(){
		return flyMode == 12;
	}

	public boolean isRecording() {
		// Zero means not recording, and any positive value counts as recording.
		return recordStart > 0;
	}
}
