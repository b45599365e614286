// Stand-in for the state-machine runtime, which no registry serves: only what the project calls.
package com.evelopers.unimod.core.stateworks;

public class Event {

    /**
     * Stands for the transitions taken with no event.
     */
    public static final Event NO_EVENT = new Event("");

    private final String name;

    public Event(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
