/*
 * Runs an interactive console tester for a javax.comm parallel port. main picks a port from the
 * command line or the first existing default device path, opens it in the constructor and starts
 * the object as a worker thread. The main thread then reads keyboard lines, handles one-character
 * built-ins itself and appends longer lines to a shared command queue. The worker's run loop takes
 * queued lines, splits them into a name and arguments, and passes them through the CmdDispatch
 * table to Command subclasses that write test bytes or read and set state on the one open port.
 * Each handler returns a StatBlock whose status decides how the result is printed and whether the
 * rest of the queue is discarded, while events enabled by the notify command arrive in
 * parallelEvent.
 */
package ippt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.ParallelPort;
import javax.comm.ParallelPortEvent;
import javax.comm.ParallelPortEventListener;

public class ippt_2 extends Thread implements ParallelPortEventListener
{
    /**
     * Comma-separated device paths probed in order when no port is given; the first one that
     * exists on disk is opened.
     */
    private static final String DEFAULT_PORTS = "/dev/lp0,/dev/lp1";

    private static final String BOLD_ON      = "";
    private static final String BOLD_OFF     = "";
    private static final String REVERSE_ON   = "";
    private static final String REVERSE_OFF  = "";

    /**
     * Set by main once a port opens; stays null if no default path exists, which main reports as
     * an error.
     */
    private static ippt_2 parallelPortTest = null;
    private ParallelPort     parallelPort;
    private InputStream      in;
    private OutputStream     out;
    private String           threadName;
    /**
     * Shared between the keyboard thread, which appends, and the worker thread, which removes from
     * the front; Vector's methods are synchronized, so both threads call it without further
     * locking.
     */
    private Vector cmdQueue = new Vector();

    /**
     * Dispatch table searched in order by run; each name is compared against the lowercased first
     * token of a command line.
     */
    private CmdDispatch cmdList[] =
    {
		new CmdDispatch( "write",       new writeCmd()),
		new CmdDispatch( "suspend",     new suspendCmd()),
        new CmdDispatch( "mode",        new modeCmd()),
        new CmdDispatch( "state",       new statesCmd()),
        new CmdDispatch( "ff",          new ffCmd()),
        new CmdDispatch( "po",          new poCmd()),
        new CmdDispatch( "pb",          new pbCmd()),
        new CmdDispatch( "pe",          new peCmd()),
        new CmdDispatch( "sel",         new selCmd()),
        new CmdDispatch( "to",          new toCmd()),
        new CmdDispatch( "buf",         new bufCmd()),
        new CmdDispatch( "notify",      new notifyCmd()),

        // Never matches, since command names are whitespace-free tokens
        new CmdDispatch( "mode  ",      new modeCmd())
    };
    
    /**
     * Shorthand for printing one line to standard output.
     */
    public static void o( String x )
    {
        System.out.println( x );
    }

    /**
     * Only valid after the constructor has opened the port.
     */
    public String getPortName()
    {
        return parallelPort.getName();
    }

