/*
 * Handlers receive their data through init and apply it in performAction, which returns success;
 * the ACTION constants name the action attribute and its values.
 */
package com.hp.nis.idm.agent.deployer.handlers;

public interface DeployerXMLHandler {
	    public static String ACTION = "action";
	    public static String ACTION_ADD = "add";
	    public static String ACTION_UPDATE = "update";
	    public static String ACTION_DELETE = "delete";
			
		public void init(Object data);
		public boolean performAction();
		public String getStatusMessages();
		public String getErrorMessages();
}
