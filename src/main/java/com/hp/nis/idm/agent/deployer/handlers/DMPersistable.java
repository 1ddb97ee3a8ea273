package com.hp.nis.idm.agent.deployer.handlers;

/**
 * Implemented by deployer handlers whose changes are meant to be saved per realm.
 */
public interface DMPersistable {
	/**
	 * Return true if this object needs to be saved
	 * @return true if persistent
	 */
	public boolean isPersistent();
	
	/**
	 * Realm the object belongs to, or null when it is not tied to one.
	 */
	public String getRealm();
	
}
