/*
 * Base for an input source that owns a StickState and a dispatcher. deactivate sends false only on
 * the change from active to inactive, so repeated calls notify once.
 */
package app.control;

import app.billing.EventDispatcher;

public abstract class ControlSource
{
	public final EventDispatcher<ControlSource, Boolean> notifier = new EventDispatcher<>(this);
	
	public boolean active;
	
	public StickState state;
	
	public ControlSource(){state = new StickState("AP");}
	
	public void deactivate()
	{
		if(active)
		{
			active = false;
			notifier.dispatch(false);
		}
	}
	
	abstract public void applyState(StickState state);
}
