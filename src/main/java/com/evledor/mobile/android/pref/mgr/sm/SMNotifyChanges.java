package com.evledor.mobile.android.pref.mgr.sm;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;

import app.files.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Supports {@link Observer} updating on settings changes. Observers can use {@link #rememberUpdate(String, Object, Observer)}
 * or {@link #rememberUpdateForNotifier(String, Object, Observer, String)} to queue setting changes that are applied
 * after the current notification cycle.
 */
public abstract class SMNotifyChanges extends SettingsPrefs implements Subject, Observer {
    protected static final String OBSERVER = "Observer";

    public static final String DONT_OBSERVE = "!" + OBSERVER;
    public static final String DONT = "!";
    public static final String DELAYED = "~";

    /**
     * Static, so it is shared by every instance. Access is guarded by observersLock.
     */
    private static final List<Observer> observers = new ArrayList<Observer>();
    private static final Object observersLock = new Object();

    private static final String OBSERVER_KEY_SEPARATOR = "#";

    private static final String TAG = "SMNotifyChanges";
    private static final String NOTIFY_TAG = "Nfy";

    private static final String KEY = "Key";
    private static final String VALUE = "Value";
    private static final String NOTIFIER = "Notifier";
    private static final String UNKNOWN = "Unknown";
    private static final String START_LINE = "^";
    private static final String END_LINE = "$";

    /**
     * Guarded by updatesLock. getPendingUpdates replaces it with a fresh array instead of clearing
     * it.
     */
    private static JSONArray pendingUpdates = new JSONArray();
    private static RequestSource requestSource = RequestSource.NOT_SET;
    /**
     * Counts nested pauses; each resumeUpdates undoes one.
     */
    private static int pauseDepth;

    /**
     * Set by notifyChanges and reset by notifyObservers. notifyObservers does nothing while it is
     * false.
     */
    private static boolean notifying;

    /**
     * Keys added via addToNotifyList; they are passed to the observers on the next notification.
     */
    private static final CopyOnWriteArrayList<String> notifyKeys = new CopyOnWriteArrayList<String>();

    private static final CopyOnWriteArrayList<String> pendingNotifyKeys = new CopyOnWriteArrayList<String>();


    // To support individual setting bulk updates, pause and resume
    private static final Object updatesLock = new Object();

    private boolean isNotifying() {
        return notifying;
    }

    /**
     * @return a copy of the pending observer updates (which are then cleared), or null if the copy failed
     */
    private static JSONArray getPendingUpdates() {
        JSONArray pending = null;
        synchronized ( updatesLock ) {
            // Copies via a string round trip under the lock, then resets, so no update is added
            // between copy and reset. If the copy fails, null is returned and the pending updates
            // are kept.
            String json = pendingUpdates.toString();
            try {
                pending = new JSONArray( json );
            }
            catch ( Exception e ) {
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getObserverUpdates -- problem constructing JSONArray", e );
                return pending;
            }

            try {
                pendingUpdates = new JSONArray();
            }
            catch ( Exception e ) {
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "getObserverUpdates -- problem constructing JSONArray", e );
            }
        }

        return pending;
    }

    protected static void notifyChanges() {
        // Must be set before notifyObservers runs, or that call returns without notifying.
        setNotifying( true );

        SMNotifyChanges sm = SettingsManager.getInstance();
        if ( sm != null ) {
            sm.notifyObservers();
        }
        else {
            // The flag stays set, so the next notifyObservers call still delivers.
            CLogger.unconditionalInfo( TAG, "notifyChangeForObservers -- request to notify, but getSingleton() returning null {setup not complete?}" );
        }
    }

    /**
     * @return a copy of the notifyKeys list
     */
    private static ArrayList<String> copyNotifyKeys() {
        ArrayList<String> copyList;

        synchronized ( updatesLock ) {
            // The snapshot is taken under the lock, so observers get a list that later
            // addToNotifyList calls cannot change.
            copyList = new ArrayList<String>( notifyKeys );
        }
        return copyList;
    }

    /**
     * Pauses setting update notifications. Calls must be balanced with {@link #resumeUpdates(String)}.
     */
    public static void pauseUpdates( String callerId ) {
        synchronized ( updatesLock ) {
            ++pauseDepth;
            CLogger.warn( NOTIFY_TAG, "pauseUpdates -- update notifications are paused by " + callerId );
        }
    }

    /**
     * Attempts to process a "package" of observing changes. Multiple levels
     * will be checked up to 20, or until no more changes can be found.
     */
    protected static void processObserverUpdates() {
        synchronized ( updatesLock ) {
            JSONArray updates = getPendingUpdates();
            int totalChanges = updates == null ? 0 : updates.length();
            // Applying updates can make observers remember further updates. This bounds the loop
            // to 20 batches.
            int clamp = 20;
            int changeCount = 0;

            if ( AppUtils.isDisabled() ) {
                String msg = "processUpdatesFromObservers -- processing updates: " + updates;
            }

            while ( totalChanges != 0 && clamp != 0 ) {
                CLogger.infoWithTag( TAG, "processUpdatesFromObservers -- numChanges to process: " + totalChanges );
                changeCount = 0;
                try {

                    for ( int i = 0; i < updates.length(); i++ ) {
                        String key = "unknown-key";
                        try {
                            JSONObject obj = updates.optJSONObject( i );
                            if ( obj == null || obj.length() == 0 ) {
                                continue; // no data
                            }
                            key = obj.getString( KEY );

                            Object val = obj.get( VALUE );
                            String observer = obj.optString( OBSERVER, "???" );
                            // The change is recorded as coming from "Observer#<name>", with "???"
                            // when no name was stored.
                            observer = OBSERVER + OBSERVER_KEY_SEPARATOR + observer;

                            // Only the text after the first '#' is kept as the key; for example
                            // "Observer#wind" becomes "wind".
                            int delim = key.indexOf( OBSERVER_KEY_SEPARATOR );
                            if ( -1 < delim ) {
                                key = key.substring( delim + 1 );  // in case it's included
                            }

                            CLogger.infoWithTag( TAG, "processUpdatesFromObservers -- about to add key: " + key + " , for: " + observer + " , value: " + val );
                            SettingsManager.addSetting2( key, val, observer, RequestSource.NATIVE, null );
                            changeCount++;
                        }
                        catch ( Exception e ) {
                            CLogger.logAtPriority( TAG, Log.WARN, "processUpdatesFromObservers -- failed to set setting with key: " + key );
                        }
                    }
                }
                catch ( Exception e ) {
                    CLogger.errorWithThrowable( TAG, "processUpdatesFromObservers -- problem processing observer generated updates", e );
                }
                finally {
                    if ( changeCount != totalChanges ) {
                        CLogger.logAtPriority( TAG, Log.WARN, "processUpdatesFromObservers -- not all updates were notified! Yikes!!" );
                    }
                }

                --clamp;

                // Keep looping but only if changes are still coming in
                updates = getPendingUpdates();
                if ( updates == null ) {
                    totalChanges = 0;
                }
                else {
                    totalChanges = updates.length();
                }

                if ( totalChanges != 0 ) {
                    CLogger.unconditionalInfo( TAG, "processUpdatesFromObservers -- more than one set of updates to apply." );
                }
            }
        }
    }

    /**
     * Allows observers to remember one or more setting changes (typically made while handling an
     * {@link Observer#onUpdate(SourceType, ArrayList)} call) that are applied after the current
     * notification cycle, by {@link #processObserverUpdates()} at the end of {@link #notifyObservers()}.
     *
     * @param key - The string key of the setting
     * @param val - The value of the setting. Can be null (stored as JSONObject.NULL)
     */
    public static void rememberUpdate( String key, Object val, Observer observer ) {
        // A null notifier is stored as "@all".
        rememberUpdateForNotifier( key, val, observer, null );
    }

    /**
     * Same as {@link #rememberUpdate(String, Object, Observer)}, with an explicit notifier ("@all" when null).
     */
    public static void rememberUpdateForNotifier( String key, Object val, Observer observer, String notifier ) {
        JSONObject update = new JSONObject();
        // observer must be non-null; getName is called outside the try.
        String name = observer.getName();

        try {
            if ( notifier == null ) {
                notifier = "@all";
            }
            update.put( KEY, key );
            // JSONObject.put with a null value removes the key, so null is stored as
            // JSONObject.NULL. Otherwise the later get(VALUE) would throw.
            update.put( VALUE, val == null ? JSONObject.NULL : val );
            update.put( NOTIFIER, notifier );
            update.put( OBSERVER, name );
        }
        catch ( Exception e ) {
            CLogger.errorWithThrowable( TAG, "rememberUpdatesForObserver - problem constructing setting object", e );
            return;
        }

        synchronized ( updatesLock ) {
            try {
                // Picked up by processObserverUpdates at the end of a notification cycle that had
                // changed keys.
                pendingUpdates.put( update );
            }
            catch ( Exception e ) {
                CLogger.infoWithThrowable( TAG, "Failed to save setting update from observer: " + name + " , key: " + key, e );
            }
        }
    }

    private static void clearNotifyLists() {
        synchronized ( updatesLock ) {
            notifyKeys.clear();
            pendingNotifyKeys.clear();
        }
    }

    /**
     * Resumes setting update notifications and notifies the observers of pending changes.
     */
    public static void resumeUpdates( String callerId ) {
        synchronized ( updatesLock ) {
            // Throws rather than letting the depth go negative.
            if ( pauseDepth == 0 ) {
                throw new DataException( "SMNotifyChanges: Unbalanced calls to pauseUpdates/resumeUpdates" );
            }

            --pauseDepth;
            CLogger.warn( NOTIFY_TAG, "resumeUpdates -- update notifications are resumed by " + callerId );
        }
        // Every resume requests a notification, even while an outer pause is still active. The
        // observers are called after leaving updatesLock, which they may need for their own writes.
        notifyChanges();
    }

    private static void setNotifying( boolean isNotifying ) {
        notifying = isNotifying;
    }

    protected static void setRequestSource( RequestSource requestSource ) {
        SMNotifyChanges.requestSource = requestSource;
    }

    /**
     * Soft check to see if updates have been paused or not
     */
    public static boolean isUpdatesPaused() {
        synchronized ( updatesLock ) {
            return pauseDepth > 0;
        }
    }

    /**
     * Adds the key to the notify list if it is not already added.
     *
     * @return true if the key has already been added
     */
    protected static boolean addToNotifyList( String key ) {
        synchronized ( updatesLock ) {
            // Duplicates are skipped, so each key is delivered at most once per cycle.
            if ( notifyKeys.contains( key ) ) {
                return true;
            }
            String msg = "addToNotifyList -- Adding this key: " + key;
            notifyKeys.add( key );
            return false;
        }
    }

    /**
     * Notifies all the observers that changes have been made to the settings. Does nothing
     * unless a notification was requested via notifyChanges().
     */
    public void notifyObservers() {
        boolean dataChanged = false;
        ArrayList<String> list = null;
        List<Observer> copiedObservers;
        synchronized ( observersLock ) {
            // The flag is checked and reset under the lock, so one notifyChanges request leads to
            // at most one delivery.
            if ( isNotifying() ) {
                // Callbacks run on this copy, outside the lock, so observers can add or remove
                // observers during onUpdate.
                copiedObservers = new ArrayList<Observer>( observers );
                setNotifying( false );
            }
            else {
                return;
            }

            int numObs = copiedObservers.size();
            if ( numObs == 0 ) {
                CLogger.unconditionalInfo( TAG, "notifyObservers -- no observers. Nothing to do!" );
                // Returning here leaves the notify keys uncleared; they are delivered with the
                // next notification.
                return;
            }
        }

        try {
            synchronized ( updatesLock ) {
                list = copyNotifyKeys();
                if ( list.size() > 0 ) {
                    dataChanged = true;
                }

                try {
                    // Cleared before the callbacks, so keys added during onUpdate belong to the next
                    // cycle.
                    clearNotifyLists();
                }
                catch ( Exception e ) {
                    CLogger.unconditionalInfo( TAG, "notifyObservers -- problem resetting notify lists" );
                }
            }

            // Notify all observers that are changes have been made
            if ( dataChanged == true ) {
                for ( Observer obs: copiedObservers ) {
                    if ( obs == null ) {
                        continue;
                    }

                    String obName = obs.getName();
                    if ( TextUtils.isEmpty( obName ) ) {
                        obName = "-obs-nullname-";
                    }

                    try {
                        // One observer failing does not stop delivery to the others.
                        obs.onUpdate( SourceType.SETTING, list );
                    }
                    catch ( Exception e ) {
                        CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "notifyObservers -- problem sending update to observer: " + obName, e );
                    }
                }
            }
        }
        catch ( Exception e ) {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "notifyObservers -- problem sending update to observers; all observers affected", e );
        }

        if ( dataChanged ) {
            try {
                // Runs only after a real change, once every observer has seen the list.
                processObserverUpdates();
            }
            catch ( Exception e ) {
                CLogger.infoWithThrowable( TAG, "notifyObservers -- problem processing observer updates", e );
            }
        }
    }

    /**
     * Removes an observer from the manager.
     */
    public void removeObserver( Observer observer ) {
        synchronized ( observersLock ) {
            String obsName = observer.getName();
            int size = observers.size();
            boolean removedOcerver = false;
            for ( int i = 0; i < size; i++ ) {
                Observer obs = observers.get( i );
                if ( obs == null ) {
                    continue;
                }

                String name = obs.getName();
                if ( TextUtils.isEmpty( name ) ) {
                    // Unnamed entries are skipped.
                    CLogger.logAtPriority( TAG, 6, "SMNotifyChanges.removeObserver -- observer's name is not set! FAILED!" );
                    continue;
                }

                // Matching is by name; the observer passed in is then removed with
                // List.remove(Object).
                if ( obsName.equals( name ) ) {
                    observers.remove( observer );
                    removedOcerver = true;
                    break;
                }
            }

            if ( removedOcerver == false ) {
                CLogger.logAtPriority( TAG, Log.ERROR, "SMNotifyChanges.removeObserver -- failed to find observer for removal; name: " + obsName );
            }
        }
    }

    /**
     * Only SETTING subjects are supported.
     */
    @Override
    public void checkSubject( Subject subject, SourceType type ) {
        // addObserver calls this for every observer, so only SETTING subjects can register.
        if ( SourceType.SETTING != type ) {
            throw new DataException( "SMNotifyChanges.setSubject only knows about SETTINGs" );
        }
    }

    /**
     * The default update method should never be used. Instead, subclasses of
     * this class should implement their own update() method.
     */
    @Override
    public void onUpdate( SourceType type, ArrayList<String> list ) {
        throw new DataException( "SMNotifyChanges.update -- needs to be overridden by subclasses!" );
    }

    /**
     * Adds an observer to the manager. If an observer with the same name is found
     * the new observer replaces the one already added.
     */
    public void addObserver( Observer observer ) {
        synchronized ( observersLock ) {
            String obsName = observer.getName();
            int obsSize = observers.size();
            for ( int i = 0; i < obsSize; i++ ) {
                Observer obs = observers.get( i );
                if ( obs == null ) {
                    continue;
                }

                String name = obs.getName();
                if ( TextUtils.isEmpty( name ) ) {
                    CLogger.logAtPriority( TAG, 6, "SMNotifyChanges.addObserver -- observer's name is not set! FAILED!" );
                    continue;
                }

                if ( obsName.equals( name ) ) {
                    // The replacement keeps the old entry's position, so notification order is
                    // unchanged. In this branch a checkSubject exception reaches the caller after
                    // the replacement.
                    observers.remove( i );
                    observers.add( i, observer );
                    observer.checkSubject( this, SourceType.SETTING );
                    String msg = "SMNotifyChanges.addObserver -- replacing existing observer with same name!";
                    CLogger.logAtPriority( TAG, Log.WARN, msg );
                    return;
                }
            }

            try {
                // Checked before adding, so an observer that rejects the subject is never added;
                // the exception is only logged.
                observer.checkSubject( this, SourceType.SETTING );
                observers.add( observer );
            }
            catch ( Exception e ) {
                CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "SMNotifyChanges.addObserver -- problem adding observer: ", e );
            }
        }
    }
}