    /**
     * Exits early for help or -l; otherwise opens one port, starts the worker thread and then
     * loops reading keyboard lines until an exit command or the end of input.
     */
    public static void main( String[] args )
    {
        if (args.length > 0) // Process command line options
        {
            // Help is matched on any first argument beginning with ? or equal to help in any case;
            // it prints usage and exits with status 1.
            if (args[0].startsWith( "?" ) ||
                args[0].toLowerCase().equals("help"))
            {
                System.out.println("\nUsage:  java ippt [-l] [parallel port device] \n");
                System.exit(1);
            }
            else if (args[0].equals("-l"))
            {
                System.out.println("\nListing all known parallel ports ");

                // Walks every port identifier the library knows, prints only those of parallel
                // type, then exits without opening anything.
                Enumeration ports = CommPortIdentifier.getPortIdentifiers();

                System.out.println("");
                while ( ports.hasMoreElements() )
                {
                    CommPortIdentifier portID = 
                        (CommPortIdentifier) ports.nextElement();
                    if ( portID.getPortType() == CommPortIdentifier.PORT_PARALLEL )
                    {
                        System.out.println("  " + portID.getName() );
                    }
                }
                System.out.println("");
                System.exit(1);
            }
        }
        o("");
        o("[Interactive Parallel Port Test for javax.comm]");

        // With no argument, each default path is checked with File.exists and the first existing
        // one is opened; the constructor exits the process if opening fails, so a null instance
        // afterward means no default path existed.
        if (args.length <=0 )
        {
            StringTokenizer st = new StringTokenizer( DEFAULT_PORTS , "," );
            while( st.hasMoreTokens() )
            {
                String p = st.nextToken();
                File f = new File( p );
                if( f.exists() )
                {
                    parallelPortTest = new ippt_2( p );
                    parallelPortTest.start();
                    break;
                }
            }
        }
        else
        {
            // An explicit argument is passed to the library as the port name without checking the
            // file system.
            parallelPortTest = new ippt_2( args[0] );
            parallelPortTest.start();
        }

        if( parallelPortTest == null )
        {
            System.out.println("ERROR: Couldn't open parallel port\n");
            System.exit(-1);
        }

        // Display which port we're testing

        System.out.println("\nPort: " + parallelPortTest.getPortName());

        // Accept command input from the keyboard

        String kbdCmd = new String();
        BufferedReader kbdIn = new BufferedReader(new InputStreamReader(System.in)) ;

        o("\nEnter commands ( 'h' or '?' for help ): \n");
        // The worker thread runs alongside this loop, so handler output can appear at any point
        // relative to keyboard input.
        while( true )
        {
	        System.out.print("");

            try
            {
                // The end of keyboard input quits like 'q'
                kbdCmd = kbdIn.readLine();
                if( kbdCmd == null )
                {
                    kbdCmd = "q";
                }
            }
            catch( IOException e )
            {
                // A read error prints a marker and retries the read rather than exiting.
                o(">>>");
                continue;
            }

            // If user enters a one character command, check for
            // builtin commands.

            if( kbdCmd.length() == 1 )
            {
                // Every one-character line is handled here and never queued: e, E, q and Q exit
                // with status -1, h, H and ? show help, and any other single character prints ???.
                // A line such as space q space is three characters long, so it skips this branch,
                // is trimmed to q and queued, where run reports it as unrecognized.
                switch( kbdCmd.charAt(0) )
                {
                case 'e':
                case 'E':
                case 'q':
                case 'Q':
                    o( "exiting..." );
                    System.exit( -1 );
                    break;

                case '?':
                case 'h':
                case 'H':
                    displayHelp();
                    continue;
                }

                o( "???" );
            }
            else
            {
                // Lines are trimmed before queuing; an empty line is queued as an empty string,
                // which run skips because it has no tokens.
                parallelPortTest.queueCmd( kbdCmd.trim() );
            }
        }
    }

    /**
     * Opens the named port with owner name ippt plus the port name and a 6000 ms wait for
     * ownership, then casts it to ParallelPort; any failure, including an unknown name or a port
     * that is not parallel, prints the error and exits with -1.
     */
    ippt_2( String portName )

    {
        try
        {
            CommPortIdentifier cpid = CommPortIdentifier.getPortIdentifier( portName );
            parallelPort = (ParallelPort) cpid.open ( "ippt " + portName, 6000 );
        }

        catch(Exception e)
        {
            System.err.println("Error opening \"" + portName + "\"\n" + e.toString());
            System.exit(-1);
        }
    }

    /**
     * The command handlers nested below do not reach this method: the highlow they inherit from
     * Command is found first in their own class, so their status words come from Command.
     */
    public static String highlow( boolean f )
    {
        return f ? "high" : "";
    }
    
    /**
     * Polls the shared queue every 500 ms and returns the oldest line, blocking the worker until
     * one arrives; an interrupt only shortens the current sleep.
     */
    public String getNextCmd()
    {
        while( true )
        {
            if( cmdQueue.size() > 0 )
            {
                return (String) cmdQueue.remove( 0 );
            }
            try
            {
                sleep( 500 );
            }
            catch( InterruptedException e )
            {}
        }
    }

