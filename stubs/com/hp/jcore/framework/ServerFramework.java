// Stand-in for the component framework's server framework: only the members this agent calls.
package com.hp.jcore.framework;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerFramework {
    /**
     * The address of the machine the agent runs on.
     */
    public static InetAddress getLocalHost() throws UnknownHostException {
        return InetAddress.getLocalHost();
    }
}
