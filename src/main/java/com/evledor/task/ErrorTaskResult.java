/*
 * A task result that also carries an error message, built up by appending pieces. clear drops the
 * message before clearing the base result, and toString puts the message ahead of the base
 * description.
 */
package com.evledor.task;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

public class ErrorTaskResult extends TaskResult
{
    private static final String TAG = "h";
    private String errorMessage;

    //--------------------------------------------------------------------------------------------
    @Override
    public void clear()
    {
        this.errorMessage = null;
        super.clear();
    }

    //--------------------------------------------------------------------------------------------
    public void appendError( String moreError )
    {
        if ( this.errorMessage == null ) {
            // The first call stores the value as it is, including null.
            this.errorMessage = moreError;
        } else {
            if ( null != moreError ) {
                // Later pieces are joined with no separator: 'Timeout' then ' on read' gives
                // 'Timeout on read'. Once a message exists, a null piece is ignored.
                this.errorMessage += moreError;
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    public String getErrorMessage()
    {
        return errorMessage;
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public String toString()
    {
        String supr = null;
        String rc = null;

        try {
            //values
            StringBuilder sb = new StringBuilder();

            // With no message, the output starts directly with ' ; <super>...'.
            if ( null != this.errorMessage ) {
                sb.append( "error: '" ).append( this.errorMessage );
            }

            //super
            supr = super.toString();

            sb = sb.append( " ; "  );
            sb = sb.append( "<super>...\n"  );
            sb = sb.append( supr );

            rc = sb.toString();
        } catch ( Exception ex ) {
            String msg = "problem in toString: ";
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, msg, ex );

            // Any exception while building the text, including one from the base toString, yields
            // '-null-'.
            rc = "-null-";
        }

        return rc;
    }
}
