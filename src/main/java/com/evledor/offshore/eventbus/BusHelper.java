package com.evledor.offshore.eventbus;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.dwnld.DownloadAllButtonState;
import com.evledor.offshore.dwnld.DownloadState;
import com.evledor.offshore.dwnld.WebRowState;

import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;

/**
 * {@link BusHelper} assists with common uses of the Event Bus. Offers the ability to do some
 * centralized logging and behaviour -- for example the ability to log if a high-level 'event'
 * doesn't have any subscriber(s).
 */
public class BusHelper
{
    private static final String TAG = "BusHelper";

    /**
     * Counts subscribers added through register() other than BusHelper itself; subscribers
     * registered on the EventBus directly are not counted.
     */
    private static AtomicInteger subscriberCount = new AtomicInteger();

    private static final BusHelper INSTANCE = new BusHelper();

    /**
     * subscriberCount and INSTANCE are declared above this block so that both exist when it runs.
     */
    static
    {
        // Registers BusHelper so that onNoSubscriber() receives NoSubscriberEvent. This runs on
        // first use of the class and is not counted.
        register(INSTANCE);
    }

    /**
     * Return true if this event bus has 'subs'.
     *
     * @return True if subscribers to when the last 'register' was called.
     */
    public static boolean hasSubscribers()
    {
        // This is a global count, not a count per event type, so true does not mean the posted
        // event has a subscriber.
        return (subscriberCount.get() > 0);
    }

    public static EventBus getEventBus()
    {
        return EventBus.getDefault();
    }

    public static boolean isRegistered(Object subscriber)
    {
        return getEventBus().isRegistered(subscriber);
    }

    private static int noSubscriberLogLevel()
    {
        return Log.ERROR;
    }

