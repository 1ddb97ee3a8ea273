/*
 * Rebuilds the local RADIUS users and the LAD setting from whole configuration files announced by
 * events. processEvent keeps only Deployer events with ID 16 and posts their
 * NewConfigAvailableInfo to m_queue. The worker thread started by the constructor takes files off
 * that queue one at a time and parses each with MonolithicDeployXMLHandler into LADUser records
 * and a global LAD flag. It then reconciles users, adds users, and enables or disables LAD.
 * Summarized events are reported after every file, whether it succeeded or failed.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.util.ObjectQueue;
import com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent;
import com.hp.nis.idm.agent.deployer.interfaces.IDMEventable;
import com.hp.nis.idm.agent.deployer.interfaces.RADIUSConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.lad.LADConfiguration;
import com.hp.nis.idm.common.IDMEventManager;
import com.hp.nis.idm.common.NewConfigAvailableInfo;
import com.hp.nis.idm.common.deployer.idmConfigFile;
import com.hp.nis.pronac.agent.ApplianceManager;
import com.hp.nis.util.TextEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MonolithicDeployHandler extends LocalEventListener  implements IDMEventable {
    ObjectQueue m_queue = new ObjectQueue();
    ProcessMonolithicDeployThread m_worker;
    ComponentMgr m_componentMgr;
    /**
     * Points at this object; the worker thread passes it as the event source to IDMEventManager.
     */
    MonolithicDeployHandler _instance;
            
    public MonolithicDeployHandler(ComponentMgr componentmgr) {
      m_componentMgr = componentmgr;
      _instance = this;
      // The worker starts here and loops without end over m_queue.
      m_worker = new ProcessMonolithicDeployThread();
      m_worker.start();
    }
    
	public String getFriendlyName() {
		return "IDM LAD Server";
	}
    

    public void processEvent(SEvent event) {
    		if (!event.getCategory().equalsIgnoreCase("Deployer"))
    			return;
    		// 16 is the only event ID acted on; its payload must be a NewConfigAvailableInfo, or
    		// the cast throws.
    		if (event.getID() != 16L)
    			return;
    		
    		NewConfigAvailableInfo newConfigInfo = (NewConfigAvailableInfo) event.getPayload();
    		// Posting only queues the file; parsing and configuration run on the worker thread.
    		m_queue.postObject(newConfigInfo);
    }
    
    /**
     * One parsed user; isLAD stays false unless the user has its own LAD_REALM element with the
     * text true.
     */
    class LADUser {
    	String username;
    	String password;
    	String dbid;
    	boolean isLAD = false;
    }
    
    class MonolithicDeployXMLHandler extends DefaultHandler {
        
	    /**
	     * Defaults to true, so a file with no top-level LAD_REALM element enables LAD.
	     */
	    public boolean m_islad = true;
	       
	    private LADUser m_currentUser;
	    
	    private ArrayList m_users = new ArrayList();
	    
	    private String m_currentdata = "";
	    
	    public MonolithicDeployXMLHandler() {
	        
	    }
	    
	    public ArrayList getUsers() {
	    	return m_users;
	    }
	    
	    public void startElement(String uri, String localName,
								String qName, Attributes attributes)
								throws SAXException {			    
    	    	// A new record per user element; the tags that follow, up to the user end tag,
    	    	// fill it in.
    	    	if (qName.equals(idmConfigFile.USER)) {
    	    		m_currentUser = new LADUser();
    	    	}
	    }
	    	    
	    public void endElement(String uri, String localName,
								String qName) throws SAXException {
	        // Outside a user this sets the global flag; inside one it sets only that user's flag.
	        if (qName.equals(idmConfigFile.LAD_REALM)) {
	            // Empty text leaves the previous value in place.
	            if (m_currentdata != null && !(m_currentdata.length() <= 0)) {
	                if (m_currentUser != null)
	                    m_currentUser.isLAD = Boolean.parseBoolean(m_currentdata.trim());
	                else
	                    m_islad = Boolean.parseBoolean(m_currentdata.trim());
	            }
	        } 
	        if (qName.equalsIgnoreCase(idmConfigFile.USER)) {
		        m_users.add(m_currentUser);
		        m_currentUser = null;
	        }
	        // userName and password are expected inside a user element, where m_currentUser is
	        // set; the user name is kept untrimmed while the DBID is trimmed.
	        if (qName.equals(idmConfigFile.USER_NAME)) {
	        	m_currentUser.username = m_currentdata;	        	
	        }
	        if (qName.equals(idmConfigFile.PASSWORD)) {
	    		// The password is stored as decrypted by TextEncoder.decryptString.
	    		m_currentUser.password = TextEncoder.decryptString(m_currentdata);
	        }
	        if (qName.equals(idmConfigFile.DBID)) {
	            if (m_currentUser != null)
	                m_currentUser.dbid = m_currentdata.trim();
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
    
    
    class ProcessMonolithicDeployThread extends Thread {
    	private String m_data;
        private boolean m_isLADRealm = true;
    	
		public void run() {
			while(true) {
				// Each pass takes one NewConfigAvailableInfo from m_queue and processes the file
				// it names.
				NewConfigAvailableInfo newConfigInfo = (NewConfigAvailableInfo) m_queue.waitForObject();
				SAXParserFactory factory = SAXParserFactory.newInstance();

				try {
				    	long start = System.currentTimeMillis();
		    		DeployerAgentClientComponent.getTracer().trace1("Starting processing of DM config file:"+newConfigInfo.getFilename()+" at " + Calendar.getInstance().getTime().toString());
		    		// do not resolve external entities
		    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    		SAXParser saxParser = factory.newSAXParser();
					    MonolithicDeployXMLHandler handler = new MonolithicDeployXMLHandler();
					
				    /**
				     * Process this file!
				     */	
					saxParser.parse(new File(newConfigInfo.getFilename()), handler);
							
					RADIUSConfiguration radconf = new RADIUSConfiguration();
					
					//to facilitate removal, make array of all UIDs
					ArrayList users = handler.getUsers();
					ArrayList unamelist = new ArrayList();
					// Reconciliation runs before any user is added: with the global flag on it
					// gets every parsed user name, with it off an empty list.
					if (ApplianceManager.isPronac()) {
						for (int i = 0; i < users.size();i++) {
							LADUser user = (LADUser)users.get(i);
							
							unamelist.add(user.username);							
						}
						
						if (handler.m_islad) {
							radconf.reconcileUsers(unamelist);
						}
						else
							radconf.reconcileUsers(new ArrayList());						
					}
					int ladUserCt=0;
					for (int i = 0; i < users.size();i++) {
						LADUser user = (LADUser)users.get(i);
						//associate dbids and username for later event notifcation
						UserXMLHandler.dbids2usernames.put(user.dbid,user.username);
						
						// Only users flagged as LAD and given a password are added, and only on Pronac.
						if (user.isLAD && user.password != null && ApplianceManager.isPronac()) {
							radconf.addUser(user.username,user.password);
						    ladUserCt++;
						}
					} 
                    // For example, three parsed users of whom two are flagged LAD and have
                    // passwords give two addUser calls and the event Added: 2 users(s) to LAD.
                    if (ladUserCt>0)
                        IDMEventManager.addEventToSummarize(_instance, "Added: "+ladUserCt+" users(s) to LAD");
					if (ApplianceManager.isPronac()) {
					    LADConfiguration lad = new LADConfiguration(LADConfiguration.RADIUS_CONF);
					    
						// LAD is switched after the user changes, following the same global flag
						// used for reconciliation.
						if (handler.m_islad) {
						    lad.enableLAD();
							IDMEventManager.addEventToSummarize(_instance, "enabling LAD");
						} else {
						    lad.disableLAD();
							IDMEventManager.addEventToSummarize(_instance, "disabling LAD");
						}
    				}
					
					DeployerAgentClientComponent.getTracer().trace1("Finished processing of DM config file:"+newConfigInfo.getFilename()+" at " + Calendar.getInstance().getTime().toString());
					DeployerAgentClientComponent.getTracer().trace1("Total time (in ms) to process: " + Long.toString(System.currentTimeMillis()-start));
				} catch (Exception e) {
		    	    // A failure skips the rest of this file's steps, but the loop goes on to the
		    	    // next file.
		    	    DeployerAgentClientComponent.safeTrace(1,e.getMessage());
					e.printStackTrace();
				}
				// Runs after success and failure alike, so events queued before a failure are
				// still reported.
				IDMEventManager.reportSummarizedEvents();
			}
		}
    }
}
