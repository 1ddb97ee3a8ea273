package com.hp.nis.idm.agent.deployer.interfaces.lad;

import com.hp.nis.idm.agent.deployer.interfaces.RADIUSConfiguration;
import com.hp.nis.idm.common.deployer.idmConfigFile;

/**
 * Switches the local authentication directory (LAD) on or off in the RADIUS server's settings,
 * keeping its other settings.
 */
public class LADConfiguration {
	/**
	 * A path callers can hand to the constructor. Each instance writes only the file it was given.
	 */
	public static String RADIUS_CONF = idmConfigFile.getDataDir() + "/radiusd.conf";

	private String m_filename;

	public LADConfiguration(String filename) {
		m_filename = filename;
	}

	public void enableLAD() {
		// Only the "lad" key changes. The rest of the file goes through load and store unchanged.
		RADIUSConfiguration.updateFile(m_filename, conf -> conf.setProperty("lad", "true"));
	}

	public void disableLAD() {
		RADIUSConfiguration.updateFile(m_filename, conf -> conf.setProperty("lad", "false"));
	}
}