    /**
     * Called from the keyboard thread; the line is picked up by the worker's next poll.
     */
    public void queueCmd( String cmdName )
    {
        cmdQueue.add( cmdName );
    }

    /**
     * Worker loop, run on this thread after main calls start: each pass takes one queued line,
     * dispatches it and prints the outcome, and the loop never returns.
     */
    public void run()
    {
        String cmdName = null;

        while( true )
        {
            String queuedCmd = getNextCmd();
            // Tokens are split on whitespace; for write 100 -nl the name is write and args becomes
            // [100, -nl]. Only the name is lowercased, so handler arguments keep their case.
            StringTokenizer st = new StringTokenizer( queuedCmd );
            int argcnt = 0;
            String args[];
            // tmp is sized by the total token count including the name, so it always has room for
            // the remaining arguments; args is then cut to the exact argument count.
            String[] tmp = new String[ st.countTokens() ];

            cmdName = null;
            if( st.hasMoreTokens() )
            {
                cmdName = st.nextToken().toLowerCase();
            }

            // Nothing entered to run
            if( cmdName == null )
            {
                continue;
            }

            if(cmdName.toLowerCase().equals("read"))
            {
                System.out.print("");
            }

            while( st.hasMoreTokens() )
            {
                tmp[ argcnt++ ] = st.nextToken();
            }

            args = new String[ argcnt ];

            for( int j=0; j < args.length; ++j )
            {
                args[j] = tmp[j];
            }

            // Look for a matching command handler

            boolean cmdExecuted = false;

            // The loop does not stop at a match; with the distinct names in the table, at most one
            // handler runs per line.
            for( int i=0; i<cmdList.length; ++i )
            {
                if( cmdList[i].isRecognized( cmdName ))
                {
                    StatBlock sb;

                    cmdExecuted = true;

                    sb = cmdList[i].execute( args, parallelPort );

                    // A line shows the message padded to 35 columns and the quoted command padded
                    // to 30; failures add FAIL, or, when the handler asked for a flush, use a
                    // two-line form noting that the queue is being emptied.
                    if( sb.getStatus() )
                    {
                        o("" +
                         padRight( sb.getMsg(), 35 ) +
                         padRight( " \"" + queuedCmd  + "\"", 30 ) +

                        "");
                    }
                    else
                    {

                        if( !sb.flushQueue() )
                        o ("" +
                            padRight( sb.getMsg(), 35 ) +
                            padRight( " \"" + queuedCmd + "\"", 30 ) +

                            "FAIL"  +
                            "");
                        else
                        o("" +
                            padRight( sb.getMsg(), 35 ) +
                            "\n     Command:  \"" + queuedCmd + "\"  " +
                            "Status:  FAIL  <flushing command input queue>\n" +
                            ""
                        );
                    }

                    // Clearing drops every line typed ahead while this command ran. Every success
                    // result in this file is built with the two-argument constructor, so clearing
                    // only follows failures.
                    if( sb.flushQueue() )
                    {
                        cmdQueue.clear();
                    }
                }
            }

            // Reached when no table entry equals the lowercased name.
            if( !cmdExecuted )
            {
                o("?Unrecognized command (type 'h' or '?' for help)\n");
            }
        }
    }
    
    /**
     * Pairs a command name with its handler; the match is exact and case-sensitive, relying on run
     * having lowercased the name.
     */
    class CmdDispatch
    {
        String cmdName;
        Command cmdClass;

        CmdDispatch( String cmdName, Command cmdClass )
        {
	        this.cmdName = cmdName;
	        this.cmdClass = cmdClass;
        }

        String getName()
        {
	        return cmdName;
        }

        boolean isRecognized( String s )
        {
	        return s.equals ( cmdName );
        }

        StatBlock execute( String[] command, CommPort port)
        {
	        return cmdClass.execute( command, port );
        }
    }

    // PUBLIC, SHARED COMMANDS
		
