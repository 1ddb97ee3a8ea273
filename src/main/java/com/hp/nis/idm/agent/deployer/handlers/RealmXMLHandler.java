/*
 * Parses a realm XML document held as a string and, for an add or update action, hands the realm
 * name, dbid, default flag and collected rule tables to DMConfiguration.addRealm, then records
 * summary lines through IDMEventManager. init must run first with the XML string; it also clears
 * every parsed field so nothing carries over from an earlier document. performAction builds a SAX
 * parser and feeds it the string through the inner RealmHandler, which writes straight into the
 * outer instance's fields and gathers element text in the inherited m_currentdata. Any exception
 * is printed and turned into a false result.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.common.IDMEventManager;
import com.hp.nis.idm.common.deployer.idmConfigFile;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RealmXMLHandler extends XMLHandler implements DeployerXMLHandler, DMPersistable, IDMEventable {
	
	/**
	 * Taken from the action attribute of the Realm element; if no such element carries one, it
	 * stays null, the comparison in performAction throws, and the method returns false.
	 */
	private String					m_action;
	private String					m_name;
	private String                 dbid;
	/**
	 * One Hashtable per policy-rule element, mapping child element names to their text; the whole
	 * list goes to addRealm, and each table is logged by its toString.
	 */
	private ArrayList<Hashtable>  m_rules                  = new ArrayList<Hashtable>();
    private String                 alias;
    boolean                        m_default               = false;
    /**
     * Kept as the raw text of the default-realm element; only "true" in any letter case adds the
     * extra default-realm summary line, and it stays "false" when the element is absent.
     */
    private String                 m_defaultrealm          = "false";
	
	
    public boolean isPersistent() {
        return true;
    }
    public String getRealm()
    {
    	return m_name;
    }
    public String getFriendlyName()
    {
    	return "Realm";
    }
    public void init(Object arg)
    {
        // The argument must be the XML text as a String; any other type fails this cast with
        // ClassCastException.
        m_data =(String) arg;
        this.m_action = null;
        this.m_name = null;
        this.dbid = null;
        // A new list rather than a cleared one, so rules from the previous document are not sent
        // again with this realm.
        this.m_rules = new ArrayList<Hashtable>();
        this.alias = null;
        this.m_default =false;
        this.m_defaultrealm = "false";

    }
	 /**
	  * Returns false when parsing or configuration fails, after printing the stack trace.
	  */
	 public boolean performAction() {
		
	        // A fresh factory per call, so the feature settings below apply only to this parse.
	        SAXParserFactory  factory  = SAXParserFactory.newInstance();
	        
	        try {
	            // Do not resolve external entities in the incoming XML
	            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	            // Both features are set before newSAXParser because the parser takes the factory's
	            // settings when it is created.
	            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

	            SAXParser         saxParser = factory.newSAXParser();	
	            // RealmHandler is a non-static inner class, so its callbacks fill this instance's
	            // fields while parse runs.
	            RealmHandler      handler   = new RealmHandler();

	 
	           
	            InputSource source = new InputSource(new StringReader(m_data));
	            
	            // parse returns only after the whole document is read, so every field used below
	            // is already set.
	            saxParser.parse(source, handler);
	            
	            //Call reconfigure soltions in DM.
	            DMConfiguration     DMconf = new DMConfiguration();
	            
	            //add and update are handled the same way
	            if (this.m_action.equalsIgnoreCase("add") || this.m_action.equalsIgnoreCase("update")) {
	            	// Any other action value, such as delete, is parsed but makes no
	            	// DMConfiguration call and still returns true.
	            	DMconf.addRealm(m_name, dbid, m_defaultrealm, m_rules);
	                
	            	IDMEventManager.addEventToSummarize(this, 
                            "Adding/Updating Realm data for realm: " + m_name);
	            	
	            	if (this.m_defaultrealm != null && this.m_defaultrealm.equalsIgnoreCase("TRUE")) {
	            		IDMEventManager.addEventToSummarize(this, 
                        "This is the default realm");
	            	}
	                if (m_rules.size() > 0)
	                {
	                	IDMEventManager.addEventToSummarize(this, 
                                "Global Rules: ");
                                
	                    // Each rule is logged as its table's toString, for example {a=x, b=y}, in
	                    // the order the rules closed.
	                    for(int i=0; i<m_rules.size(); i++)
	                    {
	                        Hashtable rule = m_rules.get(i);
	                        IDMEventManager.addEventToSummarize(this, 
                                    rule.toString());    
	                    }
	                }
	            }
	            

	        }
	       
	        //catch all errors
	        catch (Exception ee) {
	        	ee.printStackTrace();
	        	// addRealm may already have run when a later step throws, so false does not mean
	        	// nothing was changed.
	        	return false;
	        }
	        
	        return true;
	}
	 public String getStatusMessages() {
		 // Returns the same fixed text whatever the outcome; getErrorMessages below does the same.
		 return "blah";
	 }
	 public String getErrorMessages() {
		 return "blah";
	 }
    /************************************************************************
     * 
     *  The DefaultHandler implementation
     *
     ************************************************************************
     */
	 
	private class RealmHandler extends DefaultHandler {

		 /**
		  * Receives the text of every element that is not one of the four realm fields; it is
		  * replaced when a policy rule starts and again after one ends.
		  */
		 private Hashtable m_currentrule  = new Hashtable();
	        
		 /**
		  * Event Handlers
		  */
	        public void startElement(String uri, String localName, 
	                                         String qName, Attributes attributes)
	        throws SAXException 
	        {

	            //Are we the Realm tag?
                if (qName.equals("Realm"))
                {
                    // Only the action attribute is read, and the tag must be exactly "Realm" in
                    // case, unlike the case-insensitive matches elsewhere.
                    if (attributes!=null)
					//get the defined target 
					m_action = attributes.getValue("action");
                }
                if (qName.equalsIgnoreCase(idmConfigFile.G_POLICY_RULE))
                {
                		// Anything collected before this rule opened is dropped here rather than
                		// stored in the rule.
                		m_currentrule = new Hashtable();
                }
	        }
	            
	        public void endElement(String uri, String localName, 
	                                       String qName)
	        throws SAXException
	        {
	            if (qName.equalsIgnoreCase(idmConfigFile.G_POLICY_RULE))
	            {
	                
	                // The table enters the list by reference before the chain below runs, so
	                // anything put into it during this same call still appears in the stored rule.
	                RealmXMLHandler.this.m_rules.add(m_currentrule);
	                
	            }
	            // The else-if chain fills at most one realm field per element, and these values
	            // are trimmed, unlike the rule entries.
	            if (qName.equalsIgnoreCase(idmConfigFile.REALM_NAME))
	            {
	                m_name = RealmXMLHandler.this.m_currentdata.trim();
	            }
	            else if (qName.equalsIgnoreCase(idmConfigFile.REALM_ALIAS))
	            {
	                alias = RealmXMLHandler.this.m_currentdata.trim();
	            }
	            else if (qName.equalsIgnoreCase(idmConfigFile.DBID))
	            {
	                dbid = RealmXMLHandler.this.m_currentdata.trim();
	            }
	            else if (qName.equalsIgnoreCase(idmConfigFile.DEFAULT_REALM))
	            {
	                m_defaultrealm = RealmXMLHandler.this.m_currentdata.trim();
	            } 
	            
	            else {
	                if (m_currentrule==null)
	                    m_currentrule = new Hashtable();
	                // Any other element is stored under its qName with untrimmed text; a repeated
	                // name within one rule overwrites the earlier value.
	                m_currentrule.put(qName, RealmXMLHandler.this.m_currentdata);
	            }
	            // Elements after a rule go into a fresh table, not into that rule.
	            if (qName.equalsIgnoreCase(idmConfigFile.G_POLICY_RULE))
	                m_currentrule = new Hashtable();
	            // Clears the buffer so each element starts empty; a parent's end tag therefore
	            // sees only text that followed its last child.
	            RealmXMLHandler.this.m_currentdata = "";
	        }
	        
	        public void characters(char buf [], int offset, int len)
	        throws SAXException
	        {
	            String str = new String(buf, offset, len);
	            // Chunks made only of whitespace are skipped, so indentation between tags never
	            // reaches a value.
	            boolean ok = (str!=null) & (str.trim().length()>0);
	            if (ok){
	                RealmXMLHandler.this.m_currentdata += str;
	            }
	        }
		}
}
