package com.hp.nis.pronac.agent;

/**
 * Tells whether the agent runs on the appliance, as the system property "appliance" says
 * (-Dappliance=true).
 */
public class ApplianceManager {
	public static boolean isPronac() {
		// True only for the text "true" in any case. An unset property gives false.
		return Boolean.getBoolean("appliance");
	}
}
