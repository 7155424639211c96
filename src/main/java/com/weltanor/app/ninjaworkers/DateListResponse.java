/*
 * Holds one day: its id, its block flag ("0" means open in BlockDatesAdapter), and its display
 * label.
 */
package com.weltanor.app.ninjaworkers;

public class DateListResponse {
    public String dayID;
    public String is_block;
    public String day;
}
