/*
 * Holds one cached user's fields, set when it is built; idmConfigFile writes each of them into the
 * realm's file.
 */
package com.hp.nis.idm.agent.dcmgr;

/**
 * A user kept in its realm's cache.
 */
public class DMUser {
	private String m_name;
	private String m_dbid;
	private String m_apg;
	private String m_systems;

	public DMUser(String name, String dbid, String apg, String systems) {
		m_name = name;
		m_dbid = dbid;
		m_apg = apg;
		m_systems = systems;
	}

	public String getName() {
		return m_name;
	}

	/**
	 * Changes only this field, not the key the user is stored under in its realm's users table.
	 */
	public void setName(String name) {
		m_name = name;
	}

	public String getDbid() {
		return m_dbid;
	}

	public String getAccessPolicyGroup() {
		return m_apg;
	}

	public String getSystems() {
		return m_systems;
	}
}
