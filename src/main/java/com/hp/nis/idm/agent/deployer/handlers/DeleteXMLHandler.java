/*
 * Handles a delete request fragment. The parse records the name of the element carrying an action
 * attribute as the object class, plus the Dbid and Realm texts. For a user on a ProNAC appliance,
 * the user with that dbid is deleted from RADIUS in every realm cache that knows it. A realm is
 * removed through a DM transaction and the method returns early. Every other class, users included
 * after the RADIUS step, is deleted through DMConfiguration.delObject and logged. getRealm reports
 * the parsed realm for persistence.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.dcmgr.DMCache;
import com.hp.nis.idm.agent.dcmgr.DMHashtable;
import com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent;
import com.hp.nis.idm.agent.deployer.DeployerAgentNewConfigListener;
import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.agent.deployer.interfaces.RADIUSConfiguration;
import com.hp.nis.idm.common.IDMEventManager;
import com.hp.nis.idm.common.deployer.idmConfigFile;
import com.hp.nis.pronac.agent.ApplianceManager;

import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeleteXMLHandler extends XMLHandler implements DeployerXMLHandler,IDMEventable,
		DMPersistable{
	/**
	 * Set during parsing from the text of the last Realm element; null until then.
	 */
	private String m_realm=null;

    private static final String PRONAC_NAME = "ProNAC";
    private static final String RADIUSAGENT_NAME = "IDM RADIUS Agent";
	private static String LOCAL_IDM_PATH = "idm";
	private static String LOCAL_IDM_DATA_PATH = LOCAL_IDM_PATH + "/data";
	public static String LOCAL_IDM_PROPS_FILE = "idm.agent.properties";
	private static String CURRENT_CONFIG = "CURRENT_CONFIG";
	public static String MGMT_SERVER_IP = "MGMT_SERVER_IP";
	public static String DEFAULT_REALM = "DEFAULT_REALM";
	public static String DEFAULT_REALM_NAME = "DefaultRealm";

	public static String DEFAULT_REALM_FILENAME = "idm" + "\\"
			+ "data" + "\\"
			+ "idm_agent_default" + ".xml";

	public static String PROP_HEADER = "IDM Agent Properties";
	private String m_friendlyname = RADIUSAGENT_NAME;

	public void init(Object arg) {
		m_data = (String) arg;
		m_realm=null;
 
        // The friendly name reported for summary events depends on whether this agent runs on a
        // ProNAC appliance.
        if(ApplianceManager.isPronac())
        {
        	m_friendlyname = PRONAC_NAME;
        }
        else
        {
        	m_friendlyname = RADIUSAGENT_NAME;
        }	
		
	}

	public String getFriendlyName() {		
		return m_friendlyname;
	}

	public boolean isPersistent() {
		return true;
	}

	public String getRealm() {
		return m_realm;
	}

	public boolean performAction() {
		SAXParserFactory factory = SAXParserFactory.newInstance();

		// Created outside the try so its parsed fields can be read after parsing succeeds.
		DeleteHandler handler = new DeleteHandler();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			org.xml.sax.InputSource source = new org.xml.sax.InputSource(
					new java.io.StringReader(m_data));

			// A parse failure is printed and nothing is deleted. If no element had an action,
			// className is null and the calls below throw.
			saxParser.parse(source, handler);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		DMConfiguration dmconf = new DMConfiguration();
			
			// Only users on a ProNAC appliance reach the RADIUS deletion; afterwards control falls
			// through to delObject below.
			if(handler.className.equalsIgnoreCase(idmConfigFile.USER) && ApplianceManager.isPronac()) {
     		DeployerAgentClientComponent.getTracer().trace1("Attempting to delete LAD user for dbid: " + handler.m_dbid);
		// Walks every cache in the shared realm map and skips values that are not DMCache. If
		// several realms map the dbid to a user, each one's user is deleted.
		Iterator it = DMCache.m_realms2caches.values().iterator();
		while (it.hasNext()) {
 			Object next = it.next();
 			if (next instanceof DMCache) {
 			DMCache dmc = (DMCache) next; 
 			if (dmc != null) {
 	 			// A null result means this realm's cache does not know the dbid, which is only
 	 			// traced.
 	 			String du = dmc.dbid2username(handler.m_dbid);
 	 			
 	 			if (du != null) {
 	 				DeployerAgentClientComponent.getTracer().trace1("found user " + du + " in realm: " + dmc.getRealm()); 
	 				RADIUSConfiguration radiusconf = new RADIUSConfiguration();
					radiusconf.delUser(du);
					IDMEventManager.addEventToSummarize(this,"Deleted user: " +du);

 	 			} else {
 	 				DeployerAgentClientComponent.getTracer().trace1("Error finding user for dbid: " + handler.m_dbid); 
 	 				
 	 			}
 			}
 			}
		}
		
	} 
			if (handler.className.equalsIgnoreCase(idmConfigFile.REALM)) {

				// The realm name is looked up from its dbid; an unknown dbid skips the removal but
				// still returns true.
				String realm = DMHashtable.getNaturalKeyForDbid(handler.m_dbid);
				if (realm != null) {
					DMCache oldCache = null;
					try {
						// The cache returned here supplies the default-realm flag that removeRealm
						// needs.
						oldCache = DMConfiguration
								.startDMTransaction(realm);
					} catch (Exception e) {
						e.printStackTrace();
						// Failing to open the transaction returns false, as a parse failure does.
						return false;
					}

					if (oldCache != null) {
						DeployerAgentNewConfigListener.removeRealm(realm,
								oldCache.getIsDefaultRealm());
					}
				}
				return true;
			}
			

			// Reached by every class except a realm.
			dmconf.delObject(handler.className, handler.m_dbid);
			IDMEventManager
			.addEventToSummarize(this,"Deleted entity: " + handler.className);

		return true;
	}

	public String getStatusMessages() {
		return "blah";
	}

	public String getErrorMessages() {
		return "blah";
	}

	public class DeleteHandler extends DefaultHandler {
		private String m_currentdata = "";
		private String m_currentapr = "";
		public String m_dbid = null;
		public String m_action = null;
		private String NAME = "name";
		private String DBID = "Dbid";
		private String REALM = "Realm";
		public String className = null;
		public String realm = null;

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// className is the qName of the last element carrying an action attribute, with its
			// case kept; for example, <User action="delete"> gives "User".
			if (attributes != null) {

				if (attributes.getValue("action") != null) {// make sure this
															// attribute exists

					m_action = attributes.getValue("action");
					className = qName;
				}
			}

		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			// The dbid text is kept untrimmed, exactly as collected by characters.
			if (qName.equalsIgnoreCase(idmConfigFile.DBID)) {
				m_dbid = m_currentdata;
			}
			// Also copied to the outer m_realm so getRealm can report it after parsing.
			if (qName.equalsIgnoreCase(idmConfigFile.REALM)) {
				realm = m_currentdata;
				m_realm=realm;
			}
			m_currentdata = "";

		}

		public void characters(char[] buf, int offset, int len)
				throws SAXException {
			String str = new String(buf, offset, len);
			// Whitespace-only chunks are ignored so the indentation around the Dbid and Realm
			// values is not collected.
			if (str != null & str.trim().length() > 0) {
				m_currentdata += str;
			}

		}

	}

}
