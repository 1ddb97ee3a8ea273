/*
 * Checks that the Dbid registry follows an object by identity: put back under a new key, it is
 * found there, and once removed both lookups give null.
 */
package com.hp.nis.idm.agent.dcmgr;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DMHashtableTest {

    @Test
    public void lookupsByDbidFollowARenameAndEndWithARemoval() {
        DMHashtable users = new DMHashtable();
        DMUser user = new DMUser("erin", "1000", "staff", null);
        users.put("erin", user, "1000");

        users.remove("erin");
        // A plain put with no Dbid; it is still found because keyOf compares values by identity.
        users.put("erica", user);
        assertSame(users, DMHashtable.getTableForDbid("1000"));
        assertSame("erica", DMHashtable.getNaturalKeyForDbid("1000"));

        users.remove("erica");
        assertNull(DMHashtable.getTableForDbid("1000"));
        assertNull(DMHashtable.getNaturalKeyForDbid("1000"));
    }
}