    class writeCmd extends Command
    {
        /**
         * Writes a count of ASCII digit bytes to the port's output stream; a missing, zero or
         * negative count reports no data without flushing, while parse or I/O errors fail and
         * flush the queue.
         */
        public StatBlock execute( String[] args, CommPort port )
        {
            int nBytesToWrite=0;
            OutputStream out=null;

            if( args.length > 0 && !args[0].equals("") )
            {
                try
                {
                    nBytesToWrite = Integer.parseInt(args[0]);
                }
                catch(NumberFormatException e)
                {
		            return new StatBlock( false, e.toString(), true );
                }
            }

            // Get write stream

            try
            {
                out = ((ParallelPort)port).getOutputStream();
            }
            catch(IOException e)
            {
		        return new StatBlock( false, e.toString(), true  );
            }

            // In newline mode, send a newline first and break the
            // output into lines of 70 characters.
		
            boolean newLineMode = false;

            // -nl is only recognized as the second argument, after the count. The opening newline
            // pair is sent before the count is checked, so write 0 -nl still emits it and then
            // reports no data.
            if( args.length>1 && args[1].equals( "-nl" ) )
            {
                newLineMode = true;
                try
                {
                    out.write( '\n' );
                    out.write( '\r' );
                }
                catch( Exception e )
                {
                    return new StatBlock( false, e.toString(), true  );
                }
            }

            if( nBytesToWrite>0 )
            {
                // Write arbitrary, recognizable characters

                try
                {
                    for( int i=0; i<nBytesToWrite; ++i )
                    {
                        // A break is written before bytes 0, 70, 140 and so on; 150 bytes
                        // therefore get three breaks plus the opening one.
                        if( newLineMode && (i % 70) == 0 )
                        {
                            try
                            {
                                out.write( '\n' );
                                out.write( '\r' );
                            }
                            catch( Exception e )
                            {
                                return new StatBlock( false, e.toString(), true  );
                            }
                        }
                        // 0x30 + i % 10 gives the ASCII digits 0 to 9 in turn: 12 bytes produce
                        // 012345678901.
                        out.write( 0x30 + i % 10 );
                    }
                }

                catch( IOException e )
                {
		            return new StatBlock( false, e.toString(), true  );
                }

                // Send some trailing newlines
                if( newLineMode )
                {
                    try
                    {
                        // Seven newline pairs, for i from 1 to 7.
                        for( int i=1; i<8; ++i )
                        {
                            out.write( '\n' );
                            out.write( '\r' );
                        }
                    }
                    catch( Exception e )
                    {
                        return new StatBlock( false, e.toString(), true  );
                    }
                }

		        // The reported count covers only the pattern bytes, not any newline bytes.
		        return new StatBlock( true,  "Wrote " + nBytesToWrite + " bytes" );
	        }
	        return new StatBlock( false, "[ No data to write ]" );
        }
    }

    // SUSPEND
		
    class suspendCmd extends Command
    {
        /**
         * Same count parsing and stream lookup as write, but without newline mode; extra arguments
         * are ignored.
         */
        public StatBlock execute( String[] args, CommPort port )
        {
            int nBytesToWrite=0;
            OutputStream out=null;

            if( args.length > 0 && !args[0].equals("") )
            {
                try
                {
                    nBytesToWrite = Integer.parseInt(args[0]);
                }
                catch(NumberFormatException e)
                {
                    return new StatBlock( false, e.toString(), true );
                }
            }

            try
            {
                out = ((ParallelPort)port).getOutputStream();
            }
            catch(IOException e)
            {
                return new StatBlock( false, e.toString(), true  );
            }

            if( nBytesToWrite > 0 )
            {
		        // Write arbitrary, recognizable characters. Start with "@" to make them different from
		        // the "write" command.

                try
                {
                    for( int i=0; i < nBytesToWrite; i++ )
                    {
                        // 0x40 + i % 10 cycles through ASCII @ and A to I: 12 bytes produce
                        // @ABCDEFGHI@A.
                        out.write( 0x40 + i % 10 );
                    }
                }
                catch( IOException e )
                {
                    return new StatBlock( false, e.toString(), true  );
                }
                return new StatBlock( true,  "Wrote " + nBytesToWrite + " bytes" );
            }
            return new StatBlock( false, "[ No data to write ]" );
        }
    }

    // FF  (Form Feed)

