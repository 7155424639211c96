/*
 * Holds a result string and a nested record of id, block flag and time slot.
 */
package com.weltanor.app.ninjaworkers;

public class ListResponse {
    public String result;
    public static class Results {
        public String Id;
        public String is_block;
        public String TimeSlot;
    }
}
