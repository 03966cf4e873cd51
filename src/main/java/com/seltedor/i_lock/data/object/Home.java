package com.seltedor.i_lock.data.object;

/**
 * A home that holds devices; its timestamp is the key that rows referring to it store.
 */
public class Home {

    private String name;
    private String location;
    private long timestamp;

    public Home(String name, String location, long timestamp) {
        this.name = name;
        this.location = location;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
