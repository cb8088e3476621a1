/*
 * Carries a task outcome as a JSON payload and a completed flag, which starts false and is set by
 * the caller.
 */
package com.evledor.offshore.task;


import com.evledor.mobile.android.util.JsonUtils;
import org.json.JSONObject;

public class TaskResult {
    //
    // Members
    //

    private static final String TAG = TaskResult.class.getSimpleName();

    private JSONObject mData;
    private boolean mCompleted;
    /**
     * Set only by setData and cleared by cleanup; the constructor leaves it false even when given
     * data.
     */
    private boolean mHasData;

    /**
     * Passes the object to JsonUtils.removeAllKeys before dropping the reference; afterwards
     * getData returns null, getDataLength 0 and hasData false.
     */
    protected void cleanup() {
        mHasData = false;
        JsonUtils.removeAllKeys(mData);
        mData = null;
    }

    public JSONObject getData() {
        return mData;
    }

    public String getDataAsString() {
        if (mData == null) {
            return null;
        } else {
            return mData.toString();
        }
    }

    /**
     * Counts top-level names in the JSON object, so {"a":1,"b":2} gives 2; no data gives 0.
     */
    public int getDataLength() {
        return (mData == null) ? 0 : getData().length();
    }

    public boolean hasData() {
        return mHasData;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean aCompleted) {
        mCompleted = aCompleted;
    }

    public void setData(JSONObject aData) {
        mHasData = (aData != null);
        mData = aData;
    }

    /**
     * Includes the whole JSON text, or the word null when there is no data.
     */
    @Override
    public String toString() {
        return TAG + " = [ completed: " + mCompleted + "; raw-data...\n" + getDataAsString() + " ]";
    }


    //
    // Constructors
    //

    public TaskResult(JSONObject aData) {
        mData = aData;
        mCompleted = false;
    }

    private TaskResult() {}
}