    class ffCmd extends Command
    {
        public StatBlock execute( String[] args, CommPort port )
        {
            OutputStream out=null;

            try
            {
                out = ((ParallelPort)port).getOutputStream();
                out.write( '\f' ); // form feed (paper eject)
            }
            catch( IOException e )
            {
		        return new StatBlock( false, e.toString(), true  );
            }
            return new StatBlock( true, "Wrote form feed to port" );
        }
    }
    	// PORT STATES

    // PO
    class poCmd extends Command
    {
	    /**
	     * Reads one status line from the port and reports it as on or off through the inherited
	     * highlow; any exception fails and flushes the queue.
	     */
	    public StatBlock execute( String[] args, CommPort port )
	    {
            String state;

            try
            {
                state = highlow(((ParallelPort)port).isPaperOut());
	        }	
            catch(Exception e)
            {
		        return new StatBlock( false, e.toString(), true  );
            }
	        return new StatBlock( true,  "Paper Out       (PO) <" + state + ">" );
        }
    }

    // PB
    class pbCmd extends Command
    {
        /**
         * Same pattern as po, reading the busy state.
         */
        public StatBlock execute( String[] args, CommPort port )
        {
            String state;
            try
            {
                state = highlow(((ParallelPort)port).isPrinterBusy());
	        }
            catch(Exception e)
            {
		        return new StatBlock( false, e.toString(), true  );
            }
            return new StatBlock( true, "Printer Busy     (PB) <" + state + ">" );
        }
    }

    // PE
    class peCmd extends Command
    {
        public StatBlock execute( String[] args, CommPort port )
        {
	        String state;
	        try
            {
                state = highlow(((ParallelPort)port).isPrinterError());
	        }
	        catch(Exception e)
            {
		        return new StatBlock( false, e.toString(), true  );
            }
	        return new StatBlock( true, "Printer Error    (PE) <" + state + ">" );
        }
    }

    // SEL
    class selCmd extends Command
    {
        public StatBlock execute( String[] args, CommPort port )
        {
            String state;
            try
            {
                state = highlow(((ParallelPort)port).isPrinterSelected());
            }
            catch(Exception e)
            {
                return new StatBlock( false, e.toString(), true  );
            }
	        return new StatBlock( true, "Printer Selected (SEL) <" + state + ">" );
        }
    }

    // TO
    class toCmd extends Command
    {
        public StatBlock execute( String[] args, CommPort port )
        {
            String state;
            try
            {
                state = highlow(((ParallelPort)port).isPrinterTimedOut());
            }
            catch(Exception e)
            {
                return new StatBlock( false, e.toString(), true  );
            }
            return new StatBlock( true, "Timed out       (TO) <" + state + ">" );
        }
    }

    // BUF - If optional integer arg is specified, sets new output
    // buffer size.
    class bufCmd extends Command
    {
        /**
         * When an argument is given it is parsed and applied as the output buffer size; a parse
         * error or a rejected size gives bad argument without flushing. The reply reads the size
         * back from the port rather than echoing the argument.
         */
        public StatBlock execute( String[] args, CommPort port )
        {
            if( args.length > 0 )
            {
                try
                {
                    ((ParallelPort)port).setOutputBufferSize( Integer.parseInt( args[0] ) );
                }
                catch( Exception e )
                {
                    return new StatBlock( false, "[ bad argument ]" );
                }
            }
            return new StatBlock( true, "Output buffer size: " + ((ParallelPort)port).getOutputBufferSize() + " bytes" );
        }

    }

    // MODE - If optional mode name is specified (any case), sets new mode.
    class modeCmd extends Command
    {
        /**
         * names and modes are parallel arrays: the name at index i selects the mode constant at
         * the same index.
         */
        private String[] names = { "ANY", "SPP", "PS2", "EPP", "ECP", "NYBBLE" };
        private int[]    modes = { ParallelPort.LPT_MODE_ANY, ParallelPort.LPT_MODE_SPP,
                                   ParallelPort.LPT_MODE_PS2, ParallelPort.LPT_MODE_EPP,
                                   ParallelPort.LPT_MODE_ECP, ParallelPort.LPT_MODE_NIBBLE };

