/*
 * Plain record of a time slot and a booking on it. Every value is a public String except the
 * isSlot flag.
 */
package com.weltanor.app.ninjaworkers;

public class GetSelectedSlotResponse {


    public String Id;
    public String is_block;
    public String No;
    public String TimeSlot;
    public String BookSlotID;
    public String UserID;
    public String UserID2;
    public String BookDate;
    public String Comment;
    public String SlotTime;
    public boolean isSlot;
}
