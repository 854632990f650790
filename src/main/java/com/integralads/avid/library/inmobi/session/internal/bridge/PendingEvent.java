/*
 * Holds one event's integer type, name and JSON payload so it can be stored and replayed later;
 * only the name and payload have getters.
 */
package com.integralads.avid.library.inmobi.session.internal.bridge;

import org.json.JSONObject;

public class PendingEvent
{
    private JSONObject data;
    private String name;
    private int type;

    public PendingEvent()
    {
    }

    public PendingEvent(int type, String name, JSONObject data)
    {
        this.type = type;
        this.name = name;
        this.data = data;
    }


    public String getName()
    {
        return this.name;
    }

    public JSONObject getData()
    {
        return this.data;
    }
}
