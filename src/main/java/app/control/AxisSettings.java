/*
 * Holds the tuning for one drone axis and its input channel, with a default rate chosen from the
 * axis in the constructor. Ordering, equality and hashing all use only the axis, so two settings
 * for the same axis are interchangeable as keys and in sorted collections.
 */
package app.control;

import com.aldero.tellomea.R;

import java.util.Objects;

public class AxisSettings implements Comparable
{
	
	public int expoPercent = 40;
	public int sensitivity = 50;
	public boolean reversed = false;
	
	/**
	 * Computed once, from the initial expoPercent: 40 * 3 / 100 = 1.2, so expoResponse is 1 /
	 * e^1.2, about 0.30. Changing expoPercent later does not update either field, and the
	 * sensitivity pair below behaves the same way.
	 */
	public double expoFactor = expoPercent * (float)3 / 100;
	public double expoResponse = 1 / Math.exp(expoFactor);
	
	public double sensitivityFactor = sensitivity * (float)3 / 100;
	public double sensitivityResponse = 1 / Math.exp(sensitivityFactor);
	
	public int deadZone = 0;
	public int trimOffset = 0;
	
	public int maxLimit = 100;
	public int minLimit = 100;
	
	public DroneAxis axis;
	public int channel;
	
	public int defaultRate;

	@Override public int compareTo(Object arg0)
	{
		AxisSettings as = (AxisSettings)arg0;
		
		return axis.compareTo(((AxisSettings)as).axis);
	}
	
	public AxisSettings(final DroneAxis axis, final int channel)
	{
		this.axis = axis;
		this.channel = channel;
		
		switch(axis)
		{
		case YAW:
			defaultRate = 30;
			break;
		case THROTTLE:
			defaultRate = 55;
			break;
		case ROLL:
			defaultRate = 41;
			break;
		case PITCH:
			defaultRate = 41;
			break;
		}
	}
	
	@Override public boolean equals(final Object obj)
	{
		if(this == obj)
			return true;
		if((obj == null) || (obj.getClass() != AxisSettings.class))
			return false;
		
		final AxisSettings other = (AxisSettings)obj;
		
		return axis == other.axis;
	}
	
	@Override public int hashCode()
	{
		return Objects.hash(axis);
	}
	
	public enum DroneAxis
	{
		YAW(R.string.droneaxis_YAW, 1),
		THROTTLE(R.string.droneaxis_THROTTLE, 2),
		ROLL(R.string.droneaxis_ROLL, 4),
		PITCH(R.string.droneaxis_PITCH, 8);
		
		DroneAxis(final int userfriendlyname, final int id)
		{
			
		}
	}
}
