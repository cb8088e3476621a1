/*
 * Lists dialler connection states, each with a fixed integer code, and maps codes back to states.
 */
package com.evledor.offshore.ported;

import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.util.CLogger;

@Keep
public enum DiallerStatus
{
   NOT_DETECTED(0), NOT_CONNECTED(1), CONNECTING(2), CONNECTED(3), DISCONNECTING(4);

   public static final String TAG = "DiallerStatus";
   
   final public int code;

   private DiallerStatus(int c)
   {
      code = c;
   }
   
   public boolean canConnect()
   {
      // Connecting is allowed from every state except NOT_DETECTED and DISCONNECTING, including
      // CONNECTED and CONNECTING.
      return ((code != NOT_DETECTED.code) && (code != DISCONNECTING.code));
   }

   public boolean isConnected()
   {
      return (code == CONNECTED.code);
   }
   
   public boolean isConnecting()
   {
      return (code == CONNECTING.code);
   }
   
   /**
    * Linear search over the codes: valueOf(3) gives CONNECTED, while an unknown code such as 7 is
    * logged and falls back to NOT_DETECTED.
    */
   public static DiallerStatus valueOf(int id)
   {
      DiallerStatus result = NOT_DETECTED;
      boolean doLog = true;
      
      try
      {
         for(DiallerStatus next : DiallerStatus.values())
         {
            if (id == next.code)
            {
               result = next;
               doLog = false;
               break;
            }
         }
      }
      catch(Exception ax)
      {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in valueOf", ax);
      }

      if (doLog)
         CLogger.logAtPriority(TAG, Log.ERROR, "valueOf -- did NOT find an enum equivalent for 'code' of: " + id);
      
      return result;
   }
}
