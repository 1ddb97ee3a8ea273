package com.hp.nis.idm.agent.deployer.interfaces;

import com.hp.nis.idm.agent.dcmgr.AccessRequestRunner;
import com.hp.nis.idm.agent.dcmgr.DMCache;
import com.hp.nis.idm.agent.dcmgr.DMHashtable;
import com.hp.nis.idm.agent.dcmgr.DMUser;
import com.hp.nis.idm.agent.deployer.handlers.ACLXMLHandler;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * The handlers' way into the DM cache: each call adds, replaces or removes cached objects, every
 * object registered with its Dbid.
 */
public class DMConfiguration {

	/**
	 * Creates or updates the realm's cache, keeping its users; the realm is default when the text
	 * is "true" in any case.
	 */
	public void addRealm(String name, String dbid, String defaultrealm, ArrayList rules) {
		// Reusing an existing cache keeps the realm's users and access policy groups across an
		// update.
		DMCache cache = getCache(name);
		// Any other text, including null, makes the realm not default.
		cache.setRealmData("true".equalsIgnoreCase(defaultrealm), rules);
		// Put again, this time with the Dbid, so the realm can be found and deleted by it.
		// getCache registers none.
		DMCache.m_realms2caches.put(name, cache, dbid);
	}

	public void addUser(String realm, String name, String apg, String systems, String dbid) {
		// Keyed by name. A second add under the same name replaces the user, and the Dbid then
		// points at the new object.
		getCache(realm).getUsers().put(name, new DMUser(name, dbid, apg, systems), dbid);
	}

	public void delUser(String realm, String name) {
		// A delete never makes a cache. An unknown realm does nothing.
		DMCache cache = AccessRequestRunner.getCacheForRealm(realm);
		if (cache != null)
			cache.getUsers().remove(name);
	}

	public void addACLs(ArrayList acls) {
		for (Object acl : acls) {
			ACLXMLHandler.IDMACL idmacl = (ACLXMLHandler.IDMACL) acl;
			DMCache.m_acls.put(idmacl.getName(), idmacl, idmacl.getDbid());
		}
	}

	public void addAPG(String name, String realm, ArrayList rules, String isdefault, String dbid) {
		// Hashtable takes no null values, so a null rules list or isdefault makes put throw.
		Hashtable apg = new Hashtable();
		apg.put("rules", rules);
		apg.put("isdefault", isdefault);
		getCache(realm).getAPGs().put(name, apg, dbid);
	}

	public void addAccessProfile(String name, String vlan, int qos, int bwmin, int bwinfo,
			int egressmin, int egressmax, String acl, String dbid) {
		// A null vlan or acl makes put throw, since Hashtable takes no null values. The ints are
		// stored boxed.
		Hashtable profile = new Hashtable();
		profile.put("vlan", vlan);
		profile.put("qos", qos);
		profile.put("bwmin", bwmin);
		profile.put("bwinfo", bwinfo);
		profile.put("egressmin", egressmin);
		profile.put("egressmax", egressmax);
		profile.put("acl", acl);
		DMCache.m_accessProfiles.put(name, profile, dbid);
	}

	/**
	 * The time is kept under its "timeName" field.
	 */
	public void addTime(String dbid, Hashtable fields) {
		// A time with no "timeName" field throws NullPointerException, since Hashtable takes no
		// null key.
		DMCache.m_times.put(fields.get("timeName"), fields, dbid);
	}

	public void addLocation(String name, String dbid, ArrayList devices, ArrayList bssids, ArrayList apmacs) {
		Hashtable location = new Hashtable();
		location.put("devices", devices);
		location.put("bssids", bssids);
		location.put("apmacs", apmacs);
		DMCache.m_locations.put(name, location, dbid);
	}

	/**
	 * Removes whatever cached object has that Dbid.
	 */
	public void delObject(String className, String dbid) {
		// The Dbid alone finds the table, whichever static or realm table holds it. A Dbid that no
		// table holds now changes nothing.
		String key = DMHashtable.getNaturalKeyForDbid(dbid);
		if (key != null)
			DMHashtable.getTableForDbid(dbid).remove(key);
	}

	/**
	 * The realm's cache as it is, or null when there is none.
	 */
	public static DMCache startDMTransaction(String realm) {
		// Returns the live cache, not a copy, so changes made through it are seen at once.
		return AccessRequestRunner.getCacheForRealm(realm);
	}

	/**
	 * The realm's cache, made when the realm is not known yet.
	 */
	private DMCache getCache(String realm) {
		DMCache cache = AccessRequestRunner.getCacheForRealm(realm);
		// A cache made here has no Dbid registered, is not default and has no global rules until
		// addRealm sets them.
		if (cache == null) {
			cache = new DMCache(realm);
			DMCache.m_realms2caches.put(realm, cache);
		}
		return cache;
	}
}
