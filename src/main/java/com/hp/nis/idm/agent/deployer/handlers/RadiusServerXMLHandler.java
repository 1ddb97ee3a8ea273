/*
 * Keeps the object passed to init, cast to String, as its data, and reports every performAction
 * call as successful.
 */
package com.hp.nis.idm.agent.deployer.handlers;

public class RadiusServerXMLHandler extends XMLHandler implements DeployerXMLHandler {
			
		public void init(Object arg) {
			m_data = (String)arg;
		}
		
		public boolean performAction() {
			return true;
		}
		
		public String getStatusMessages() {
			return "blah";
		}
		
		public String getErrorMessages() {
			return "blah";
		}
}
