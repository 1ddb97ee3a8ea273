/*
 * Tests the listener end to end and DeployerHandler on its own. The tests check that envelopes run
 * in one pass with the summary printed after them, and that a failing envelope does not stop later
 * ones. They also cover how an envelope's content is rebuilt into handler data and which file
 * names count as old-style.
 */
package com.hp.nis.idm.agent.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.nis.idm.agent.dcmgr.AccessRequestRunner;
import com.hp.nis.idm.agent.deployer.handlers.DeployerHandler;
import com.hp.nis.idm.common.deployer.idmConfigFile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class DeployerAgentTest extends AgentTestCase {
    /**
     * Realm "start" with Dbid 1; the other test reuses it with the name replaced.
     */
    private static final String REALM = "<Realm action=\"add\"><realmName>start</realmName><Dbid>1</Dbid></Realm>";

    @Test
    public void snippetEnvelopesRunAndTheSummaryIsReportedOnce() throws Exception {
        String printed = deploy(envelope("RealmXMLHandler", REALM), envelope("GlobalRuleXMLHandler", "<globalRule/>"));
        assertTrue(printed.contains("Realm: Adding/Updating Realm data for realm: start"));
        assertTrue(printed.contains("GlobalRuleXMLHandler took"));
        assertNotNull(AccessRequestRunner.getCacheForRealm("start"));

        // The first deploy's summary is absent here because reportSummarizedEvents cleared it
        // after printing.
        printed = deploy(envelope("RadiusServerXMLHandler", "<RadiusServer/>"));
        assertTrue(printed.contains("RadiusServerXMLHandler took"));
        assertFalse(printed.contains("Realm:"));
    }

    @Test
    public void unknownHandlerClassDoesNotStopTheNextEnvelope() throws Exception {
        // Class.forName fails for the first envelope; the exception is caught for that envelope
        // alone, and the test expects the "Could not run" trace in the captured output.
        String printed = deploy(envelope("NoSuchHandler", "<x/>"),
                envelope("RealmXMLHandler", REALM.replace("start", "after")));
        assertTrue(printed.contains("Could not run " + HANDLERS + "NoSuchHandler"));
        assertNotNull(AccessRequestRunner.getCacheForRealm("after"));
    }

    @Test
    public void deployerHandlerSplitsEnvelopes() throws Exception {
        // Only the first envelope has a realm attribute; the second shows what a missing one
        // gives.
        String xml = "<idm_information_model><envelope handlerClass=\"A\" realm=\"r\">\n  <Realm action=\"add\">"
                + "<realmName>x</realmName></Realm>\n</envelope><envelope handlerClass=\"B\"><y/></envelope></idm_information_model>";
        DeployerHandler handler = new DeployerHandler(new Hashtable());
        SAXParserFactory.newInstance().newSAXParser()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);

        DeployerHandler.XMLResult first = (DeployerHandler.XMLResult) handler.getResults().get(0);
        DeployerHandler.XMLResult second = (DeployerHandler.XMLResult) handler.getResults().get(1);
        assertEquals("A", first.getHandlerClass());
        assertEquals("r", first.getRealm());
        // The data is the XML header followed by the content rebuilt from SAX events: each start
        // tag gets a space before its closing bracket, attributes keep their quoted values, and
        // the whitespace around the content is dropped.
        assertEquals(idmConfigFile.XML_HEADER + "<Realm action=\"add\" ><realmName >x</realmName></Realm>", first.getData());
        assertNull(second.getRealm());
        // A file made of envelopes is not flagged as old-style by the parse.
        assertFalse(handler.getIsOldDeployerFile());
    }

    @Test
    public void oldDeployerFileIsOneWithoutSnippetInItsName() {
        // Old-style means a name without "snippet"; empty and null names are expected to count as
        // not old.
        assertFalse(DeployerHandler.IsOldDeployerFile("corp-snippet.xml"));
        assertTrue(DeployerHandler.IsOldDeployerFile("corp.xml"));
        assertFalse(DeployerHandler.IsOldDeployerFile(""));
        assertFalse(DeployerHandler.IsOldDeployerFile(null));
    }
}
