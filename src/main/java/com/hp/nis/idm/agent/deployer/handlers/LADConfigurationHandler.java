/*
 * Switches the Local Authentication Directory on or off from an XML string, and does so only on a
 * Pronac appliance. performAction parses m_data with LADConfHandler, which keeps the boolean text
 * of the LAD_SERVER element. It then either enables LAD, or disables it and reconciles the RADIUS
 * users against an empty list. Each change is queued as a summarized event, and any parse or
 * configuration failure makes performAction return false.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.agent.deployer.interfaces.RADIUSConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.lad.LADConfiguration;
import com.hp.nis.idm.common.IDMEventManager;
import com.hp.nis.idm.common.deployer.idmConfigFile;
import com.hp.nis.pronac.agent.ApplianceManager;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LADConfigurationHandler extends XMLHandler implements DeployerXMLHandler, IDMEventable {

		public void init(Object arg) {
			m_data = (String)arg;
			
		}
		
	    public String getFriendlyName() {
    		return "Local Authentication Directory(LAD) ";
    	}		

		
		public boolean performAction() {
		    // On other appliances the data is ignored and success is reported.
		    if (!ApplianceManager.isPronac())
        		    return true;

			SAXParserFactory factory = SAXParserFactory.newInstance();

			try {
				// do not resolve external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = factory.newSAXParser();
				LADConfHandler handler = new LADConfHandler();
				org.xml.sax.InputSource source = new org.xml.sax.InputSource(new java.io.StringReader(m_data));
				saxParser.parse(source, handler);
				
				LADConfiguration ladConfiguration = new LADConfiguration(LADConfiguration.RADIUS_CONF);
                
				// m_lad is false unless a LAD_SERVER element was present with the text true in any
				// letter case.
				if (handler.m_lad) {
                ladConfiguration.enableLAD();
					IDMEventManager.addEventToSummarize(this, "enabling LAD");
				} else {
                ladConfiguration.disableLAD();
									
					RADIUSConfiguration radconf = new RADIUSConfiguration();
					// Reconciling with an empty list happens only on the disable path.
					radconf.reconcileUsers(new ArrayList());                    					
					IDMEventManager.addEventToSummarize(this, "disabling LAD");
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

		public class LADConfHandler extends DefaultHandler {
		    public boolean m_lad = false;
			
			public void startElement(String uri, String localName,
									String qName, Attributes attributes)
									throws SAXException {
			}

			public void endElement(String uri, String localName,
									String qName) throws SAXException {
				if (qName.equalsIgnoreCase(idmConfigFile.LAD_SERVER)) {
				    	// Boolean.valueOf ignores case, so TRUE after trimming gives true, while
				    	// yes or an empty value gives false; the last LAD_SERVER element wins.
				    	m_lad = Boolean.valueOf(m_currentdata.trim());
				}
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
