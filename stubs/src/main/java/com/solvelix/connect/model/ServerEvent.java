// Stand-in for the host's server event, the entries of its Event log: a name, a level and an
// outcome, the user and address behind it, and named attributes.
package com.solvelix.connect.model;

import com.solvelix.connect.donkey.model.event.Event;
import com.solvelix.connect.donkey.server.event.EventType;

import java.util.LinkedHashMap;
import java.util.Map;

public class ServerEvent extends Event {

    public enum Level {
        INFORMATION, WARNING, ERROR
    }

    public enum Outcome {
        SUCCESS, FAILURE
    }

    private final String name;
    private Level level = Level.INFORMATION;
    private Outcome outcome = Outcome.SUCCESS;
    private Integer userId;
    private String ipAddress;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    /**
     * The stub drops serverId; the host's server event keeps the server id it is given.
     */
    public ServerEvent(String serverId, String name) {
        this.name = name;
    }

    public ServerEvent(String serverId, String name, Level level, Outcome outcome, Map<String, String> attributes) {
        this(serverId, name);
        this.level = level;
        this.outcome = outcome;
        if (attributes != null) {
            this.attributes.putAll(attributes);
        }
    }

    @Override
    public EventType getEventType() {
        return EventType.SERVER;
    }

    public String getName() {
        return name;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addAttribute(String key, String value) {
        attributes.put(key, value);
    }
}
