/*
 * Holds an integer clock value together with the wall-clock millisecond time it was set, and
 * converts it to and from JSON under the keys "value" and "lastTS".
 */
package ro.garnerio.android.player;

import org.json.JSONException;
import org.json.JSONObject;

class ClockEntry {
    private int mClockValue;
    private long mLastChangedTS;

    ClockEntry() {
        this(0);
    }

    ClockEntry(int clockValue) {
        mClockValue = clockValue;
        mLastChangedTS = System.currentTimeMillis();
    }

    /**
     * Missing keys read as 0. The stored timestamp is kept as is, not refreshed.
     */
    ClockEntry(JSONObject json) {
        mClockValue = json.optInt("value");
        mLastChangedTS = json.optLong("lastTS");
    }

    long getLastChangedTS() {
        return mLastChangedTS;
    }

    int getClockValue() {
        return mClockValue;
    }

    /**
     * Returns null rather than a partial object if a put fails.
     */
    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("value", mClockValue);
            json.put("lastTS", mLastChangedTS);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    @Override
    public String toString() {
        return getClass().getName() +
                "[" +
                "mClockValue=" + mClockValue +
                ", " +
                "mLastChangedTS=" + mLastChangedTS +
                "]";
    }
}