    /**
     * Post an event to subscribers in a safe way.
     *
     * @param event -- the event to post; must be an {@link EBBase}
     */
    public static void post(Object event)
    {
        try
        {
            if (event == null)
            {
                // A null event is logged and dropped, never thrown.
                CLogger.logAtPriority(TAG, Log.ERROR,
                        "BusHelper.post -- event cannot be null!");
                return;
            }

            // only allow specifically known objects -- make sure we plan/use these appropriately.
            boolean validEventType = (event instanceof EBBase);

            // This is only a VERBOSE log; the event is still posted, and by default EventBus then
            // sends a NoSubscriberEvent to onNoSubscriber().
            if (!hasSubscribers())
            {
                // have posted but no subscribers. Probable error/bug.
                CLogger.logAtPriority(TAG, postWarningLogLevel(),
                        "BusHelper.post -- ***** WARNING: posting but NO subscribers! *****");
            }

            // Objects that are not EBBase are never handed to the bus.
            if (!validEventType)
            {
                String eventTypeStr = String.valueOf(event);
                String unknownMsg = "BusHelper.post -- ***** WARNING: post -- not a known 'event': " +
                        eventTypeStr + " Skipping! *****";

                CLogger.logAtPriority(TAG, Log.ERROR, unknownMsg);
                return;
            }

            // if we're still alive let's post. :)

            EventBus eb = getEventBus();

            if (event instanceof UpdateDownloadWebRow)
            {
                UpdateDownloadWebRow rowUpdate = (UpdateDownloadWebRow) event;
                rowUpdate.getWebRowState();
                WebRowState state = WebRowState.UNKNOWN;
            }

            // Any Exception thrown while posting is caught below and logged, so callers never see
            // it.
            eb.post(event);
        }
        catch (Exception ex)
        {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR,
                    "BusHelper.post -- " + "problem: ", ex);
        }
    }

    public static void postDownloadState(DownloadState state, int chartId)
    {
        // Unlike post(), this throws on a null state instead of logging it.
        if (state == null)
        {
            throw new IllegalArgumentException("postDownloadUpdateEvent -- state cannot be null");
        }

        // The sender string is this method's label, not the caller's name.
        BusHelper.post(
                new UpdateDownloadState("postDownloadUpdateEvent",
                        state, chartId));
    }

    public static void postNextDownload(String caller, boolean wait, boolean ignore)
    {
        BusHelper.post(new NextDownload(caller, wait, ignore));
    }

    public static void postRefreshMenu(String caller)
    {
        BusHelper.post(new RefreshMenu(caller));
    }

    public static void postRefreshNote(String caller, String note)
    {
        BusHelper.post(new RefreshNote(caller, note));
    }

    private static int postWarningLogLevel()
    {
        return Log.VERBOSE; // typically don't even show up
    }

    public static void postDownloadAllButton(String caller, DownloadAllButtonState btnState)
    {
        BusHelper.post(new UpdateDownloadAllButton(caller, btnState));
    }

    private static int registerLogLevel()
    {
        return Log.ERROR;
    }

    /**
     * Safe method to register "this" with the event bus.
     *
     * @param subscriber -- the subscriber being registered
     */
    public static void register(Object subscriber)
    {
        // A null subscriber is ignored without logging.
        if (subscriber == null)
        {
            return;
        }

        try
        {
            // already subscribed?
            if (!isRegistered(subscriber))
            {
                // BusHelper is registered on the bus before the early return that skips counting
                // it.
                EventBus.getDefault().register(subscriber);

                // we do NOT track 'BusHelper' as a 'subscriber'.
                if (subscriber instanceof BusHelper)
                {
                    // DONT track this one
                    return;
                }

                // 'register' succeeded (no exception thrown), so count this subscriber.
                int count = subscriberCount.incrementAndGet();

                String countMsg = "BusHelper.register -- Subscriber count now: " + count;
                CLogger.infoWithTag(TAG, countMsg);
            }
            else
            {
                String regMsg =
                        "BusHelper.register -- Already registered: " + subscriber;

                // A duplicate registration is logged at ERROR and leaves the count unchanged.
                CLogger.logAtPriority(TAG, registerLogLevel(), regMsg);
            }
        }
        catch (NoClassDefFoundError ex)
        {
            // Only NoClassDefFoundError is caught; EventBusException, thrown when a class has no
            // @Subscribe methods, propagates to the caller.
            String debug = "problem 'subscribing' to eventbus";

            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, debug, ex);
        }
    }

    /**
     * Remove 'this' from the Event Bus -- if currently registered.
     *
     * @param subscriber -- the subscriber being unregistered
     */
    public static void unregister(Object subscriber)
    {
        if (subscriber == null)
        {
            return;
        }

        try
        {
            // only unregister if already registered
            if (isRegistered(subscriber))
            {
                EventBus eb = getEventBus();
                // The count drops only after a successful unregister of a tracked subscriber,
                // keeping it paired with the increment in register().
                eb.unregister(subscriber);

                // we don't track 'BusHelper' as a 'subscriber'.
                if (subscriber instanceof BusHelper)
                {
                    // DONT track this subscriber, so leave now
                    return;
                }

                // 'unregister' succeeded (no exception thrown), so uncount this subscriber.
                int count = subscriberCount.decrementAndGet();

                String countMsg = "BusHelper.unregister -- Subscriber count now: " + count;
                CLogger.infoWithTag(TAG, countMsg);
            }
            else
            {
                // Unregistering twice is logged and leaves the count alone.
                final String msg = "Not currently registered: " + subscriber;

                CLogger.logAtPriority(TAG, registerLogLevel(), msg);
            }
        }
        catch (NoClassDefFoundError ex)
        {
            CLogger.logAtPriority(TAG, Log.ERROR,
                "Problem 'unsubscribing' to eventbus");
        }
    }

    /**
     * ONLY catch [NoSubscriberEvent] -- This is a POST for an Event that has no subscriber.
     *
     * @param event -- the eventbus event type
     */
    @Subscribe
    public void onNoSubscriber(NoSubscriberEvent event)
    {
        if (event == null)
        {
            String nullEventMsg = "BusHelper.onNoSubscriber [NoSubscriberEvent]" +
                    " -- got null!";

            CLogger.logAtPriority(TAG, Log.ERROR, nullEventMsg);
            return;
        }

        // originalEvent is the posted event that found no subscriber.
        final Object origEvent = event.originalEvent;

        // don't even try to 'log' an null ORIGINAL event
        if (origEvent == null)
        {
            String nullEventMsg = "BusHelper.onNoSubscriber [NoSubscriberEvent]" +
                    " -- NoSubscriberEvent did not have an 'originalEvent'. Ignoring";

            CLogger.logAtPriority(TAG, Log.ERROR, nullEventMsg);
            return;
        }

        final String eventType = origEvent.getClass().getSimpleName();
        final String eventStr = String.valueOf(origEvent);

        String logMsg = "BusHelper.onNoSubscriber [NoSubscriberEvent]" +
                " -- no subscriber for event [" + eventType + "]: \\\n\t" + eventStr;

        // Logged at ERROR, unlike the VERBOSE warning in post().
        int level = noSubscriberLogLevel();

        CLogger.logAtPriority(TAG, level, logMsg);
    }

}
