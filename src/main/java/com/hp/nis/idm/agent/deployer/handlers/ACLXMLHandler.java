package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.common.IDMEventManager;
import com.hp.nis.idm.common.deployer.idmConfigFile;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles dealing with ACL objects in the XML configuration
 */
public class ACLXMLHandler extends XMLHandler implements DeployerXMLHandler,IDMEventable, DMPersistable {

	public class IDMACE{
		public String cmd;
		public int pri;
		/**
		 * @return Returns the cmd.
		 */
		public String getCmd() {
		    return cmd;
		}
		/**
		 * @return Returns the pri.
		 */
		public int getPri() {
		    return pri;
		}
		
	}
	
	public class IDMACL{
		public String name;
		public String action;
		public String dbid;
		/**
		 * @return Returns the name.
		 */
		public String getName() {
		    return name;
		}
		/**
		 * @return the dbid
		 */		
		public String getDbid() {
		    return this.dbid;
		}
		
		/**
		 * Add an ACE to this ACL
		 * @param tmpace the ACE to add
		 */
		public void addACE(IDMACE tmpace) {			
			aces.add(tmpace);
		}
		/**
		 * Get the ACE list
		 * @return the ACEs of this ACL
		 */
		public ArrayList<IDMACE> getAces() {
			return aces;
		}
		/**
		 * Filled in document order by the ACLHandler, so ACEs keep the order their ace elements
		 * appear in the XML.
		 */
		private ArrayList<IDMACE> aces= new ArrayList<IDMACE>();
	}

	private String m_data = null;
	private String m_action = null;
	
	public String getStatusMessages() {
		return "blah";
	}

	public String getErrorMessages() {
		return "blah";
	}

	public boolean isPersistent() {
		return true;
	}
	
	public String getRealm() {
		return null;
	}


	public String getFriendlyName() {		
		return "AccessControlList";
	}


	public void init(Object arg) {
		m_data= (String) arg;
		this.m_action= null;
		
	}

	/**
	 * Parses m_data and passes every ACL found to DMConfiguration, then logs one summary event per
	 * ACE. Any parse or configuration exception is printed and the method returns false; otherwise
	 * it returns true.
	 */
	public boolean performAction() {		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			// External general and parameter entities are switched off, so the parser never
			// fetches outside content named in the configuration text.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			ACLHandler handler = new ACLHandler();

			org.xml.sax.InputSource source = new org.xml.sax.InputSource(
					new java.io.StringReader(m_data));

			saxParser.parse(source, handler);

			DMConfiguration DMconf = new DMConfiguration();

			IDMACL tmpacl;
			IDMACE tmpace;
			// The ACL action attribute is stored on each IDMACL but not checked here; every parsed
			// ACL is handed over whatever its action.
			DMconf.addACLs(handler.getACLs());

				for(int i=0;i<handler.getACLs().size();i++){
				    tmpacl = handler.getACLs().get(i);
				    for(int j=0;j<tmpacl.getAces().size();j++){
					tmpace = tmpacl.getAces().get(j);
					IDMEventManager.addEventToSummarize(this," ACL: "+tmpacl.getName()+":  Adding/Updating ACE:"+tmpace.getCmd()+" at pri. :"+Integer.toString(tmpace.getPri()));					
				    }
				}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	
	
	/**
	 * Used with SAX Parser.  Parses out the values and puts them into IDMACL
	 * and IDMACE objects for processing later.
	 *
	 */
	public class ACLHandler extends DefaultHandler{
		private String m_currentdata = "";
		
		ArrayList<IDMACL> m_acls = new ArrayList<IDMACL>();
		IDMACE m_currentace=null;
		IDMACL m_currentacl=null;
		
		/**
		 * An ACL element starts a fresh IDMACL and copies its action attribute; an ACE element
		 * starts a fresh IDMACE. Child elements that arrive later fill in these current objects.
		 */
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (qName.equalsIgnoreCase(idmConfigFile.ACL)) {
				m_currentacl=new IDMACL();				
						m_action = attributes.getValue("action");
						m_currentacl.action=m_action;						
				}
			
				if (qName.equalsIgnoreCase(idmConfigFile.ACE)) {
					m_currentace=new IDMACE();		
			}
			
		}
		
		public ArrayList<IDMACL> getACLs(){
			return m_acls;
		}
		
		public void endElement(String uri, String localName,
				String qName) throws SAXException {
			// Child values are assigned to the most recently opened ACL or ACE, so a dbid, name,
			// cmd or priority element outside its parent throws a NullPointerException.
			if (qName.equalsIgnoreCase(idmConfigFile.ACL_DBID)) {
				m_currentacl.dbid=m_currentdata.trim();
			} else if (qName.equalsIgnoreCase(idmConfigFile.ACL_NAME)) {				
				m_currentacl.name=m_currentdata.trim();
			} else if (qName.equalsIgnoreCase(idmConfigFile.ACL)) {
				m_acls.add(m_currentacl);
			} else if (qName.equalsIgnoreCase(idmConfigFile.ACE)) {
				m_currentacl.addACE(m_currentace);
			} else if (qName.equalsIgnoreCase(idmConfigFile.ACE_CMD)) {				
				m_currentace.cmd=m_currentdata.trim();
			} else if (qName.equalsIgnoreCase(idmConfigFile.ACE_PRIORITY)) {				
				// A non-numeric or empty priority throws NumberFormatException, which ends the
				// parse and is swallowed in performAction.
				m_currentace.pri=Integer.parseInt(m_currentdata.trim());
			}
			
			// Cleared after every end tag so text from one element never leaks into the next.
			m_currentdata="";
				
		}
		
		public void characters(char[] buf, int offset, int len)
				throws SAXException {			
			String str = new String(buf, offset, len);
			// Chunks that are only whitespace are dropped, so indentation between tags is ignored.
			// Text split across several calls is joined together.
			if (str != null & str.trim().length() > 0) {
				m_currentdata += str;				
			}

		}
		
	}
	

}
