/*
 * Turns controller input into drone actions and axis values for registered listeners. setAxisValue
 * drops repeated values, can mirror an axis onto emulated button IDs, and reports pitch and
 * throttle negated. setButtonState looks up the KeyBinding and either passes the event straight
 * through or runs tap/hold logic, using a delayed PendingAction kept in pendingActions. Each
 * listener is called inside its own try block, so one that throws is logged and the rest still
 * run.
 */
package app.control;

import android.util.SparseArray;

import app.billing.Logger;
import app.billing.Util;
import app.drone.DroneAction;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public abstract class DroneController
{
	public String name;
	
	public Set<ControllerListener> listeners = new HashSet<>();
	
	/**
	 * Keyed by button ID. An entry exists from a press that starts a hold timer until that
	 * button's release, even after the timer has fired.
	 */
	public SparseArray<PendingAction> pendingActions = new SparseArray<>();
	public SparseArray<Float> lastValues = new SparseArray<>();
	
	public SparseArray<KeyBinding> bindings = new SparseArray<>();
	public SparseArray<AxisSettings> axes = new SparseArray<>();
	
	public boolean emulateButtons = false;
	
	@Override public String toString(){return name;}
	
	public DroneController(final String name)
	{
		final ConnectionState connectionState = ConnectionState.DISCONNECTED;
		this.name = name;
	}
	
	public void dispatchButton(final DroneAction action, final boolean pressed)
	{
		for(final ControllerListener listener: listeners)
		{
			try
			{
				listener.onButtonChanged(this, action, pressed);
			}
			catch(Exception e){Logger.logThrowable("Controller", e);}
		}
	}
	
	public void setAxisValue(final int bindingIndex, float currentValue)
	{
		// The first value for an index always passes. After that the stored Float is unboxed and
		// compared numerically, so only a changed value goes on.
		if(lastValues.get(bindingIndex) == null || lastValues.get(bindingIndex) != currentValue)
		{
			lastValues.put(bindingIndex, (float)currentValue);
			
			if(emulateButtons)
			{
				// With the 0.4 threshold, binding index 2 at 0.5 presses ID 4102 and releases
				// 3102, at -0.5 does the reverse, and at 0.2 releases both.
				if(currentValue >= .4)
				{
					//Press the emulated positive button
					setButtonState(bindingIndex + 4100, true);
					//Release the emulated negative button
					setButtonState(bindingIndex + 3100, false);
				}
				else if(currentValue <= -.4)
				{
						//Release the emulated positive button
						setButtonState(bindingIndex + 4100, false);
						//Press the emulated negative button
						setButtonState(bindingIndex + 3100, true);
				}
				else
				{
					//Release the emulated positive button
					setButtonState(bindingIndex + 4100, false);
					//Release the emulated negative button
					setButtonState(bindingIndex + 3100, false);
				}
			}
			
			// If no AxisSettings is stored for this index, reading axis.axis throws inside each
			// listener's try block and is only logged.
			AxisSettings axis = axes.get(bindingIndex);
			for(final ControllerListener listener: listeners)
			{
				try
				{
					listener.onAxisChanged(this, axis, (axis.axis == AxisSettings.DroneAxis.PITCH || axis.axis == AxisSettings.DroneAxis.THROTTLE) ? -(float)currentValue : (float)currentValue);
				}
				catch(Exception e){Logger.logThrowable("Controller", e);}
			}
		}
	}
	
	/**
	 * With an immediate primary, press and release pass straight through. Otherwise the button is
	 * tap/hold: holding 600 ms fires the secondary, and releasing earlier sends the primary
	 * instead.
	 */
	public void setButtonState(final int buttonID, final boolean pressed)
	{
		KeyBinding binding = bindings.get(buttonID);
		
		if(binding != null)
		{
			if(binding.primaryInput == null || !binding.primaryInput.immediate)
			{
				if(pressed)
				{
					// A press with no secondary schedules nothing, and a repeated press while a
					// timer is pending does not start a second one.
					if(pendingActions.get(buttonID) == null && binding.secondaryInput != null)
					{
						PendingAction action = new PendingAction(binding);
						Util.runDelayed(action, 600);
						pendingActions.put(buttonID, action);
					}
				}
				else
				{
					if(pendingActions.get(buttonID) != null)
					{
						PendingAction action = pendingActions.get(buttonID);
						action.cancelled = true;
						pendingActions.remove(buttonID);
						
						// If the timer has already fired, the secondary was sent and the primary
						// is skipped. Otherwise the release counts as a tap.
						if(!action.fired)
						{
							if(binding.primaryInput == null)
								return;
						}
						else
							return;
					}
					else if(binding.primaryInput == null)
						return;
					
					dispatchButton(binding.primaryInput, true);
				}
			}
			else
			{
				dispatchButton(binding.primaryInput, pressed);
			}
		}
	}
	
	/**
	 * Listeners live in a HashSet, so adding one that is already present returns false and changes
	 * nothing.
	 */
	public final synchronized boolean addListener(final ControllerListener _listener)
	{
		return listeners.add(_listener);
	}
	
	public final synchronized boolean removeListener(final ControllerListener _listener)
	{
		return listeners.remove(_listener);
	}
	
	public interface ControllerListener
	{
		void onButtonChanged(DroneController controller, DroneAction button, boolean down);
		void onAxisChanged(DroneController controller, AxisSettings axis, float val);
	}
	
	@Override public boolean equals(final Object obj)
	{
		if(this == obj)
			return true;
		// Requires the exact same class as well as the same name, so controllers of different
		// subclasses never compare equal.
		if((obj == null) || (getClass() != obj.getClass()))
			return false;
		
		final DroneController other = (DroneController)obj;
		
		return Objects.equals(name, other.name);
	}
	
	@Override public int hashCode()
	{
		return Objects.hash(name);
	}
	
	public class PendingAction implements Runnable
	{
		public boolean cancelled, fired = false;
		public KeyBinding binding;
		
		public PendingAction(final KeyBinding _binding)
		{
			binding = _binding;
		}
		
		@Override public void run()
		{
			try
			{
				// fired is set before the dispatch so that a later release sees it and skips the
				// primary. Any exception thrown here is swallowed.
				if(!cancelled)
				{
					fired = true;
					dispatchButton(binding.secondaryInput, true);
				}
			}
			catch(Exception ignored){}
		}
	}
	
	public enum ConnectionState
	{
		DISCONNECTED, CONNECTING, CONNECTED
	}
}
