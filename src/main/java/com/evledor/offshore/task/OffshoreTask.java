/*
 * Serves as the base network task for the offshore tasks and reports a fixed name through
 * getClassname. describe combines the runtime simple class name with the hash code in hexadecimal,
 * and subclasses use it in their log text.
 */
package com.evledor.offshore.task;

import com.evledor.task.BaseNetworkTask;

/*
 * Base class for the Offshore tasks.
 */
public class OffshoreTask extends BaseNetworkTask
{
    private static String tag = "ContractListFragTask";

    @Override
    public String getClassname()
    {
        return( tag );
    }

    protected OffshoreTask()
    {
        init();
    }

    private void init()
    {
        
    }

    @Override 
    protected void cleanup()
    {
        String msg = "cleanup() done for: " + tag + describe();
        
        super.cleanup();
    }

    public String describe()
    {
        String desc = getClass().getSimpleName();
        // Example: an OpenDownloadsTask whose hash code is 255 describes itself as
        // "OpenDownloadsTask (FF)".
        desc = desc + " (" + String.format( "%X", hashCode()) + ")";  
        return desc;
    }
}
