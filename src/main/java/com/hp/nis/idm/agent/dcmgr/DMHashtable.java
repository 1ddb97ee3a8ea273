package com.hp.nis.idm.agent.dcmgr;

import java.util.Hashtable;
import java.util.Map;

/**
 * Cached objects by their natural key (their name), each registered with its Dbid, so that an
 * object can be found by Dbid whatever name it is under now.
 */
public class DMHashtable extends Hashtable {
	/**
	 * These are shared by every DMHashtable. A Dbid maps to one table and one object, whichever
	 * was last put with it.
	 */
	private static Hashtable s_dbids2tables = new Hashtable();
	private static Hashtable s_dbids2objects = new Hashtable();

	/**
	 * Puts the object under its key and registers it with its Dbid, when it has one.
	 */
	public synchronized Object put(Object key, Object value, String dbid) {
		if (dbid != null) {
			s_dbids2tables.put(dbid, this);
			s_dbids2objects.put(dbid, value);
		}
		return put(key, value);
	}

	/**
	 * The table that holds the object with this Dbid, or null when no table holds it.
	 */
	public static DMHashtable getTableForDbid(String dbid) {
		// Null once the object has left its table, even though the Dbid stays registered.
		return getNaturalKeyForDbid(dbid) == null ? null : (DMHashtable) s_dbids2tables.get(dbid);
	}

	/**
	 * The key the object with this Dbid is under now, or null when it was removed.
	 */
	public static String getNaturalKeyForDbid(String dbid) {
		DMHashtable table = (DMHashtable) s_dbids2tables.get(dbid);
		// The key is found by identity, so a rename (remove, then put the same object under a new
		// key) is followed. Each lookup scans the whole table.
		return table == null ? null : (String) table.keyOf(s_dbids2objects.get(dbid));
	}

	private synchronized Object keyOf(Object value) {
		for (Object entry : entrySet()) {
			if (((Map.Entry) entry).getValue() == value)
				return ((Map.Entry) entry).getKey();
		}
		return null;
	}
}
