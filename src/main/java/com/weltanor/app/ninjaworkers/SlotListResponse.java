/*
 * Holds three public string fields, TimeSlot, is_block and Id, with no behaviour.
 */
package com.weltanor.app.ninjaworkers;

public class SlotListResponse
{
    public String TimeSlot;
    public String is_block;
    public String Id;
}
