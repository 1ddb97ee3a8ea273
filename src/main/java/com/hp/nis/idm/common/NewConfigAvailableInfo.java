package com.hp.nis.idm.common;

/**
 * Payload of the new-config event: the config file that has arrived.
 */
public class NewConfigAvailableInfo {
	/**
	 * The path as given on the command line, used unresolved.
	 */
	private String m_filename;

	public NewConfigAvailableInfo(String filename) {
		m_filename = filename;
	}

	public String getFilename() {
		return m_filename;
	}
}
