/*
 * Base type for console commands that act on an open port and return a StatBlock.
 */
package ippt;

import javax.comm.CommPort;

public abstract class Command
{
    public abstract StatBlock execute( String[] args, CommPort port);

    public String highlow(boolean state)
    {
        return state ? "on" : "off";
    }
}