        public StatBlock execute( String[] args, CommPort port )
        {
            if( args.length > 0 )
            {
                // The argument is matched in any case, so mode epp and mode EPP both pick index 3.
                int i = Arrays.asList( names ).indexOf( args[0].toUpperCase() );
                // An unknown name fails without flushing; only a failed setMode flushes the queue.
                if( i < 0 )
                {
                    return new StatBlock( false, "[ bad argument ]" );
                }
                try
                {
                    ((ParallelPort)port).setMode( modes[i] );
                }
                catch( Exception e )
                {
                    return new StatBlock( false, e.toString(), true  );
                }
            }

            String name = "";
            // Reverse lookup of the current mode, querying the port on each pass; if several
            // entries match the last one wins, and if none matches the name stays blank.
            for( int i = 0; i < modes.length; ++i )
            {
                if( modes[i] == ((ParallelPort)port).getMode() )
                {
                    name = names[i];
                }
            }
            return new StatBlock( true, "Port mode: " + name );
        }
    }

    // STATE - Checks status of all possible Printer Status bits.
    // If optional integer arg is specified, sets new input buffer
    // size.

    class statesCmd extends Command
    {
	    /**
	     * An optional argument sets the input buffer size, with bad argument on any failure; the
	     * reply lists the status lines rather than the size.
	     */
	    public StatBlock execute( String[] args, CommPort port )
	    {
            if( args.length  > 0 )
            {
                try
                {
                    ((ParallelPort)port).setInputBufferSize( Integer.parseInt( args[0] ) );
                }
                catch( Exception e )
                {
                    return new StatBlock( false, "[ bad argument ]" );
                }
            }

            String buf = "";

            try
            {
                // Each line is shown upper-case when the port reports it set and lower-case
                // otherwise, in a fixed order; SEL  po  pb  pe  to  means only selected is set.
                buf += ((ParallelPort)port).isPrinterSelected()   ? "SEL  " : "sel  ";
                buf += ((ParallelPort)port).isPaperOut()          ? "PO  "  : "po  ";
                buf += ((ParallelPort)port).isPrinterBusy()       ? "PB  "  : "pb  ";
                buf += ((ParallelPort)port).isPrinterError()      ? "PE  "  : "pe  ";
                buf += ((ParallelPort)port).isPrinterTimedOut()   ? "TO  "  : "to  ";
            }
		
            catch( Exception e )
            {
                return new StatBlock( false, e.toString(), true  );
            }
            return new StatBlock( true, buf );
        }
    }
	
    // NOTIFY
    class notifyCmd extends Command
    {
        /**
         * Per-handler flag; since cmdList is an instance field, each ippt_2 has one notifyCmd,
         * which registers its listener successfully at most once.
         */
        private  boolean listenerEnabled = false;

        public StatBlock execute( String[] args, CommPort port )
        {
            // Registration happens on the first notify call whatever its arguments, so even notify
            // with no arguments leaves the listener in place; if registration throws, the flag
            // stays false and the next call retries.
            if( ! listenerEnabled )
            {
                try
                {
                    ((ParallelPort)port).addEventListener( ippt_2.this );

                }
                catch( Exception e )
                {
                    return new StatBlock( false, e.toString(), true  );
                }
                listenerEnabled = true;
            }

            if( args.length < 1 )
            {
                return new StatBlock( false, "[ missing argument ]" );
            }

            // none and all switch buffer-empty and error notification together and need no second
            // argument.
            if( args[0].equals( "none" ) )
            {
                try
                {
                    ((ParallelPort)port).notifyOnBuffer( false );
                    ((ParallelPort)port).notifyOnError( false );
                }
                catch( Exception e )
                {
                    return new StatBlock( false, e.toString(), true  );
                }
                return new StatBlock( true, "Event notification disabled" );
            }
		
            if( args[0].equals( "all" ) )
            {
                try
                {
                    ((ParallelPort)port).notifyOnBuffer( true );
                    ((ParallelPort)port).notifyOnError( true );

                }
                catch( Exception e )
                {
                    return new StatBlock( false, e.toString(), true  );
                }
                return new StatBlock( true, "Will notify of all events" );
            }

            if( args.length < 2 )
            {
                return new StatBlock( false, "[ missing argument ]" );
            }

            boolean flag;
            String mode = "";
		
            // on or off is validated before the target, so notify xx on passes this check and then
            // fails as bad argument at the end.
            if( args[1].equals( "on" ) )
            {
                flag = true;
                mode = "Will";
            }
            else if( args[1].equals( "off" ) )
            {
                flag = false;
                mode = "Won't";
            }
            else
            {
                return new StatBlock( false, "[ bad argument ]" );
            }
		
            // be controls buffer-empty events and pe controls error events; for example notify be
            // on calls notifyOnBuffer(true) and replies Will notify on buffer empty.
            if( args[0].equals( "be" ) )
            {
                try
                {
                    ((ParallelPort)port).notifyOnBuffer( flag );
                }
                catch( Exception e )
                {
                    return new StatBlock( false, e.toString(), true  );
                }
                return new StatBlock( true, mode + " notify on buffer empty" );
            }

            if( args[0].equals( "pe" ) )
            {
                try
                {
                    ((ParallelPort)port).notifyOnError( flag );
                }
                catch( Exception e )
                {
                    return new StatBlock( false, e.toString(), true  );
                }
                return new StatBlock( true, mode + " notify on port error" );
            }
		
            return new StatBlock( false, "[ bad argument ]" );
        }
    }

