// Stand-in for the component framework's event class: only the members this agent calls.
package com.hp.jcore.eventserver;

/**
 * An event of a category and an ID, carrying a payload.
 */
public class SEvent {
    private String m_category;
    private long m_id;
    private Object m_payload;

    public SEvent(String category, long id, Object payload) {
        m_category = category;
        m_id = id;
        m_payload = payload;
    }

    public String getCategory() {
        return m_category;
    }

    public long getID() {
        return m_id;
    }

    public Object getPayload() {
        return m_payload;
    }
}
