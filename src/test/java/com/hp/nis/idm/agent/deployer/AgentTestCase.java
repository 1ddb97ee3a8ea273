/*
 * Test base that builds snippet XML, writes it to test-snippet.xml in the working directory and
 * runs DeployerAgentClientComponent.main on it, as the command line would. Standard output is
 * captured, where IDMEventManager prints its summary. The file name contains "snippet", so the
 * listener does not take it for an old-style file.
 */
package com.hp.nis.idm.agent.deployer;

import com.hp.nis.idm.agent.deployer.interfaces.RADIUSConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Hands config files to the agent as its start does, and reads what it printed and wrote.
 */
public abstract class AgentTestCase {
    protected static final String HANDLERS = "com.hp.nis.idm.agent.deployer.handlers.";

    protected static String envelope(String handler, String content) {
        // For example, envelope("X", "<a/>") yields an envelope whose handlerClass is the handlers
        // package followed by X, with the content on its own indented line.
        return "<envelope handlerClass=\"" + HANDLERS + handler + "\">\n  " + content + "\n</envelope>\n";
    }

    protected static String user(String action, String name, String dbid, String password) {
        // Always in realm "lad" with group "staff"; a null password leaves the password element
        // out.
        return envelope("UserXMLHandler", "<User action=\"" + action + "\"><username>" + name
                + "</username><realm>lad</realm><Dbid>" + dbid + "</Dbid><accessPolicyGroup>staff"
                + "</accessPolicyGroup><ladRealm>true</ladRealm>"
                + (password == null ? "" : "<password>" + password + "</password>") + "</User>");
    }

    /**
     * Writes a snippet file of the envelopes, starts the agent on it and returns what it printed.
     */
    protected static String deploy(String... envelopes) throws Exception {
        return start("test-snippet.xml", "<idm_information_model>\n" + String.join("", envelopes)
                + "</idm_information_model>");
    }

    protected static String start(String filename, String xml) throws Exception {
        Files.write(new File(filename).toPath(), xml.getBytes(StandardCharsets.UTF_8));
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped so the summary printed at the end of processEvent is captured; the
        // finally restores the console even when main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            DeployerAgentClientComponent.main(new String[] {filename});
        } finally {
            System.setOut(console);
        }
        return printed.toString("UTF-8");
    }

    protected static Properties readProperties(String filename) throws Exception {
        Properties properties = new Properties();
        // A missing file reads as empty properties, so a test can check that a user is absent
        // before the file exists.
        if (new File(filename).exists()) {
            try (InputStream in = new FileInputStream(filename)) {
                properties.load(in);
            }
        }
        return properties;
    }

    protected static Properties radiusUsers() throws Exception {
        return readProperties(RADIUSConfiguration.USERS_FILE);
    }
}
