package com.evledor.util;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

/**
 * Provides a simple countdown functionality for a thread, similar to the Android SDK CountDownTimer. 
 * Create a new CountDownThread and override the onTick and onFinish methods. Set the duration and interval values using the
 * respective setters. Synchronize as required up the call hierarchy. Calling start twice in a row will cause an exception.
 */
public class CountDownThread extends Thread {

  /** Logging tag. */
  private static final String TAG = "i";
  
  /** Number of milliseconds per second. */
  private static final long MSEC_PER_SEC = 1000L; 
  
  /** Optional identifying tag. */
  private volatile String tag;

  /** Requested total number of seconds to countdown for. */
  private volatile long duration;

  /** The number of seconds between 'ticks'. */
  private volatile long interval;

  /** Set to true to cancel the countdown. */
  private volatile boolean cancelled; 

  /** Set to true to cause the CountDownThread to continue looping. */
  private volatile boolean looping;

  /** Set to true if CountDownThread was exited. Prevents onFinish() being called. */
  private volatile boolean exited;
  
  
  // -------------------------------------------------------

  public CountDownThread( String aTag ) { 
    // Defaults are 60 seconds of duration and 1-second ticks. Duration must be set first: with
    // duration still 0, setInterval(1) would be rejected.
    super();
    tag = aTag;
    cancelled  = false;
    looping = true;
    exited = false;
    setDuration( 60 );
    setInterval( 1 );
  }
  
  
  private void loop() throws InterruptedException {
    final String methodTag = TAG + ".loop [" + tag + "] -- ";
    // convenience time values in milliseconds. 
    long msRemaining = duration * MSEC_PER_SEC;
    // Example: duration 60 and interval 1 give 60000 ms remaining and 1000 ms per tick, so 60
    // ticks.
    long msPerTick = interval * MSEC_PER_SEC; 
    try {  
      // exited is not tested here but is checked in stopNow.
      while ( ( msRemaining > 0 ) && ( ! cancelled ) && ( looping )) {
        // subtract the base intervalTick value, and constrain it to not go less than zero.
        msRemaining = Math.max( 0, msRemaining - msPerTick );
        
        boolean stopNow = ( exited ) || ( cancelled ) || ( ! looping );
        
        // Sleeps before each tick. With 60 seconds, the first onTick(59000) arrives after one
        // second and the last is onTick(0).
        if ( ! stopNow ) {
          sleep( msPerTick );
          onTick( msRemaining );
        } // end if
      } // end while
    } catch ( InterruptedException e ) {
      // interrupted; fall through to finish
    } catch ( Exception e ) {
      // Other exceptions are logged, and onFinish still runs afterwards.
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, methodTag + "problem: ", e );
    } // end try
    // onFinish is skipped only after exit(). A normal end and cancel() both report, with the
    // cancelled flag.
    if ( ! exited ) {
      onFinish( cancelled );
    } // end if
  }
  
  
  /** Method encapsulates required behaviour to stop the countdown thread. */
  public final void cancel() {
    cancelled = true;
    // Interrupts the countdown thread, so it wakes from its current sleep and sees the flag.
    interrupt();
  }
  
  
  /** Method encapsulates required behaviours to fully exit the CountDown thread. */
  public final void exit() {
    // exit() stops the loop and also suppresses onFinish.
    stopLoop();
    exited = true;
    interrupt();
  }

  
  /** Set looping to false to end the CountDownTimer loop... */
  public final void stopLoop() {
    looping = false;
  }

  /** 
   * Set the interval value, always in seconds. Does nothing if requested value is bigger than duration.
   * 
   * @param aSeconds - The number of seconds to set the interval value to.
   * @return this CountDownThread instance to allow chaining of method calls.
   * @throws IllegalArgumentException if the requested value is less than 1. 
   */
  public CountDownThread setInterval( long aSeconds ) {
    if ( 1 > aSeconds ) {
      throw new IllegalArgumentException( "interval must be 1 or more" ); 
    }
    // An interval longer than the current duration is ignored and the old value is kept, so set
    // the duration first when chaining.
    if ( aSeconds > duration ) {
      CLogger.logAtPriority( 
          TAG, Log.ERROR, "setCountDownInterval -- interval cannot be bigger than duration!" 
      );
      return this;
    } // end if
    //-
    interval = aSeconds;
    return this;
  }


  /** 
   * Set the duration of the CountDown. Always in seconds. 
   * @return this CountDownThread instance to allow chaining of method calls.
   * @throws IllegalArgumentException if the requested value is less than zero.
   */
  public CountDownThread setDuration( long aSeconds ) {
    // Zero is allowed. The loop body never runs, and onFinish(false) is called at once.
    if ( 0 > aSeconds ) {
      throw new IllegalArgumentException( "duration cannot be negative" );
    }
    duration = aSeconds;
    return this;
  }


  @Override
  public final void run() {
    final String methodTag = TAG + ".run [" + tag + "] -- ";
    // Reset at start, so a cancel() made before start() has no effect.
    cancelled = false;
    try { 
      loop();
    } catch ( InterruptedException e) {
      CLogger.logAtPriority( TAG, Log.DEBUG, methodTag + "caught InterruptedException. Exiting..." );
    } catch ( Exception e ) {
      final String msg = "problem in loop() ";
      CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, methodTag + msg, e );
    } // end try
  }

  
  /** 
   * Override this method to do whatever needs to happen on every tick of the timer.
   * @param aMsRemaining - The number of milliseconds remaining in the count down.
   */
  public void onTick( long aMsRemaining ) {}

  
  /**
   * Called when the CountDown Thread is completely finished. 
   * @param aCancelledFlag - Set to true if run was manually cancelled and the 
   *    loop exited early.
   */
  public void onFinish( final boolean aCancelledFlag ) {}

  
} // end CountDownThread()
