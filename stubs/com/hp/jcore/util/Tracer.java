// Stand-in for the component framework's tracer: only the members this agent calls.
package com.hp.jcore.util;

/**
 * Prints trace lines to standard output.
 */
public class Tracer {
    public void trace1(String message) {
        System.out.println(message);
    }
}
