/*
 * Value object for one call log entry; fields are set only through the five-argument constructor
 * and read through getters, with the date kept as a string.
 */
package com.selmelix.backup.model;

/**
 * 通话记录的实体类
 * 
 */
public class CallLog2 {
    private String name;
    private String number;
    private String date;
    private int type;
    private int duration;

    /**
     * Leaves name, number and date null and type and duration zero, and no setter can change them
     * afterwards.
     */
    public CallLog2() {
    }

    public CallLog2(String name, String number, String date, int type, int duration) {
        this.name = name;
        this.number = number;
        this.date = date;
        this.type = type;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    public String getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }
}
