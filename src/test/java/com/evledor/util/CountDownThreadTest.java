package com.evledor.util;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The countdown behind the app's timers (the device GPS timer counts the GPS frequency, up to an hour). */
public class CountDownThreadTest {

    @Test
    public void anHourLongCountdownStillHasItsHourAfterTheFirstTick() throws Exception {
        final LinkedBlockingQueue<Long> ticks = new LinkedBlockingQueue<>();
        CountDownThread timer = new CountDownThread("test") {
            @Override
            public void onTick(long msRemaining) {
                ticks.add(msRemaining);
            }
        };
        timer.setDuration(3600).start();
        Long first = ticks.poll(5, TimeUnit.SECONDS);
        timer.exit();
        assertEquals(Long.valueOf(3599000L), first);
    }
}
