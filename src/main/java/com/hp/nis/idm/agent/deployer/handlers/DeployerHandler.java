/*
 * A SAX handler that splits a deployer document into envelope elements. Each envelope becomes an
 * XMLResult holding its handlerClass attribute, an optional realm, and its inner markup rebuilt as
 * text behind idmConfigFile.XML_HEADER. startElement, characters and endElement share inEnvelope,
 * currentData and realm to build one result at a time, and reset them when the envelope closes.
 * After parsing, getResults gives the results in document order, and getIsOldDeployerFile tells
 * whether any envelope was seen.
 */
package com.hp.nis.idm.agent.deployer.handlers;

import com.hp.nis.idm.common.deployer.idmConfigFile;

import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DeployerHandler extends DefaultHandler {
    public static String ENVELOPE = "envelope";
    public static String HANDLER_CLASS = "handlerClass";
    public static String REALM = "realm";
    public static String SNIPPET = "snippet";  
    private static String IDM_INFORMATION_MODEL = "idm_information_model";
    
    /**
     * Starts true and is cleared by the first envelope start, so it stays true only for documents
     * without envelopes.
     */
    private boolean m_isOldDeployerFile = true;
    public boolean getIsOldDeployerFile() {
    		return m_isOldDeployerFile;
    }
    
    /**
     * Judges by name alone: null or empty gives false, otherwise true when the name lacks the
     * lowercase substring snippet, so users.xml gives true and snippet_3.xml gives false.
     */
    public static boolean IsOldDeployerFile(String filename) {
    		if (filename == null)
    			return false;
    		if (filename.length() == 0)
    			return false;
    		return (filename.indexOf(SNIPPET) <0);
    }
    
    /**
     * Inner class, so each instance belongs to a DeployerHandler; the processing clock starts when
     * the result is constructed.
     */
    public class XMLResult {
    		public XMLResult(String handlerClass, String xmlData) {
    			m_handlerClass = handlerClass;
    			m_xmldata = xmlData;
    			m_starttime = System.currentTimeMillis();
    		}
    		
    		public void stopProcessingTimer() {
    			m_stoptime = System.currentTimeMillis();
    		}
    	
    		/**
    		 * Call stopProcessingTimer first; until then m_stoptime is 0 and the difference is
    		 * negative.
    		 */
    		public long getProcessingTime() {
    			return m_stoptime - m_starttime;
    		}
    	
    		String m_xmldata;
    		String m_handlerClass;
    		String m_realm = null;
    		
    		public void saveToFile(String filename) {
    		    return;
    		}
    		
    		public String getData() {
    			return m_xmldata;
    		}
    		
    		public String getHandlerClass() {
    			return m_handlerClass;
    		}

        public void setRealm(String realm) {
            m_realm = realm;
        }
        
        public String getRealm() {
            return m_realm;
        }
    }
    
    public DeployerHandler(Hashtable cache) {
    		m_cache = cache;
    		m_cache = new Hashtable();
    		m_results = new ArrayList();
    }
    
    ArrayList m_results;
    public ArrayList getResults() {
    		return m_results;
    }
    
    private Hashtable m_cache;
    private boolean inEnvelope = false;
    
    private String currentClass = null;
    private String currentData = "";
    
    private long m_starttime = 0;
    private long m_stoptime = 0;
    
    private String realm = null;
    
    public void startElement(String uri, String localName,
    						String qName, Attributes attributes)
    						throws SAXException {
    		if (qName.equalsIgnoreCase(ENVELOPE)) {    			
    			inEnvelope = true;
    			m_isOldDeployerFile = false;
    			// Read afresh for each envelope; getValue gives null when the attribute is absent.
    			currentClass = attributes.getValue(HANDLER_CLASS);
    			if (attributes.getValue(REALM) != null) {
    			    realm = attributes.getValue(REALM);
    			    System.out.println("This snippet, with hclass= "+currentClass+" is destined for realm: " + realm);
    			}
    		} else {
    			// Markup outside an envelope is dropped. Attribute values are escaped again, as the
    			// text is.
    			if (inEnvelope) {
    				currentData+="<"+qName;
    				if (attributes != null) {
    					for(int i=0;i<attributes.getLength();i++) {
    						String name = attributes.getQName(i);
    						String val = attributes.getValue(i);
    						currentData+=" "+name+"=\""+idmConfigFile.escape(val)+"\"";
    					}
    					// Each rebuilt start tag ends with a space before the bracket, e.g. <a
    					// k="v"> becomes <a k="v" >.
    					currentData+=" >";
    				}
    			}
    		}
    }

    public void endElement(String uri, String localName,
    						String qName) throws SAXException {
    		if (qName.equalsIgnoreCase(ENVELOPE)) {
    			inEnvelope = false;
    			// The header is put in front only once the envelope is complete; for <envelope
    			// handlerClass="X"><a>t</a></envelope> the data becomes the header followed by <a
    			// >t</a>.
    			currentData = idmConfigFile.XML_HEADER + currentData;
    			XMLResult result = new XMLResult(currentClass,currentData);
    			if (realm != null)
    			    result.setRealm(realm);
    			m_results.add(result);
    			// Clearing realm and currentData keeps one envelope's realm and markup from
    			// carrying into the next envelope.
    			realm = null;
    			currentData = "";
    		} else {
    		 if (inEnvelope) {
    		 	currentData+="</"+qName+">";
    		 }
    		}
    }

    public void characters(char[] buf, int offset, int len)
    						throws SAXException {
    		String str = new String(buf, offset, len);
    		// Whitespace-only chunks are dropped, so indentation between tags is not copied; other
    		// chunks are kept untrimmed and appended in order.
    		if ((str != null) & (str.trim().length() > 0)) {
    			currentData+=idmConfigFile.escape(str);
    		}
    }
}
