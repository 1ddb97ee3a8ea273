package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.jcore.framework.ServerFramework;
import com.hp.nis.idm.agent.dcmgr.DMCache;
import com.hp.nis.idm.common.deployer.idmConfigFile;

import java.net.UnknownHostException;

public class DMCachePersister {
	DMCache m_cache2persist=null;
	/**
	 * Constructor
	 * @param dmc the cache to persist
	 */
	public DMCachePersister(DMCache dmc) {
		m_cache2persist=dmc;
	}

	/**
	 * Writes out a DMCache to a file that can be read using the idmConfigFile class
	 *
	 */
	public void persist() {		
		String localhostName="";
		try {
		    localhostName = ServerFramework.getLocalHost().getHostName();		    
		} catch (UnknownHostException e) {
		    // the host name stays empty if it cannot be resolved
		}
		// The realm is passed as both the realm and the name part of the file name. When the host
		// cannot be resolved, an empty host name is used.
		String fname = idmConfigFile.createFileName(localhostName,m_cache2persist.getRealm(),m_cache2persist.getRealm());
		fname=idmConfigFile.getDataDir() +"/"+fname;
		// Building the config file object writes the realm's cache to the file.
		new idmConfigFile(fname,m_cache2persist.getRealm());
	}

}
