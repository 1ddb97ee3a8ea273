// Stand-in for the component framework's object queue: only the members this agent calls.
package com.hp.jcore.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads.
 */
public class ObjectQueue {
    private LinkedList<Object> m_objects = new LinkedList<Object>();

    public synchronized void postObject(Object object) {
        m_objects.addLast(object);
        notifyAll();
    }

    /**
     * Blocks until an object is there and takes the oldest.
     */
    public synchronized Object waitForObject() {
        while (m_objects.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                // keep waiting
            }
        }
        return m_objects.removeFirst();
    }
}
