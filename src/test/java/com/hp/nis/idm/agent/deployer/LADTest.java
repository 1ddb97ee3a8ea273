/*
 * Tests how deployed user messages and LAD settings change the RADIUS users store and the lad
 * property in the RADIUS configuration file. Each test runs with the appliance system property
 * set, after both files have been deleted, and the property is cleared afterwards. Most tests
 * deploy add, update or delete messages and then compare the store's contents. One test feeds a
 * whole configuration file and polls until the lad flag appears.
 */
package com.hp.nis.idm.agent.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.nis.idm.agent.deployer.handlers.UserXMLHandler;
import com.hp.nis.idm.agent.deployer.interfaces.RADIUSConfiguration;
import com.hp.nis.idm.agent.deployer.interfaces.lad.LADConfiguration;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LADTest extends AgentTestCase {
    /**
     * Password sent with every LAD user here; the assertions compare the stored value with a plain
     * literal, not with this constant.
     */
    private static final String SECRET = "c2VjcmV0";

    @Before
    public void onTheApplianceWithAnEmptyStore() {
        System.setProperty("appliance", "true");
        // Deleting both files makes every test start with an empty store and no lad setting;
        // delete just returns false when a file is absent.
        new File(RADIUSConfiguration.USERS_FILE).delete();
        new File(LADConfiguration.RADIUS_CONF).delete();
    }

    @After
    public void offTheAppliance() {
        // Clearing the property keeps it from leaking into later tests in the same JVM.
        System.clearProperty("appliance");
    }

    @Test
    public void ladUserAddedWithItsPasswordAndRenamedByAdd() throws Exception {
        deploy(user("add", "frank", "2000", SECRET));
        assertEquals("secret", radiusUsers().getProperty("frank"));

        deploy(user("add", "franklin", "2000", SECRET));
        // A one-entry result shows that the second add with the same Dbid 2000 replaced frank
        // instead of adding a second user.
        assertEquals("{franklin=secret}", radiusUsers().toString());
    }

    @Test
    public void reusedUserHandlerForgetsTheLadFlag() throws Exception {
        // One handler instance takes two messages in turn; the second has no ladRealm, so olaf
        // stays out of the store only if the first message's flag does not carry over.
        UserXMLHandler handler = new UserXMLHandler();
        handler.init("<User action=\"add\"><username>nora</username><realm>lad</realm><Dbid>2050</Dbid>"
                + "<ladRealm>true</ladRealm><password>" + SECRET + "</password></User>");
        handler.performAction();
        handler.init("<User action=\"add\"><username>olaf</username><realm>plain</realm><Dbid>2051</Dbid>"
                + "<password>" + SECRET + "</password></User>");
        handler.performAction();
        assertEquals("{nora=secret}", radiusUsers().toString());
    }

    @Test
    public void ladUserWithoutPasswordIsNotAdded() throws Exception {
        String printed = deploy(user("add", "gina", "2100", null));
        assertTrue(printed.contains("User: Could not add LAD user: gina because a password was not specified"));
        assertTrue(radiusUsers().isEmpty());
    }

    @Test
    public void ladUserRenamedByUpdate() throws Exception {
        deploy(user("add", "hank", "2200", SECRET));
        deploy(user("update", "henry", "2200", SECRET));
        assertEquals("{henry=secret}", radiusUsers().toString());
    }

    @Test
    public void ladUserDeletedByName() throws Exception {
        // Both messages go in a single deploy call and are applied in the order given, so the
        // delete sees the added user.
        deploy(user("add", "ivan", "2300", SECRET), user("delete", "ivan", "2300", null));
        assertTrue(radiusUsers().isEmpty());
    }

    @Test
    public void ladUserDeletedByDbid() throws Exception {
        deploy(user("add", "Mądra", "2400", SECRET));
        assertEquals("secret", radiusUsers().getProperty("Mądra"));
        // The delete message carries a Dbid and a non-ASCII name, and it must remove the entry
        // stored under that name.
        deploy(envelope("DeleteXMLHandler", "<User action=\"delete\"><Dbid>2400</Dbid><username>Mądra</username></User>"));
        assertTrue(radiusUsers().isEmpty());
    }

    @Test
    public void ladSwitchedOnAndOffWhichEmptiesTheStore() throws Exception {
        deploy(user("add", "kate", "2500", SECRET), envelope("LADConfigurationHandler", "<LAD><ladServer>true</ladServer></LAD>"));
        assertEquals("true", readProperties(LADConfiguration.RADIUS_CONF).getProperty("lad"));
        assertFalse(radiusUsers().isEmpty());

        deploy(envelope("LADConfigurationHandler", "<LAD><ladServer>false</ladServer></LAD>"));
        assertEquals("false", readProperties(LADConfiguration.RADIUS_CONF).getProperty("lad"));
        assertTrue(radiusUsers().isEmpty());
    }

    @Test
    public void oldStyleFileReconcilesTheStoreAndSwitchesLad() throws Exception {
        // A stale entry is written straight to the store first; afterwards only lena remains,
        // since nils has no password and otto's ladRealm is false.
        new RADIUSConfiguration().addUser("stale", "old");
        start("corp-config.xml", "<Config><ladRealm>true</ladRealm><User><username>lena</username>"
                + "<Dbid>2600</Dbid><password>" + SECRET + "</password><ladRealm>true</ladRealm></User>"
                + "<User><username>nils</username><Dbid>2601</Dbid><ladRealm>true</ladRealm></User>"
                + "<User><username>otto</username><Dbid>2602</Dbid><ladRealm>false</ladRealm></User></Config>");
        // Waits at most 100 × 100 ms, about 10 s, for lad to read true, because nothing else waits
        // for start to finish.
        for (int i = 0; i < 100 && !"true".equals(readProperties(LADConfiguration.RADIUS_CONF).getProperty("lad")); i++) {
            Thread.sleep(100);
        }
        assertEquals("true", readProperties(LADConfiguration.RADIUS_CONF).getProperty("lad"));
        assertEquals("{lena=secret}", radiusUsers().toString());
    }

    @Test
    public void offTheApplianceTheStoreIsUntouched() throws Exception {
        // Clearing the property set in setup makes this deploy run off the appliance.
        System.clearProperty("appliance");
        deploy(user("add", "mike", "2700", SECRET));
        assertTrue(radiusUsers().isEmpty());
    }
}
