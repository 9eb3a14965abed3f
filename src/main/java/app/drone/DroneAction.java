/*
 * Lists the drone actions a user can trigger. Each one carries a string resource id and three
 * flags that say whether it is enabled, runs immediately and skips confirmation; callers read the
 * public final fields directly.
 */
package app.drone;

import com.aldero.tellomea.R;

public enum DroneAction {
	TOGGLE_SPEEDMODE(R.string.telloaction_TOGGLE_SPEEDMODE,false,false,false),
	START_MOTORS(R.string.telloaction_START_MOTORS,true,false,false),
	TAKEOFF_LAND(R.string.telloaction_TAKEOFF_LAND,true,false,false),
	THROW_TAKEOFF_HAND_LAND(R.string.telloaction_THROW_TAKEOFF_HAND_LAND,true,false,false),
	SHUTTER(R.string.telloaction_SHUTTER,true,false,false),
	SELF_TIMER(R.string.telloaction_SELF_TIMER,true,false,false),
	TOGGLE_CAM_CONTINUOUS(R.string.telloaction_TOGGLE_CAM_CONTINUOUS,true,false,false),
	TOGGLE_CAM_MODE(R.string.telloaction_TOGGLE_CAM_MODE,false,false,false),
	CAM_MODE_PHOTO(R.string.telloaction_CAM_MODE_PHOTO,false,false,false),
	CAM_MODE_VIDEO(R.string.telloaction_CAM_MODE_VIDEO,false,false,false),
	INC_EXPOSURE(R.string.telloaction_INC_EXPOSURE,false,false,false),
	DEC_EXPOSURE(R.string.telloaction_DEC_EXPOSURE,false,false,false),
	INC_BITRATE(R.string.telloaction_INC_BITRATE,false,false,false),
	DEC_BITRATE(R.string.telloaction_DEC_BITRATE,false,false,false),
	RATE_LIMIT(R.string.telloaction_RATE_LIMIT,false,false,true),
	RATE_BOOST(R.string.telloaction_RATE_BOOST,false,false,true),
	PANIC(R.string.telloaction_PANIC,false,false,true),
	RTH(R.string.telloaction_RTH,true,true,false),
	TOGGLE_FOLLOW_TERRAIN(R.string.telloaction_FOLLOWTERRAIN,true,true,false),
	TOGGLE_CINE(R.string.telloaction_TOGGLE_CINE,false,false,false)

	;
	public final boolean noConfirm;
	public final boolean immediate;
	public final boolean enabled;

	/**
	 * Arguments come in the order enabled, immediate, noConfirm, which differs from the order the
	 * fields are declared in. For example RTH passes true, true, false, so it is enabled and
	 * immediate but still asks for confirmation.
	 */
	DroneAction(int resid, boolean enabled, boolean immediate, boolean noConfirm) {
		this.noConfirm = noConfirm;
		this.immediate = immediate;
		this.enabled = enabled;
	}
}
