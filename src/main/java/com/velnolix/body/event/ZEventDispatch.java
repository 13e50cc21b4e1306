package com.velnolix.body.event;

/**
 * A listener registered on ZEventCenter for one event type.
 */
public interface ZEventDispatch {
	void Changed(ZEvent event);
}
