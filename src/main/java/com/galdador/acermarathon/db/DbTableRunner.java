/*
 * Column names for the runner table. EVENT_ID, RUNNER_BIB, LATEST_MAP, STATION_TIME and the two
 * photo names hold the same strings as the matching DbConstants fields, so either name reaches the
 * same column.
 */
package com.galdador.acermarathon.db;

import android.provider.BaseColumns;

public class DbTableRunner implements BaseColumns {
    
    public static final String TABLE_NAME = "runner";
    public static final String EVENT_ID = "event_id";   
    public static final String RUNNER_BIB = "runner_bib";
    public static final String LATEST_MAP = "runner_map_latest";
    public static final String STATION_TIME = "runner_station_time";
    public static final String RUNNER_PHOTO_THUMB = "runner_photo_thumb";
    public static final String RUNNER_PHOTO_ORIGIN = "runner_photo_origin";
    public static final String EVENT_FIRE_TIME = "event_fire_time";

}