    // NOTIFICATION EVENT HANDLER
	
    public void parallelEvent( ParallelPortEvent ev )
    {
        // Receives events enabled through the notify command; error and buffer-empty events get a
        // label, and any other type prints with a blank label.
        String type = "";

        switch( ev.getEventType() )
        {
        case ParallelPortEvent.PAR_EV_ERROR:
            type = "Port Error";
            break;
			
        case ParallelPortEvent.PAR_EV_BUFFER:
            type = "Buffer Empty";
            break;
        }
		
        o("\u001b[1m\u001b[7mEVENT\u001b[m\u001b[1m " + type + "");
    }

    // HELP

    static void displayHelp()
    {
        // Prints the command summary; the keyboard loop calls it for h, H and ?.
        o("");
        o(" -------------------------------------------------------");

        o("  write <n> [ -nl ]       - write n bytes to port (newlines optional)");
        o("");
        o("  mode [ ANY| ECP | EPP | NYBBLE | PS2 | SPP ] - get/set mode");
        o("  buf [<n>]               - set/get output buffer size");
        o("");
        o("  state                   - display port state");
	o("  to                      - get timeout state");
        o("  po                      - get paper out state");
        o("  pb                      - get printer busy state");
        o("  pe                      - get printer error state");
        o("  sel                     - get selected state");
	o("  ");
	o("  ff                      - send form feed (paper eject)");
	o("  ");
	o("  notify none             - disable all notifications");
	o("  notify all              - enable all notifications");
        o("  notify be < on | off >  - notify on buffer empty");
        o("  notify pe < on | off >  - notify on printer error");


        o(" -------------------------------------------------------");
        o("");
    }

    // STRING FORMATTING
	
    static String chop( String s, int maxSize )
    {
        // Returns s unchanged for a negative limit, an empty string or one already within the
        // limit; otherwise it truncates, so chop of abcdef with 3 gives abc.
        if( maxSize < 0 ) return s;
        if( s.length() <= 0 ) return s;
        if( s.length() <= maxSize ) return s;
        return s.substring( 0, maxSize );
    }
	
    static String padLeft( String s, int minSize )
    {
        // Prepends spaces cut from a blank literal by substring(1, padSize), which yields padSize
        // - 1 spaces; a string already at least minSize long comes back unchanged.
        int padSize = minSize - s.length();
        if( padSize <= 0 ) return s;
        return "                                                                            ".substring(1,padSize) + s;
    }

    static String padRight( String s, int minSize )

    {
        int padSize = minSize - s.length();
        if( padSize <= 0 ) return s;

        // Appends padSize - 1 spaces the same way: a 10-character message padded to 35 gets 24
        // spaces and ends up 34 characters wide.
        return s + "                                                                            ".substring(1,padSize);

    }
}
