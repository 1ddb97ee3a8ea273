package com.hp.nis.idm.agent.deployer.interfaces;

/**
 * Anything that reports summarized events, under the name it gives.
 */
public interface IDMEventable {
	/**
	 * Put before each summarized event's text, as "name: event".
	 */
	public String getFriendlyName();
}
