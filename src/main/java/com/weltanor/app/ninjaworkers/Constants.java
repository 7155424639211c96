/*
 * Thirteen distinct integer codes, 100 through 112 in order, whose names tag operations on dates,
 * slots, appointments and bookings. Because the codes are distinct, any one of them identifies its
 * operation on its own wherever it is passed.
 */
package com.weltanor.app.ninjaworkers;

public class Constants {

    public static final int SQL_ALL_DATES = 100;
    public static final int SQL_SLOT_LIST = 101;
    public static final int SQL_USER_SLOT = 102;
    public static final int SQL_INSERT_APPOINTMENT = 103;
    public static final int SQL_DELETE_APPOINTMENT = 104;
    public static final int SQL_UPDATE_APPOINTMENT = 105;
    public static final int CHECK_BOOKING = 106;
    public static final int SQL_UPDATE_SLOT_STATUS = 107;
    public static final int SQL_UPDATE_DATE_STATUS = 108;
    public static final int SQL_DATE_LIST = 109;
    public static final int SQL_INSERT_INITIAL_SLOTS = 110;
    public static final int SQL_INSERT_INITIAL_DAYS = 111;
    public static final int SQL_DELETE_OTHER_APPOINTMENTS = 112;
}
