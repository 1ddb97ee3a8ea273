package com.hp.nis.idm.agent.deployer.handlers;

/**
 * Base of the XML handlers: the snippet being handled and the text of the element being parsed.
 */
public abstract class XMLHandler {
	protected String m_data;
	/**
	 * Empty, not null, before any element text has been read.
	 */
	protected String m_currentdata = "";
}
