/*
 * Applies one time definition from an XML string. performAction parses m_data with the inner
 * IdmTimeHandler, which records the action attribute of the IDM_TIME element and stores the text
 * of each element in m_currenttime under its tag name. The collected table then goes to
 * DMConfiguration.addTime under the DBID value, and an event naming the time is queued for the
 * summary. init must come first, since it supplies the data and clears the results of any earlier
 * run.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.common.IDMEventManager;
import com.hp.nis.idm.common.deployer.idmConfigFile;

import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IDMTimeXMLHandler extends XMLHandler implements DeployerXMLHandler, DMPersistable, IDMEventable {
			
		private String m_action = null; // add, update or delete
		private String m_name;
		private String m_dbid;

		private Hashtable m_currenttime = new Hashtable();

		public void init(Object arg) {
			m_data = (String)arg;
			m_action = null;
			m_name = null;
			m_dbid = null;
			m_currenttime = new Hashtable();
		}
		
		public boolean isPersistent() {
			return true;
		}
		
	    public String getFriendlyName() {
	    		return "Time";
	    }		
	    
	    public String getRealm() {
	    		return null;
	    }
	   
		public boolean performAction() {
			
			SAXParserFactory factory = SAXParserFactory.newInstance();

			try {
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = factory.newSAXParser();
				IdmTimeHandler handler = new IdmTimeHandler();
				org.xml.sax.InputSource source = new org.xml.sax.InputSource(new java.io.StringReader(m_data));
				saxParser.parse(source, handler);

				// A missing DBID element leaves m_dbid null.
				m_dbid = (String)m_currenttime.get(idmConfigFile.DBID);
						
				DMConfiguration DMconf = new DMConfiguration();

				// m_name stays null when there is no timeName element, so the event text then ends
				// with null.
				if (m_currenttime.get("timeName") != null) {
				    m_name = (String)m_currenttime.get("timeName");
				}
				
				// A missing action attribute makes this throw; the catch below logs it and the
				// method returns false. Delete does nothing here.
				if (m_action.equalsIgnoreCase(ACTION_ADD) || m_action.equalsIgnoreCase(ACTION_UPDATE))  {
					DMconf.addTime(m_dbid, m_currenttime);
					IDMEventManager.addEventToSummarize(this, "Adding/updating:"+m_name);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		
			// Also reached for delete and for actions other than add or update, which change
			// nothing.
			return true;
		}
		
		public String getStatusMessages() {
			return "blah";
		}
		
		public String getErrorMessages() {
			return "blah";
		}

		public class IdmTimeHandler extends DefaultHandler {
			private String m_currentdata = "";

			public void startElement(String uri, String localName,
									String qName, Attributes attributes)
									throws SAXException {
			
				if (qName.equalsIgnoreCase(idmConfigFile.IDM_TIME)) {
				    if (attributes != null)
				        m_action = attributes.getValue("action");
				}
			}

			public void endElement(String uri, String localName,
									String qName) throws SAXException {
				// Every closing tag is recorded, outer ones included, usually with empty text; a
				// repeated tag overwrites the earlier value. For example,
				// <timeName>Work</timeName> stores timeName -> Work.
				m_currenttime.put(qName, m_currentdata);
				m_currentdata = "";
			}

			public void characters(char[] buf, int offset, int len)
									throws SAXException {
				
				String str = new String(buf, offset, len);
				
				if ((str != null) & (str.trim().length() > 0)) {
					m_currentdata = m_currentdata + str;
				}
			}
		}
		
}
