package com.evledor.offshore.utils;

import app.files.Subject;

import java.util.ArrayList;

/**
 * Implemented by classes that receive changed-key lists from a Subject; IridiumExecHelper's
 * checkSubject throws DataException for sources it rejects.
 */
public interface Observer {
    /**
     * Returns the name of this Observer, for debug and logging.
     *
     * @return Observer name
     */
    public String getName();

    /**
     * Check that this Observer can receive updates from a Subject.
     *
     * @param sub - Subject to observe
     * @param type - type of Subject-source receiving updates from
     */
    public void checkSubject(Subject sub, SourceType type);

    /**
     * Notifies the Observer that an update from a Subject has occurred.
     * <p>
     * Called from the Subject when they send notifications.
     *
     * @param type - type of change
     * @param updates - list of setting keys that changed.
     */
    public void onUpdate(SourceType type, ArrayList<String> updates);

}
