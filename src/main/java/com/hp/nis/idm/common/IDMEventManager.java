package com.hp.nis.idm.common;

import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;

import java.util.ArrayList;

/**
 * Collects the events of a deployment and reports them together when it is done.
 */
public class IDMEventManager {
	private static ArrayList<String> s_events = new ArrayList<String>();

	public static synchronized void addEventToSummarize(IDMEventable source, String event) {
		// Stored as text at once, with the name the source gives at this moment.
		s_events.add(source.getFriendlyName() + ": " + event);
	}

	/**
	 * Prints each collected event in the order it came, then forgets them.
	 */
	public static synchronized void reportSummarizedEvents() {
		for (String event : s_events) {
			System.out.println(event);
		}
		// Cleared so the next deployment's report starts empty.
		s_events.clear();
	}
}
