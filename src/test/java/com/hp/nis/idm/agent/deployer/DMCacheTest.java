/*
 * Drives each handler through the agent with snippet envelopes, then checks the static DM cache
 * tables. Those tables are static and shared by all tests, so each test uses its own names and
 * Dbids. The exception is the "lad" realm fixed by user(), where the tests use different user
 * names. Non-ASCII names check that text survives parsing and file writing as UTF-8.
 */
package com.hp.nis.idm.agent.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.jcore.framework.ServerFramework;
import com.hp.nis.idm.agent.dcmgr.AccessRequestRunner;
import com.hp.nis.idm.agent.dcmgr.DMCache;
import com.hp.nis.idm.agent.deployer.handlers.ACLXMLHandler;
import com.hp.nis.idm.agent.deployer.handlers.APGXMLHandler;
import com.hp.nis.idm.agent.deployer.handlers.DeleteXMLHandler;
import com.hp.nis.idm.agent.deployer.handlers.RealmXMLHandler;
import com.hp.nis.idm.agent.deployer.handlers.UserXMLHandler;
import com.hp.nis.idm.common.deployer.idmConfigFile;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;

import org.junit.Test;

public class DMCacheTest extends AgentTestCase {

    /**
     * Always realm "corp" with Dbid 200 and one global rule; only the action and the default-flag
     * text vary.
     */
    private static String realm(String action, String isDefault) {
        return envelope("RealmXMLHandler", "<Realm action=\"" + action + "\"><realmName>corp</realmName><Dbid>200</Dbid>"
                + "<defaultRealm>" + isDefault + "</defaultRealm><globalRule><ruleName>Łódź</ruleName></globalRule></Realm>");
    }

    @Test
    public void realmAddAndUpdateKeepItsUsers() throws Exception {
        // The user envelope is moved from realm lad to corp by replacing ">lad<", which in that
        // envelope occurs only in the realm element.
        deploy(realm("add", "TRUE"), user("add", "carol", "201", null).replace(">lad<", ">corp<"));
        DMCache cache = AccessRequestRunner.getCacheForRealm("corp");
        // The flag text "TRUE" in upper case still makes the realm default, because addRealm
        // compares it ignoring case.
        assertTrue(cache.getIsDefaultRealm());
        assertEquals("Łódź", ((Hashtable) cache.getGlobalRules().get(0)).get("ruleName"));

        // An update with "false" clears the flag, and carol stays because getCache reuses the
        // existing cache instead of making a new one.
        deploy(realm("update", "false"));
        assertFalse(AccessRequestRunner.getCacheForRealm("corp").getIsDefaultRealm());
        assertTrue(AccessRequestRunner.getCacheForRealm("corp").getUsers().containsKey("carol"));
    }

    @Test
    public void malformedRealmOrUserReportsFailure() {
        // The snippet's root element is never closed, and performAction is expected to return
        // false rather than throw.
        RealmXMLHandler realm = new RealmXMLHandler();
        realm.init("<Realm action=\"add\"><realmName>broken</realmName>");
        assertFalse(realm.performAction());
        UserXMLHandler user = new UserXMLHandler();
        user.init("<User action=\"add\"><username>broken</username>");
        assertFalse(user.performAction());
    }

    @Test
    public void userAddRenameByUpdateAndDelete() throws Exception {
        deploy(user("add", "dave", "300", null));
        // The table is fetched once; the later checks on the same object show that updates change
        // this table rather than replacing it.
        Hashtable users = AccessRequestRunner.getCacheForRealm("lad").getUsers();
        assertTrue(users.containsKey("dave"));

        // Same Dbid 300 with a new name: the test expects a rename, with the old key gone.
        deploy(user("update", "david", "300", null));
        assertTrue(users.containsKey("david"));
        assertFalse(users.containsKey("dave"));

        deploy(user("delete", "david", "300", null));
        assertFalse(users.containsKey("david"));
    }

    @Test
    public void realmFileIsWrittenAfterAUserAdd() throws Exception {
        // After a user add, the test expects the realm file under the data folder, named from the
        // local host name with "lad" as both realm and name.
        deploy(user("add", "Łucja", "310", null));
        String host = ServerFramework.getLocalHost().getHostName();
        byte[] file = Files.readAllBytes(Paths.get(idmConfigFile.getDataDir(), idmConfigFile.createFileName(host, "lad", "lad")));
        // Name and Dbid must be next to each other in that order, as idmConfigFile writes a user.
        assertTrue(new String(file, "UTF-8").contains("<username>Łucja</username><Dbid>310</Dbid>"));
    }

    @Test
    public void aclKeepsItsAcesInOrder() throws Exception {
        // The "&amp;" in the XML arrives as a plain "&" in the ACL's key, which the lookup below
        // relies on.
        deploy(envelope("ACLXMLHandler", "<ACL action=\"add\"><name>Łódź R&amp;D</name><Dbid>400</Dbid>"
                + "<ACE><cmd>permit tcp any any eq 80</cmd><priority>1</priority></ACE>"
                + "<ACE><cmd>deny ip any any</cmd><priority>2</priority></ACE></ACL>"));
        ArrayList<ACLXMLHandler.IDMACE> aces = ((ACLXMLHandler.IDMACL) DMCache.m_acls.get("Łódź R&D")).getAces();
        // The ACEs keep document order, and the priority text "2" comes out as the int 2.
        assertEquals(2, aces.size());
        assertEquals("permit tcp any any eq 80", aces.get(0).getCmd());
        assertEquals(2, aces.get(1).getPri());
    }

