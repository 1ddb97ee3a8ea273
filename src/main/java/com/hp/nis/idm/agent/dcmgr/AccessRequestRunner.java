package com.hp.nis.idm.agent.dcmgr;

public class AccessRequestRunner {
	/**
	 * The realm's cache, or null when the realm is not known.
	 */
	public static DMCache getCacheForRealm(String realm) {
		// The cast is needed because DMHashtable extends the raw Hashtable, so get returns Object.
		return (DMCache) DMCache.m_realms2caches.get(realm);
	}
}
