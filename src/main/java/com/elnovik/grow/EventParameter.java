/*
 * Name and value pair for analytics events, built only through the from factories, which turn
 * booleans, ints and longs into strings so every network receives text.
 */
package com.elnovik.grow;

public class EventParameter {

    String name;
    String value;

    private EventParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static EventParameter from(String name, boolean value){
        String actualValue = value ? "true" : "false";
        return new EventParameter(name, actualValue);
    }

    /**
     * Lets a flag report custom labels: from("Mode", true, "on", "off") stores "on".
     */
    public static EventParameter from(String name, boolean value, String ifTrue, String ifFalse){
        String actualValue = value ? ifTrue : ifFalse;
        return new EventParameter(name, actualValue);
    }

    public static EventParameter from(String name, String value){
        return new EventParameter(name, value);
    }

    public static EventParameter from(String name, int value){
        return new EventParameter(name, String.valueOf(value));
    }

    public static EventParameter from(String name, long value){
        return new EventParameter(name, String.valueOf(value));
    }

    @Override
    public String toString() {
        // Appears in debug logs through Arrays.toString, giving for example Type,feed.
        return name+","+value;
    }

}
