package ippt;

public class StatBlock
{
    private boolean status;
    private String msg;
    private boolean flushQueue;

    StatBlock( boolean status, String msg )
    {
        this.status = status;
        this.msg    = msg;
    }
    
    StatBlock( boolean status, String msg, boolean flushQueue )
    {
        this.status      = status;
        this.msg         = msg;
        this.flushQueue  = flushQueue;
    }
    
    String getMsg()     { return msg;    }

    boolean flushQueue() { return flushQueue; }

    boolean getStatus() { return status; }
}
