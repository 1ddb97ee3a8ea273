// Stand-in for the component framework's local event listener: only the members this agent calls.
package com.hp.jcore.eventserver;

/**
 * Receives the events handed to it.
 */
public abstract class LocalEventListener {
    public abstract void processEvent(SEvent event);
}
