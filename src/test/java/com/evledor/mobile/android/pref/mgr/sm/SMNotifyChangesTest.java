/*
 * Runs two threads that would deadlock if resuming paused updates called observers while holding
 * the lock that setting writes take. The observer counts a latch down, then briefly takes
 * observerLock. The writer thread holds observerLock, waits on that latch, then writes a setting.
 * Both threads are daemons and are joined with a ten-second limit, so a deadlock shows up as a
 * live thread in the assertions rather than a hung run.
 */
package com.evledor.mobile.android.pref.mgr.sm;

import static org.junit.Assert.assertFalse;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;
import com.evledor.offshore.utils.Observer;
import com.evledor.offshore.utils.SourceType;

import app.files.Subject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SMNotifyChangesTest {

    /**
     * An observer guards its state with its own lock (as IridiumExecHelper does with settingsLock)
     * while another thread holding that lock writes a setting: resuming updates must call the
     * observer without holding the lock that setting writes take.
     */
    @Test
    public void resumingCallsObserversOutsideTheLockSettingWritesTake() throws Exception {
        Object observerLock = new Object();
        CountDownLatch observerCalled = new CountDownLatch(1);
        Observer observer = new Observer() {
            @Override public String getName() { return "lockingObserver"; }
            @Override public void checkSubject(Subject sub, SourceType type) { }
            @Override public void onUpdate(SourceType type, ArrayList<String> updates) {
                // Counting down first tells the writer the observer has been reached; only then
                // does the observer try observerLock, which the writer already holds.
                observerCalled.countDown();
                synchronized (observerLock) { }
            }
        };
        OffshoreSettingsManager.getInstance().addObserver(observer);

        Thread writer = new Thread(() -> {
            synchronized (observerLock) {
                try {
                    // Waits inside observerLock until the observer is running, so the write below
                    // happens while the observer waits on this lock.
                    observerCalled.await();
                } catch (InterruptedException e) {
                    return;
                }
                // If the resumer still held the settings lock inside onUpdate, this write and the
                // observer would each wait for the other.
                SettingsManager.addSettingNative("Test_Written", 2, "writer");
            }
        });
        Thread resumer = new Thread(() -> {
            // The write between pause and resume is what resumeUpdates then passes to the
            // observer.
            SMNotifyChanges.pauseUpdates("test");
            SettingsManager.addSettingNative("Test_Resumed", 1, "resumer");
            SMNotifyChanges.resumeUpdates("test");
        });
        // Daemon threads cannot keep the JVM alive if they are still deadlocked when the test
        // ends.
        writer.setDaemon(true);
        resumer.setDaemon(true);
        writer.start();
        resumer.start();
        resumer.join(10000);
        writer.join(10000);
        // Removed before the assertions so the shared manager does not call this observer in later
        // tests.
        OffshoreSettingsManager.getInstance().removeObserver(observer);

        assertFalse("deadlocked: resumeUpdates held the settings lock while calling the observer", resumer.isAlive());
        assertFalse(writer.isAlive());
    }
}
