/*
 * Parses a user XML document held as a string and applies its action: add registers the user
 * through DMConfiguration.addUser, update renames the user in the cached DMHashtable for its dbid,
 * and delete removes the user through DMConfiguration.delUser. When the document marks a LAD realm
 * and ApplianceManager.isPronac() is true, the same change is mirrored on RADIUS users through
 * RADIUSConfiguration, and RADIUS adds need a non-blank decrypted password. init must be called
 * with the XML first; performAction then runs the inner UserHandler over it, which fills the outer
 * fields directly. The static dbids2usernames map is shared by all instances and remembers the
 * last username added for each dbid, so a later add with a new name can drop the old RADIUS user.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.agent.dcmgr.AccessRequestRunner;
import com.hp.nis.idm.agent.dcmgr.DMHashtable;
import com.hp.nis.idm.agent.dcmgr.DMUser;
import com.hp.nis.idm.agent.deployer.interfaces.DMConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.agent.deployer.interfaces.RADIUSConfiguration;
import com.hp.nis.idm.common.IDMEventManager;
import com.hp.nis.idm.common.deployer.idmConfigFile;
import com.hp.nis.pronac.agent.ApplianceManager;
import com.hp.nis.util.TextEncoder;

import java.io.StringReader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserXMLHandler extends XMLHandler implements DeployerXMLHandler, DMPersistable, IDMEventable {
        /**
         * Element names here are matched case-insensitively by UserHandler; the action attribute
         * is read only from the User element.
         */
        public static String   USER      = "User";
        public static String   REALM     = "realm";
        public static String   USERNAME  = "username";       
        public static String   USERAPG   = "accessPolicyGroup";
        public static String   USERSYSTEMS = "systems";
        /**
         * The dbid element's text is lowercased when parsed, so "ABC" and "abc" lead to the same
         * cache and map keys.
         */
        public static String   DBID      = "Dbid";
        public static String   PASSWORD  = "password";
        String                 m_user;
        /**
         * Holds the decrypted password text, or null when the document has no password element.
         */
        String                 m_password = null;
        String                 m_realm;
        String                 m_apg;
        String                 m_dbid ;
        /**
         * True only when the LAD realm element's text reads "true" in any case; any other text or
         * a missing element leaves it false.
         */
        boolean                m_LADRealm = false;
        String                 m_systems;
        String                 m_action;
       
        //
        // Keep a cache in memory of DBIDS to Usernames
        //
        public static Hashtable dbids2usernames = new Hashtable();
        
        /**
         * Resets every parsed field, so a document keeps nothing left by the previous one.
         */
        public void init(Object arg) {
            // The argument must be the XML text as a String, or the cast throws
            // ClassCastException.
            this.m_data =(String) arg;
        this.m_user = null;
        this.m_password = null;
        this.m_realm = null;
        this.m_apg = null;
        this.m_dbid = null;
        this.m_LADRealm = false;
        this.m_systems = null;
        this.m_action = null;
        }
        public boolean isPersistent() {
            return true;
        }
        public String getRealm()
        {
            return this.m_realm;
        }
        public String getFriendlyName()
        {
            return "User";
        }
     /**
      * Returns false when parsing or configuration fails, after printing the stack trace.
      */
     public boolean performAction() {
            
            SAXParserFactory  factory  = SAXParserFactory.newInstance();
            
            try {
                // Do not resolve external entities in the incoming XML
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // These settings must be made before newSAXParser, which takes the factory's
                // configuration at creation.
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

                SAXParser         saxParser = factory.newSAXParser();	
                // UserHandler is an inner class, so its callbacks write this instance's fields
                // during the parse.
                UserHandler      handler   = new UserHandler();

     
               
                InputSource source = new InputSource(new StringReader(m_data));
                
                saxParser.parse(source, handler);
                
                //Call reconfigure soltions in DM.
                DMConfiguration   DMconf    = new DMConfiguration();
                // Created on every call, even when no RADIUS step ends up running.
                RADIUSConfiguration radconf = new RADIUSConfiguration();

                // The add, update and delete checks are independent ifs; any other action parses
                // but changes nothing and returns true, while a missing action makes this call
                // throw, so the method returns false.
                if (this.m_action.equalsIgnoreCase("add")) {
                    //
                    // Remember the previous username for this DBID so a rename can be detected
                    //
                	String oldusername = (String) UserXMLHandler.dbids2usernames.get(this.m_dbid);
                    // A missing dbid already fails at the lookup above, because Hashtable rejects
                    // null keys, so addUser never runs without one; the password is not passed
                    // here and only reaches RADIUSConfiguration.
                    DMconf.addUser(m_realm, m_user, m_apg, m_systems, m_dbid);
                	// The map takes the new name only once the add has succeeded.
                	UserXMLHandler.dbids2usernames.put(this.m_dbid, this.m_user);
                	IDMEventManager.addEventToSummarize(this, 
                            "adding/updating IDM user:" + m_user + " to realm: " + this.m_realm);
                    IDMEventManager.addEventToSummarize(this, "     Access Policy Group:" + this.m_apg);
                    // The systems line is logged only when the element had non-empty text.
                    if (this.m_systems != null && this.m_systems.length() > 0) {
                        IDMEventManager.addEventToSummarize(this, "     User Systems:" + this.m_systems);
                    }
                    
                    // If this user is in a LAD realm then add the RADIUS user
                    //
                    if (m_LADRealm) {
                        //
                        // On a pronac system, we want to add this user to the RADIUSD PStore
                        if (ApplianceManager.isPronac()) {
                        	// Rename case: if the dbid last mapped to "user1" and this add names
                        	// "user2", user1 is deleted from RADIUS before user2 is added; a
                        	// change in letter case alone is not treated as a rename.
                        	if (oldusername != null && !oldusername.equalsIgnoreCase(m_user)) {
                        		IDMEventManager.addEventToSummarize(this, 
                                        "Changing username from: " + oldusername + " to: " + m_user);
                        		// This delete runs before the password check, so with a blank
                        		// password the old name is removed and the new one is not added.
                        		radconf.delUser(oldusername);
                        	}
                        	// A password that is blank after trimming skips the RADIUS add and
                        	// only logs the reason.
                        	if (this.m_password != null && this.m_password.trim().length() != 0) {
                        		radconf.addUser(m_user, m_password);
                                IDMEventManager.addEventToSummarize(this, 
                                        "adding LAD user: " + m_user);
                        	}
                        	else {
                        		IDMEventManager.addEventToSummarize(this, 
                                        "Could not add LAD user: " + m_user + " because a password was not specified");
                        	}
                        
                        }
                    }
                }
                
                if (this.m_action.equalsIgnoreCase("update")) {
                	// Update never calls DMConfiguration; it changes only the in-memory user table
                	// and, for LAD realms, RADIUS. A null result means this dbid has no cached
                	// username.
                	String username = DMHashtable.getNaturalKeyForDbid(m_dbid);
                	if (username != null) {
    	                
    					// Its return value is ignored.
    					AccessRequestRunner.getCacheForRealm(this.m_realm);
    					DMHashtable   usernames   = DMHashtable.getTableForDbid(this.m_dbid);
                		
    					// Looks up the cached user under its old name.
    					DMUser user = (DMUser) usernames.get(username);
                		
    					if (user != null) {
    						user.setName(this.m_user);
    						// The old key is removed before the new put, so an unchanged name is
    						// removed and put straight back, while "user1" becomes "user2" with
    						// one entry moved.
    						usernames.remove(username);
    						usernames.put(this.m_user, user);
    					}
                		
    					
    					if (username != null ) {
    						// If this user was in a LAD realm then it will have been added to the RADIUSD's PStore
    						//
                            if (m_LADRealm) {
                                //
                                // On a pronac system, we want to add this user to the RADIUSD PStore
                                if (ApplianceManager.isPronac()) {
                                	// With a password, RADIUS gets a delete of the cached name
                                	// followed by an add of the new name, even when the two are
                                	// equal.
                                	if (this.m_password != null && this.m_password.trim().length() != 0) {
                                		//
                                		// Deleting here to force PStore write!
                                		//
                                		radconf.delUser(username);
                                		radconf.addUser(m_user, m_password);
                                        IDMEventManager.addEventToSummarize(this, 
                                                "adding LAD user: " + m_user);
                                	}
                                	else {
                                		IDMEventManager.addEventToSummarize(this, 
                                                "Could not add LAD user: " + m_user + " because a password was not specified");
                                	}
                                }
                            }
    					}
                	}
    			
                	else {
                        // No cached username means no old RADIUS entry is known, so only an add is
                        // tried.
                        if (m_LADRealm) {
                            //
                            // On a pronac system, we want to add this user to the RADIUSD PStore
                            if (ApplianceManager.isPronac()) {
                            	if (this.m_password != null && this.m_password.trim().length() != 0) {
                            		//
                            		// This user has never been in the cache 
                            		//
                            		radconf.addUser(m_user, m_password);
                                    IDMEventManager.addEventToSummarize(this, 
                                            "adding LAD user: " + m_user);
                            	}
                            	else {
                            		IDMEventManager.addEventToSummarize(this, 
                                            "Could not add LAD user: " + m_user + " because a password was not specified");
                            	}
                            
                            }
                        }
                	}
            }
            //now do delete. 
            if (this.m_action.equalsIgnoreCase("delete")) {
                // DM deletion runs first; if it throws, the RADIUS delete below is skipped and the
                // method returns false. Delete needs no password.
                DMconf.delUser(m_realm, m_user);
                if (m_LADRealm) {
                    //
                    // On a pronac system, we want to remove this user from the RADIUSD PStore
                    if (ApplianceManager.isPronac()) {
                        
                        // Deletes by the username in this document, not by any name remembered for
                        // the dbid.
                        radconf.delUser(m_user);
                        IDMEventManager.addEventToSummarize(this, 
                                "deleting LAD user: " + m_user);
                    }
                }
            }
            
            
            //catch all errors
            }
            catch (Exception ee) {
                ee.printStackTrace();
                // Steps already finished before the exception, such as addUser or a RADIUS delete,
                // are not undone.
                return false;
            }
                
            return true;
        }
     public String getStatusMessages() {
         // Returns the same fixed text whatever the outcome, as getErrorMessages below does.
         return "blah";
     }
     public String getErrorMessages() {
            return "blah";
        }
 /**
  * Buffers element text in its own m_currentdata and writes each recognised value into the outer
  * instance's fields.
  */
 public class UserHandler extends DefaultHandler {
        
        private String m_currentdata = "";
        
        /**
         * Event Handlers
         */
            public void startElement(String uri, String localName, 
                                             String qName, Attributes attributes)
            throws SAXException 
            {

                //Are we the User tag?
                if (qName.equalsIgnoreCase(UserXMLHandler.USER ))
                {
                	// Without attributes the action stays unset.
                	if (attributes==null)
                    return;
                  
					//get the defined target 
					m_action = attributes.getValue("action");
                }

            }
                
            /**
             * Each name is checked with a separate if, not an else-if chain, and an element whose
             * name matches none of them leaves every field unchanged.
             */
            public void endElement(String uri, String localName, 
                                           String qName)
            throws SAXException
            {
                if (qName.equalsIgnoreCase(USERNAME))
                {
                   m_user = m_currentdata.trim();
                }
                if (qName.equalsIgnoreCase(USERAPG))
                {
                   m_apg = m_currentdata.trim();
                }
                if (qName.equalsIgnoreCase(idmConfigFile.USER_SYSTEMS))
                {
                   m_systems = m_currentdata.trim();
                }
                if (qName.equalsIgnoreCase(REALM))
                {
                   m_realm = m_currentdata.trim();
                }
                if (qName.equalsIgnoreCase(DBID))
                {
                   // Lowercased as well as trimmed, so the dbid matches both the cache lookups and
                   // the map keys.
                   m_dbid = m_currentdata.trim().toLowerCase();
                }
                if (qName.equalsIgnoreCase(idmConfigFile.LAD_REALM))
                {
                    // Boolean.parseBoolean accepts only "true" in any case: "TRUE" gives true,
                    // while "yes" or "1" give false.
                    m_LADRealm = Boolean.parseBoolean(m_currentdata.trim().toLowerCase());
                }
                if (qName.equalsIgnoreCase(PASSWORD))
                {
                    // The element carries the password in encoded form; only the decrypted result
                    // is kept for the RADIUS add.
                    m_password = TextEncoder.decryptString(this.m_currentdata.trim());
                }
                
                // Cleared at every end tag, so a parent element sees only text that followed its
                // last child.
                m_currentdata = "";
            }
            
            public void characters(char buf [], int offset, int len)
            throws SAXException
            {
                String str = new String(buf, offset, len);
                // Chunks made only of whitespace are dropped, so indentation between tags never
                // reaches a value.
                boolean ok = (str!=null) & (str.trim().length()>0);
                if (ok){
                    m_currentdata += str;
                }
            }
    }
}
