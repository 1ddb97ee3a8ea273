/*
 * Holds the element names shared by the config readers and writers, the data folder and the realm
 * file naming. Its constructor serializes one realm's cache. It reads the cache through
 * AccessRequestRunner and builds the document in memory: a Realm element with the realm's name,
 * its default flag and one User element for each cached user. The document is then written as
 * UTF-8. Every text goes through escape, and a null text becomes an empty element.
 */
package com.hp.nis.idm.common.deployer;

import com.hp.nis.idm.agent.dcmgr.AccessRequestRunner;
import com.hp.nis.idm.agent.dcmgr.DMCache;
import com.hp.nis.idm.agent.dcmgr.DMUser;
import com.hp.nis.idm.agent.deployer.DeployerAgentClientComponent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * The names of the config elements, and a realm's file: its name, default flag and users.
 */
public class idmConfigFile {
	public static String USER = "User";
	public static String USER_NAME = "username";
	public static String PASSWORD = "password";
	public static String DBID = "Dbid";
	public static String USER_SYSTEMS = "systems";
	public static String REALM = "Realm";
	public static String REALM_NAME = "realmName";
	public static String REALM_ALIAS = "alias";
	public static String DEFAULT_REALM = "defaultRealm";
	public static String G_POLICY_RULE = "globalRule";
	public static String LAD_REALM = "ladRealm";
	public static String LAD_SERVER = "ladServer";
	public static String ACL = "ACL";
	public static String ACE = "ACE";
	public static String ACL_NAME = "name";
	public static String ACL_DBID = "Dbid";
	public static String ACE_CMD = "cmd";
	public static String ACE_PRIORITY = "priority";
	public static String IDM_TIME = "Time";

	public static String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	/**
	 * A relative path, so it resolves against the working directory; the RADIUS and LAD settings
	 * files are placed under it too.
	 */
	public static String getDataDir() {
		return "idm/data";
	}

	/**
	 * For host "h1", realm "lad" and name "lad" this gives "h1_lad_lad.xml"; no folder is added,
	 * so callers join it to getDataDir.
	 */
	public static String createFileName(String host, String realm, String name) {
		return host + "_" + realm + "_" + name + ".xml";
	}

	/**
	 * Writes the realm's cache to the file, making its folder if needed.
	 */
	public idmConfigFile(String filename, String realm) {
		// The realm must already have a cache, since the lines below call methods on it.
		DMCache cache = AccessRequestRunner.getCacheForRealm(realm);
		StringBuilder xml = new StringBuilder(XML_HEADER);
		xml.append("<" + REALM + ">").append(element(REALM_NAME, realm));
		xml.append(element(DEFAULT_REALM, String.valueOf(cache.getIsDefaultRealm())));
		// Users come out in the Hashtable's iteration order, not in the order they were added.
		for (Object value : cache.getUsers().values()) {
			DMUser user = (DMUser) value;
			xml.append("<" + USER + ">").append(element(USER_NAME, user.getName()));
			xml.append(element(DBID, user.getDbid())).append(element("accessPolicyGroup", user.getAccessPolicyGroup()));
			xml.append(element(USER_SYSTEMS, user.getSystems())).append("</" + USER + ">");
		}
		xml.append("</" + REALM + ">");
		File file = new File(filename);
		// The result of mkdirs is not checked; if the folder cannot be made, opening the file
		// fails and is traced below.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
			out.write(xml.toString());
		} catch (IOException e) {
			// A write failure is only traced, so the caller cannot tell whether the file was
			// written.
			DeployerAgentClientComponent.safeTrace(1, "Could not write " + filename + ": " + e.getMessage());
		}
	}

	private static String element(String name, String text) {
		// A null text gives an empty element, for example "<Dbid></Dbid>".
		return "<" + name + ">" + (text == null ? "" : escape(text)) + "</" + name + ">";
	}

	/**
	 * The text with the characters that markup gives a meaning to written as entities.
	 */
	public static String escape(String text) {
		// The ampersand is replaced first so that the entities added afterwards are not escaped
		// again: "R&D <x>" becomes "R&amp;D &lt;x&gt;". Apostrophes are left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
