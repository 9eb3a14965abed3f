/*
 * Holds the four stick axes as raw and scaled values, plus flags that change what the getters
 * report. Each setter stores a clamped raw and a clamped scaled value and returns whether the
 * scaled value changed. The getters apply zeroed, then dampened, then boosted, in that order of
 * precedence.
 */
package app.control;

import app.billing.Util;

public class StickState
{
	public float pitch;
	public float roll;
	public float yaw;
	public float throttle;
	
	public float pitchRaw;
	public float rollRaw;
	public float yawRaw;
	public float throttleRaw;
	
	/**
	 * isOverridden reads imploded and zeroed, but only zeroed changes what the getters return.
	 */
	public boolean imploded, zeroed, locked;
	
	public boolean boosted = false, dampened = false;
	
	public String label;
	
	public StickState(final String label){this.label = label;}
	
	/**
	 * zeroed wins over everything and dampened wins over boosted. A pitch of 0.7 reads 0.35 when
	 * dampened, even if boosted is also set. With only boosted set, it is doubled to 1.4 before
	 * clamp.
	 */
	public float getPitch()
	{
		if(zeroed)
			return 0;
		else if(dampened)
			return pitch / 2;
		else if(boosted)
			return clamp(pitch * 2);
		else
			return pitch;
	}
	
	public float clamp(float val)
	{
		return Util.clamp(val, -1, 1);
	}
	
	/**
	 * imploded, locked and label are not copied, so the target keeps its own override flags and
	 * label.
	 */
	public void copyFrom(StickState other)
	{
		this.pitch = other.pitch;
		this.roll = other.roll;
		this.yaw = other.yaw;
		this.throttle = other.throttle;
		this.pitchRaw = other.pitchRaw;
		this.rollRaw = other.rollRaw;
		this.yawRaw = other.yawRaw;
		this.throttleRaw = other.throttleRaw;
		this.zeroed = other.zeroed;
		this.boosted = other.boosted;
		this.dampened = other.dampened;
	}
	
	public final boolean setPitch(final float raw, final float percent)
	{
		pitchRaw = clamp(raw);
		
		final float floatPercent = clamp(percent);
		
		// Only the scaled value decides the result. A call with an unchanged percent but a new raw
		// still updates pitchRaw, yet returns false.
		if(pitch != floatPercent)
		{
			pitch = floatPercent;
			return true;
		}
		
		return false;
	}
	
	public float getRoll()
	{
		if(zeroed)
			return 0;
		else if(dampened)
			return roll / 2;
		else if(boosted)
			return clamp(roll * 2);
		else
			return roll;
	}
	
	public final boolean setRoll(final float raw, final float percent)
	{
		rollRaw = clamp(raw);
		
		final float floatPercent = clamp(percent);
		
		if(roll != floatPercent)
		{
			roll = floatPercent;
			return true;
		}
		
		return false;
	}
	
	public float getThrottle()
	{
		if(zeroed)
			return 0;
		else if(dampened)
			return throttle / 2;
		else if(boosted)
			return clamp(throttle * 2);
		else
			return throttle;
	}
	
	public final boolean setThrottle(final float raw, final float percent)
	{
		throttleRaw = clamp(raw);
		
		final float floatPercent = clamp(percent);
		
		if(throttle != floatPercent)
		{
			throttle = floatPercent;
			return true;
		}
		
		return false;
	}
	
	public float getYaw()
	{
		if(zeroed)
			return 0;
		else if(dampened)
			return yaw / 2;
		else if(boosted)
			return clamp(yaw * 2);
		else
			return yaw;
	}
	
	public final boolean setYaw(final float raw, final float percent)
	{
		yawRaw = clamp(raw);
		
		final float floatPercent = clamp(percent);
		
		if(yaw != floatPercent)
		{
			yaw = floatPercent;
			return true;
		}
		
		return false;
	}
	
	public boolean isOverridden()
	{
		return zeroed || imploded;
	}
	
	@Override public String toString()
	{
		// Prints the effective getter values as whole percents, truncated toward zero, followed by
		// imploded and zeroed as 1 or 0.
		return Util.format("%s T: %d%% Y: %d%% P: %d%% R: %d%%  S: %d P: %d", label, (int)(getThrottle() * 100), (int)(getYaw() * 100), (int)(getPitch() * 100), (int)(getRoll() * 100), imploded ? 1 : 0, zeroed ? 1 : 0);
	}
}
