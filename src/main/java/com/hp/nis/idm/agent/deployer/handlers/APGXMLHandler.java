/*
 * Parses an access policy group fragment with SAX: the inner handler writes the group's name,
 * realm, dbid and default flag straight into this object's fields and collects one Hashtable per
 * policy rule into m_rules. After parsing, an add or update action sends everything to
 * DMConfiguration.addAPG and logs a summary event. init must run before each performAction,
 * because the handler only overwrites or appends to this shared state.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.common.IDMEventManager;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Used to handle a APG.
 */
public class APGXMLHandler extends XMLHandler implements DeployerXMLHandler,
		DMPersistable, IDMEventable {
	private String m_action;
	private String m_name;
	private String m_realm;
	private String m_dbid;
	private boolean m_isdefault = false;

	/**
	 * One Hashtable per policyrule element, in document order, mapping each child element name to
	 * its text.
	 */
	ArrayList m_rules = new ArrayList();

	/**
	 * Without this reset, rules from an earlier fragment would stay in the list, since endElement
	 * only appends.
	 */
	public void init(Object arg) {
		m_data = (String) arg;
		m_rules = new ArrayList();
		m_action = null;
		m_name = null;
		m_realm = null;
		m_dbid = null;
		m_isdefault = false;
	}

	public boolean isPersistent() {
		return true;
	}

	public String getRealm() {
		return m_realm;
	}

	public String getFriendlyName() {
		return "Access Policy Group";
	}

	public boolean performAction() {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			APGHandler handler = new APGHandler();

			org.xml.sax.InputSource source = new org.xml.sax.InputSource(
					new java.io.StringReader(m_data));

			saxParser.parse(source, handler);

			DMConfiguration DMconf = new DMConfiguration();
			// m_action is the action attribute of the AccessPolicyGroup element; if the fragment
			// has none it is null, and the resulting exception is caught and printed below.
			if (m_action.equalsIgnoreCase("add")
					|| m_action.equalsIgnoreCase("update")) {
				// The default flag is passed as the text "true" or "false".
				DMconf.addAPG(m_name, m_realm, m_rules, Boolean
						.toString(m_isdefault), m_dbid);
				IDMEventManager.addEventToSummarize(this,
						" Adding/Updating APG: " + this.m_name);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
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
	public class APGHandler extends DefaultHandler {
		private String m_currentdata = "";
		private String m_currentapr = "";
		private String NAME = "name";
		private String DBID = "Dbid";
		private String ACCESSPOLICYGROUP = "AccessPolicyGroup";
		private String POLICYRULE = "policyrule";
		private String SEQUENCENUM = "sequenceNum";
		private String RULELOCATION = "ruleLocation";
		private String RULETIME = "ruleTime";
		private String RULEPROFILE = "ruleProfile";
		private String SYSTEM = "system";
		private String CLIENTSTATE = "clientState";
		private String REALM = "realm";
		private String ISDEFAULT = "isdefault";
		private Hashtable m_currentrule;

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Element names are compared ignoring case, so "accesspolicygroup" matches too.
			if (qName.equalsIgnoreCase(ACCESSPOLICYGROUP)) {
				if (attributes != null) {
					m_action = attributes.getValue("action");
				}
			}

			if (qName.equalsIgnoreCase(POLICYRULE)) {
				m_currentrule = new Hashtable();
			}
		}

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// These group-level names are checked before anything else, so a name element nested
			// inside a policyrule still overwrites m_name rather than going into the rule.
			if (qName.equalsIgnoreCase(NAME)) {
				m_name = m_currentdata.trim();
			} else if (qName.equalsIgnoreCase(DBID)) {
				m_dbid = m_currentdata.trim();
			} else if (qName.equalsIgnoreCase(REALM)) {
				m_realm = m_currentdata.trim();
			} else if (qName.equalsIgnoreCase(ISDEFAULT)) {
				// An empty isdefault element leaves the flag at its previous value, false after
				// init.
				if (m_currentdata.length() > 0)
					m_isdefault = Boolean.parseBoolean(m_currentdata.trim());
			} else if (qName.equalsIgnoreCase(POLICYRULE)) {
				m_rules.add(m_currentrule);
			} else {
				// Every other element, including the closing AccessPolicyGroup, goes into the
				// current rule under its exact qName with untrimmed text; a table created here
				// before any policyrule is replaced at the first policyrule start and never added.
				if (m_currentrule == null) {
					m_currentrule = new Hashtable();
				}
				m_currentrule.put(qName, m_currentdata);
			}

			// Cleared after each end tag so text from one element is not joined to the next, since
			// characters only appends.
			m_currentdata = "";

		}

		public void characters(char[] buf, int offset, int len)
				throws SAXException {
			String str = new String(buf, offset, len);
			// Whitespace-only chunks such as indentation are skipped, but a kept chunk keeps its
			// surrounding spaces, which is why the group fields are trimmed.
			if (str != null & str.trim().length() > 0) {
				m_currentdata += str;
			}

		}

	}

}