    @Test
    public void apgGoesIntoItsRealmWithItsRules() throws Exception {
        // Each policyrule element becomes a Hashtable of its child elements in the APG's rules
        // list.
        deploy(envelope("APGXMLHandler", "<AccessPolicyGroup action=\"add\"><name>staff</name><Dbid>500</Dbid>"
                + "<realm>apgrealm</realm><isdefault>true</isdefault><policyrule><sequenceNum>1</sequenceNum>"
                + "<ruleTime>always</ruleTime></policyrule></AccessPolicyGroup>"));
        Hashtable apg = (Hashtable) AccessRequestRunner.getCacheForRealm("apgrealm").getAPGs().get("staff");
        assertEquals("true", apg.get("isdefault"));
        assertEquals("always", ((Hashtable) ((ArrayList) apg.get("rules")).get(0)).get("ruleTime"));

        APGXMLHandler handler = new APGXMLHandler();
        handler.init("<AccessPolicyGroup action=\"add\"><name>Łódź</name><realm>apgrealm</realm><isdefault>true</isdefault></AccessPolicyGroup>");
        handler.performAction();
        // The same handler is initialized a second time; this APG has no isdefault element, and
        // the assert below expects it stored as "false".
        handler.init("<AccessPolicyGroup action=\"add\"><name>guests</name><realm>apgrealm</realm></AccessPolicyGroup>");
        handler.performAction();
        assertNotNull(AccessRequestRunner.getCacheForRealm("apgrealm").getAPGs().get("Łódź"));
        assertEquals("false", ((Hashtable) AccessRequestRunner.getCacheForRealm("apgrealm").getAPGs().get("guests")).get("isdefault"));
    }

    @Test
    public void accessProfileMissingNumberComesOutMinusOne() throws Exception {
        // Elements left out of the profile give -1; vlan stays text while bwInfo becomes an
        // Integer, so 1000 compares equal as a boxed int.
        deploy(envelope("AccessProfileXMLHandler", "<AccessProfile action=\"add\"><name>gość</name><Dbid>600</Dbid>"
                + "<vlanInfo>20</vlanInfo><bwInfo>1000</bwInfo></AccessProfile>"));
        Hashtable profile = (Hashtable) DMCache.m_accessProfiles.get("gość");
        assertEquals("20", profile.get("vlan"));
        assertEquals(1000, profile.get("bwinfo"));
        assertEquals(-1, profile.get("qos"));
        // An empty envelope makes the handler record an error event with a null name, which the
        // report prints.
        assertTrue(deploy(envelope("AccessProfileXMLHandler", "")).contains("AccessProfile: Error Access Profile:null"));
    }

    @Test
    public void timeIsKeptUnderItsName() throws Exception {
        // Time fields are kept as text, keyed by their element names.
        deploy(envelope("IDMTimeXMLHandler", "<Time action=\"add\"><timeName>środa</timeName><Dbid>700</Dbid>"
                + "<startTime>08:00</startTime></Time>"));
        assertEquals("08:00", ((Hashtable) DMCache.m_times.get("środa")).get("startTime"));
    }

    @Test
    public void locationDevicesKeepTheirOwnValues() throws Exception {
        // Location uses "Name" and "DBID" as element names; each Device gets its own Hashtable,
        // keyed by the field name in upper case, as "IPADDRESS" shows.
        deploy(envelope("LocationXMLHandler", "<Location action=\"add\"><Name>Łódź</Name><DBID>800</DBID>"
                + "<Device><ipAddress>10.0.0.1</ipAddress></Device><Device><ipAddress>10.0.0.2</ipAddress></Device>"
                + "<bssid>00:11</bssid><apMacAddress>00:22</apMacAddress></Location>"));
        Hashtable location = (Hashtable) DMCache.m_locations.get("Łódź");
        ArrayList devices = (ArrayList) location.get("devices");
        assertEquals("10.0.0.1", ((Hashtable) devices.get(0)).get("IPADDRESS"));
        assertEquals("10.0.0.2", ((Hashtable) devices.get(1)).get("IPADDRESS"));
        assertEquals("00:11", ((ArrayList) location.get("bssids")).get(0));
        assertEquals("00:22", ((ArrayList) location.get("apmacs")).get(0));
    }

    @Test
    public void deleteByDbidRemovesAnAclAndARealm() throws Exception {
        // Three objects in one deploy: two ACLs and the realm "old" with Dbid 901.
        deploy(envelope("ACLXMLHandler", "<ACL action=\"add\"><name>gone</name><Dbid>900</Dbid></ACL>"),
                envelope("ACLXMLHandler", "<ACL action=\"add\"><name>kept</name><Dbid>902</Dbid></ACL>"),
                envelope("RealmXMLHandler", "<Realm action=\"add\"><realmName>old</realmName><Dbid>901</Dbid></Realm>"));
        assertNotNull(DMCache.m_acls.get("gone"));

        // Delete envelopes carry only a Dbid; the test expects the ACL and the realm's whole cache
        // to be removed.
        deploy(envelope("DeleteXMLHandler", "<ACL action=\"delete\"><Dbid>900</Dbid></ACL>"),
                envelope("DeleteXMLHandler", "<Realm action=\"delete\"><Dbid>901</Dbid></Realm>"));
        assertNull(DMCache.m_acls.get("gone"));
        assertNull(AccessRequestRunner.getCacheForRealm("old"));

        DeleteXMLHandler handler = new DeleteXMLHandler();
        // The snippet is never closed, so performAction returns false and the ACL with Dbid 902
        // stays.
        handler.init("<ACL action=\"delete\"><Dbid>902</Dbid>");
        assertFalse(handler.performAction());
        assertNotNull(DMCache.m_acls.get("kept"));
    }
}
