package com.hp.nis.idm.agent.dcmgr;

import java.util.ArrayList;

/**
 * One realm's cache: its default flag, global rules, users and access policy groups. The static
 * tables hold the realms' caches and the objects that belong to no realm.
 */
public class DMCache {
	/**
	 * Realm name to cache. A realm's Dbid is registered only by DMConfiguration.addRealm; a cache
	 * made by getCache alone has none.
	 */
	public static DMHashtable m_realms2caches = new DMHashtable();
	public static DMHashtable m_acls = new DMHashtable();
	public static DMHashtable m_accessProfiles = new DMHashtable();
	public static DMHashtable m_times = new DMHashtable();
	public static DMHashtable m_locations = new DMHashtable();

	private String m_realm;
	private boolean m_isDefault = false;
	private ArrayList m_globalRules = new ArrayList();
	private DMHashtable m_users = new DMHashtable();
	private DMHashtable m_apgs = new DMHashtable();

	public DMCache(String realm) {
		m_realm = realm;
	}

	public void setRealmData(boolean isDefault, ArrayList globalRules) {
		m_isDefault = isDefault;
		// The list is kept as given, not copied, so later changes made through the caller's
		// reference show here.
		m_globalRules = globalRules;
	}

	public String getRealm() {
		return m_realm;
	}

	public boolean getIsDefaultRealm() {
		return m_isDefault;
	}

	public ArrayList getGlobalRules() {
		return m_globalRules;
	}

	public DMHashtable getUsers() {
		return m_users;
	}

	public DMHashtable getAPGs() {
		return m_apgs;
	}

	/**
	 * The name of this realm's user with that Dbid, or null.
	 */
	public String dbid2username(String dbid) {
		// Only a Dbid registered in this realm's user table gives a name. A user of another realm,
		// or one already removed, gives null.
		return DMHashtable.getTableForDbid(dbid) == m_users ? DMHashtable.getNaturalKeyForDbid(dbid) : null;
	}
}
