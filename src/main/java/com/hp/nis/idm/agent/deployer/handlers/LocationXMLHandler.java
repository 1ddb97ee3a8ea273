/*
 * Applies one location definition from an XML string. performAction parses m_data with
 * DeviceHandler, which fills the name, DBID, device maps, BSSID list and access point MAC list
 * held by the outer handler. For add or update it passes these to DMConfiguration.addLocation,
 * then queues one summarized event for the location and one per device. The parser writes straight
 * into the outer fields, so init must reset them before each run. Exceptions are printed and turn
 * into a false result.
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

public class LocationXMLHandler extends XMLHandler implements DeployerXMLHandler, DMPersistable, IDMEventable {
		private String m_action; // add, update or delete
		/**
		 * Holds one Hashtable per Device element, keyed by upper-cased tag names.
		 */
		ArrayList m_devices = new ArrayList();
		ArrayList m_bssids = new ArrayList();
		ArrayList m_apmacs = new ArrayList();
		private String m_name;		
		private String m_dbid;
		private Hashtable m_currentdevice;
		
		public static String DBID = "DBID";
		public static String LOCATION = "Location";
		public static String NAME = "Name";
		public static String DEVICE = "Device";
		public static String IPADDRESS = "ipAddress";
		public static String DEVICEDETAIL = "deviceDetail";
		public static String DEVICENAME = "deviceName";
		public static String PORTSLIST = "portsList";  
		public static String PORTRANGE = "portRange";
		public static String ALLPORTS = "allPorts";      
		public static String PORTSFROM = "portsFrom";
        public static String PORTSTO = "portsTo";  
        public static String BSSID = "bssid";  
        public static String APMAC = "apMacAddress";
	       
		public void init(Object arg) {
			m_data = (String)arg;
			m_currentdevice = new Hashtable();
			m_action = null;
			m_name = null;
			m_dbid = null;
			m_devices = new ArrayList();
			m_bssids = new ArrayList();
			m_apmacs = new ArrayList();
		}
		
		/**
		 * Returns the current list object, which DeviceHandler replaces when a Location element
		 * starts.
		 */
		public ArrayList getBSSIds() {
			return m_bssids;
		}
		
		public boolean isPersistent() {
			return true;
		}
		
	    public String getRealm() {
	    		return null;
	    }
	    
	    public String getFriendlyName() {
	    		return "Location";
	    }
	    
		public boolean performAction() {
			
			SAXParserFactory factory = SAXParserFactory.newInstance();

			try {
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = factory.newSAXParser();
				DeviceHandler handler = new DeviceHandler();
				org.xml.sax.InputSource source = new org.xml.sax.InputSource(new java.io.StringReader(m_data));
				saxParser.parse(source, handler);

				DMConfiguration DMconf = new DMConfiguration();
				// A missing action attribute throws here and makes the method return false; delete
				// requests have no effect.
				if (m_action.equalsIgnoreCase(ACTION_ADD) || m_action.equalsIgnoreCase(ACTION_UPDATE))  {
					DMconf.addLocation(m_name,m_dbid,m_devices,m_bssids,m_apmacs);
					IDMEventManager.addEventToSummarize(this, "Adding/updating:"+m_name);
					// Device events show each device Hashtable through its toString.
					for(int i = 0;i<m_devices.size();i++)
						IDMEventManager.addEventToSummarize(this, "Adding/updating device:"+m_devices.get(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		
			return true;
		}
		
		public String getStatusMessages() {
			return "blah";
		}
		
		public String getErrorMessages() {
			return "blah";
		}

		public class DeviceHandler extends DefaultHandler {
			private String m_currentdata = "";

			public void startElement(String uri, String localName,
									String qName, Attributes attributes)
									throws SAXException {
			
				// Starting a Location clears the current device and the BSSID list, but not
				// m_devices or m_apmacs, which only init resets.
				if (qName.equalsIgnoreCase(LOCATION) && attributes != null) {
					m_action = attributes.getValue("action");
					m_currentdevice = new Hashtable();
					m_bssids = new ArrayList();
				}
			}

			public void endElement(String uri, String localName,
									String qName) throws SAXException {
				if (qName.equalsIgnoreCase(NAME))
					m_name = m_currentdata.trim();
				// Each Device end adds the current device map and starts a fresh one for the next
				// device.
				if (qName.equalsIgnoreCase(DEVICE)) {
					m_devices.add(m_currentdevice);
					m_currentdevice = new Hashtable();
				}
				if (qName.equalsIgnoreCase(DBID))
					m_dbid = m_currentdata.trim();
				// BSSID and access point MAC values are added untrimmed, unlike name and DBID.
				if (qName.equalsIgnoreCase(BSSID))
					m_bssids.add(m_currentdata);
				// Every end tag except apMacAddress is also written into the current device map
				// under its upper-cased name, so Name, DBID and bssid land there too. For example,
				// <deviceName>sw1</deviceName> stores DEVICENAME -> sw1.
				if (qName.equalsIgnoreCase(APMAC))
				    m_apmacs.add(m_currentdata);
				else
					m_currentdevice.put(qName.toUpperCase(),m_currentdata);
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
