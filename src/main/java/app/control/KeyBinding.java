/*
 * Pairs a primary DroneAction and an optional secondary with a priority used for ordering.
 */
package app.control;

import app.drone.DroneAction;

public class KeyBinding implements Comparable
{
	public final int priority;
	public final DroneAction primaryInput;
	public final DroneAction secondaryInput;
	
	public KeyBinding(final int priority, final DroneAction primaryInput, final DroneAction secondaryInput)
	{
		this.priority = priority;
		this.primaryInput = primaryInput;
		this.secondaryInput = secondaryInput;
	}
	
	/**
	 * Returns 1 when the other binding's priority is higher, so an ascending sort puts higher
	 * priority first. For example, this at 5 against another at 2 gives -1, and a null argument
	 * also gives -1.
	 */
	@Override public int compareTo(final Object obj)
	{
		int priority = -1;
		
		if(obj != null)
		{
			KeyBinding currentObj = (KeyBinding)obj;
			
			if(currentObj.priority > this.priority)
				priority = 1;
			else if(currentObj.priority == this.priority)
				priority = 0;
		}
		
		return priority;
	}
}
