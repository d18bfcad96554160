/*
 * Carries a command's outcome: a success flag, a message for the console, and whether pending
 * queued commands should be dropped.
 */
package ippt;

public class StatBlock
{
    private boolean status;
    private String msg;
    /**
     * Left false by the two-argument constructor.
     */
    private boolean flushQueue;

    public StatBlock( boolean status, String msg )
    {
        this.status = status;
        this.msg    = msg;
    }
    
    public StatBlock( boolean status, String msg, boolean flushQueue )
    {
        this.status      = status;
        this.msg         = msg;
        this.flushQueue  = flushQueue;
    }
    
    public String getMsg()     { return msg;    }

    public boolean flushQueue() { return flushQueue; }

    public boolean getStatus() { return status; }
}
