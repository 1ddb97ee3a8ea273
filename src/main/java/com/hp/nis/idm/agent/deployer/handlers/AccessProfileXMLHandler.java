/*
 * Parses an AccessProfile fragment into a single Hashtable keyed by upper-cased element names. For
 * an add or update action it reads the fields back with defaults, converts the numeric ones to
 * ints, passes them to DMConfiguration.addAccessProfile and logs a summary event. The inner
 * handler writes m_currentapr and m_action on this object, so a second AccessProfile element in
 * the same fragment replaces the first. Any failure logs an error event that names the profile
 * when one was parsed.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.common.IDMEventManager;

import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles handling an AccessProfile item in the XML.
 */
public class AccessProfileXMLHandler extends XMLHandler implements
		DeployerXMLHandler, IDMEventable, DMPersistable {

	private String m_action;

	/**
	 * Keys are upper case because endElement upper-cases each qName before storing it; for example
	 * <bwInMin> is stored under "BWINMIN". EGRESSMAX reads the element named EGRESS.
	 */
	private static String NAME = "NAME";
	private static String DBID = "DBID";
	private static String VLANID = "VLANINFO";
	private static String QOSINFO = "QOSINFO";
	private static String BWINFO = "BWINFO";
	private static String BWINMIN = "BWINMIN";
	private static String PROFILEACL = "PROFILEACL";
	private static String EGRESSMIN = "EGRESSMIN";
	private static String EGRESSMAX = "EGRESS";

	/**
	 * Null until the first AccessProfile start tag is seen.
	 */
	private Hashtable m_currentapr;

	public boolean isPersistent() {
		return true;
	}

	public String getRealm() {
		return null;
	}

	public void init(Object arg) {
		m_data = (String) arg;
		m_action = null;
	}

	public String getFriendlyName() {
		return "AccessProfile";
	}

	public boolean performAction() {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			AccessProfileHandler handler = new AccessProfileHandler();

			org.xml.sax.InputSource source = new org.xml.sax.InputSource(
					new java.io.StringReader(m_data));

			saxParser.parse(source, handler);

			DMConfiguration DMconf = new DMConfiguration();

			// If the AccessProfile element had no action attribute, m_action is null and the
			// exception goes to the error event below.
			if (m_action.equalsIgnoreCase("add")
					|| m_action.equalsIgnoreCase("update")) {
				// No AccessProfile element in the fragment means nothing is added.
				if (m_currentapr != null) {
					String name = safeGetFromHT(m_currentapr, NAME ,"");
					String vlan = safeGetFromHT(m_currentapr, VLANID, "");
					// Absent numeric fields become -1; text such as " 100 " is trimmed and parsed
					// to 100, while non-numeric text throws NumberFormatException and ends up in
					// the error event.
					int qosinfo = safeGetFromHT(m_currentapr, QOSINFO, -1);
					int bwmin = safeGetFromHT(m_currentapr, BWINMIN, -1);
					int bwinfo = safeGetFromHT(m_currentapr, BWINFO, -1);
					int egressmin = safeGetFromHT(m_currentapr, EGRESSMIN, -1);
					int egressmax = safeGetFromHT(m_currentapr, EGRESSMAX, -1);
					String acl = safeGetFromHT(m_currentapr, PROFILEACL, "");
					DMconf.addAccessProfile(name, vlan, qosinfo, bwmin, bwinfo,
							egressmin, egressmax, acl, safeGetFromHT(m_currentapr, DBID, "0"));
					IDMEventManager.addEventToSummarize(this,
						"Adding/Updating Access Profile: "+ m_currentapr.get(NAME));				
				}
			}

		} catch (Exception e) {
			// Before any AccessProfile element was seen there is no profile to name.
			IDMEventManager.addEventToSummarize(this,
				"Error Access Profile:"+ (m_currentapr == null ? null : m_currentapr.get(NAME))+" "+e.getMessage());			
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * The overload is chosen by the type of the default: a String default picks this one and
	 * returns the stored text untrimmed, while an int literal such as -1 is boxed and picks the
	 * Integer version.
	 */
	public static String safeGetFromHT(Hashtable ht, String key, String deflt) {
	    if (ht.get(key) != null) {
		return (String) ht.get(key);
	    }else{
		return deflt;
	    }	    
	}

	/**
	 * Parses the stored text, trimmed, as an int, so a value like "" throws instead of returning the
	 * default.
	 */
	public static Integer safeGetFromHT(Hashtable ht, String key, Integer deflt) {
	    if (ht.get(key) != null) {
		return Integer.parseInt(((String) ht.get(key)).trim());
	    }else{
		return deflt;
	    }	    
	}
	
	public String getStatusMessages() {
		return "blah";
	}

	public String getErrorMessages() {
		return "blah";
	}

	/**
	 * Used with SAX Parser. Parses out the values and puts them into Hashtables
	 * for processing later.
	 */
	public class AccessProfileHandler extends DefaultHandler {
		private String m_currentdata = "";

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Matched ignoring case; a later AccessProfile start discards the table built so far.
			if (qName.equalsIgnoreCase("AccessProfile")) {
				m_currentapr = new Hashtable();
				m_action = attributes.getValue("action");
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			// Every closing element is stored, including AccessProfile itself, which adds an
			// "ACCESSPROFILE" entry holding any text still collected. An element that closes
			// before any AccessProfile start finds the table null, and the exception ends the
			// parse.
			m_currentapr.put(qName.toUpperCase(), m_currentdata);
			m_currentdata = "";

		}

		public void characters(char[] buf, int offset, int len)
				throws SAXException {
			String str = new String(buf, offset, len);
			// Whitespace-only chunks are dropped so the indentation between tags is not stored as
			// values.
			if (str != null & str.trim().length() > 0) {
				m_currentdata += str;
			}

		}

	}

}
