/*
 * Runs an interactive test console for one or two serial ports opened through javax.comm. The main
 * thread reads keyboard lines and routes each one to port A or port B, or to the default port, by
 * appending it to that port's command queue. Each port object is a thread that takes commands from
 * its queue in order, finds them by name in a dispatch table, runs the matching Command subclass
 * against the port and prints the returned status. The same object also receives the port's
 * events, and in auto read mode it reads and hexdumps incoming data under the same lock the
 * command thread uses. Cancellation is a volatile flag set from the keyboard thread and consumed
 * by the next read, write or send.
 */
package ispt;

import java.io.BufferedReader;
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
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import ippt.Command;
import ippt.StatBlock;

/**
 * Each instance owns exactly one opened port, one command queue and one thread, and is registered
 * as that port's event listener, so command handling and event handling share the instance fields
 * below.
 */
public class ispt_2 extends Thread implements SerialPortEventListener {

  /**
   * Names of the opened devices; hexdump and serialEvent compare the port's name against these to
   * label output as A or B.
   */
  private static String portA    = "";
  private static String portB    = "";

  /**
   * twoPortMode is set only when a B port is opened and gates every 'b' command; autoReadMode is
   * shared by both ports, toggled by the keyboard thread and read inside serialEvent.
   */
  private static boolean twoPortMode  = false;
  private static boolean autoReadMode = false;

  /**
   * ANSI SGR sequences for terminal highlighting; both OFF strings are the same reset sequence, so
   * turning off one attribute also ends the other.
   */
  private static final String BOLD_ON     = "\033[1m"  ;
  private static final String BOLD_OFF    = "\033[m"   ;

  private static final String REVERSE_ON  = "\033[7m"  ;
  private static final String REVERSE_OFF = "\033[m"   ;

  /**
   * The per-port stream fields are reassigned by dumpCmd, sendxonCmd and sendxoffCmd; readCmd,
   * writeCmd and sendCmd use locals of the same name instead.
   */
  private SerialPort  port;
  private InputStream  in;
  private OutputStream out;

  private String  threadName;
  /**
   * Filled by queueCmd on the keyboard thread and drained from index 0 by getNextCmd on this
   * port's thread, so commands run in the order typed.
   */
  private Vector  cmdQueue     = new Vector();

  /**
   * Cleared by each read and set by the first DATA_AVAILABLE event after it, so outside auto read
   * mode the "Data available" message prints once per read rather than once per event.
   */
  private boolean da_flagged;

  /**
   * volatile because the keyboard thread sets it through cancel() while the command thread polls
   * it; it stays set until a read, write or send consumes it, even if other commands run first.
   */
  private volatile boolean ioCancelled  = false;

  /**
   * buffer is replaced by every read and is the data dump shows; nBytesRead is the count from the
   * last read and dump's default size.
   */
  private byte[]        buffer   = null;
  private int      nBytesRead    = 0;

  /**
   * Starts as lower-case "a" but setDefaultPort stores upper case, which is why callers compare it
   * case-insensitively.
   */
  private static String defaultPort = "a";

  /**
   * Lookup is by exact match on the lower-cased first word of a queued line; every name here is
   * distinct, so at most one entry runs per command.
   */
  private CmdDispatch[] cmdList = {
    new CmdDispatch("read"    , new readCmd())    , new CmdDispatch("write"   , new writeCmd())   ,
    new CmdDispatch("rts"     , new rtsCmd())     , new CmdDispatch("cts"     , new ctsCmd())     ,
    new CmdDispatch("dtr"     , new dtrCmd())     , new CmdDispatch("dsr"     , new dsrCmd())     ,
    new CmdDispatch("cd"      , new cdCmd())      , new CmdDispatch("pins"    , new pinsCmd())    ,
    new CmdDispatch("avail"   , new availCmd())   , new CmdDispatch("timeout" , new timoutCmd())  ,
    new CmdDispatch("thresh"  , new threshCmd())  , new CmdDispatch("baud"    , new baudCmd())    ,
    new CmdDispatch("break"   , new breakCmd())   , new CmdDispatch("frame"   , new frameCmd())   ,
    new CmdDispatch("parity"  , new parityCmd())  , new CmdDispatch("flow"    , new flowCmd())    ,
    new CmdDispatch("ibuf"    , new ibufsizeCmd()), new CmdDispatch("obuf"    , new obufsizeCmd()),
    new CmdDispatch("stopbits", new stopbitsCmd()), new CmdDispatch("notify"  , new notifyCmd())  ,
    new CmdDispatch("xon"     , new sendxonCmd()) , new CmdDispatch("xoff"    , new sendxoffCmd()),
    new CmdDispatch("dump"    , new dumpCmd())    , new CmdDispatch("send"    , new sendCmd())    ,
    new CmdDispatch("ri"      , new riCmd())
  };

  //==========================================================================================


  public static void o(String x) { System.out.println(x); }


  //--------------------
  // S T A T I C   M A I N
  //--------------------

  public static void usage() {
    // Exits with status 1 after printing, so every caller of usage() ends the program.
    o("\nUsage:  java ispt -l | portA device [portB device]\n");
    System.exit(1);
  }


  /**
   * Chooses port A and optional port B from the arguments or from an interactive menu, starts one
   * thread per port, then loops forever reading keyboard lines and dispatching them.
   */
  public static void main(String[] args) {

    Enumeration ports = null;
    BufferedReader kbdIn = new BufferedReader(new InputStreamReader(System.in));

    if ( args.length > 0 ) {

      if (
            args[0].startsWith("?")       || args[0].startsWith("-?")    ||
            args[0].toLowerCase().equals("help")    || args[0].toLowerCase().equals("-help")
         ) { usage(); }

      // Three or more arguments are rejected; with one or two arguments that are not "-l", they
      // are taken later as the device names for A and B.
      if      ( args.length > 2   ) usage();
      else if ( args[0].equals("-l") ) {
        o("\nListing all known serial ports ");
        // On failure to enumerate, the process exits before ports is used, so the loops below
        // never see a null enumeration.
        try { ports = CommPortIdentifier.getPortIdentifiers(); }
        catch (Exception e) {
          System.err.println("Error trying to get port list");
          System.err.println("\"" + e.getMessage() + "\"");
          e.printStackTrace();
          System.exit(-1);
        }
        o("");
        while ( ports.hasMoreElements() ) {
          CommPortIdentifier portID = (CommPortIdentifier)ports.nextElement();
          // Only serial ports are listed; parallel and other port types from the same enumeration
          // are skipped.
          if ( portID.getPortType() == CommPortIdentifier.PORT_SERIAL )
            o("  " + portID.getName());
        }
        o("");
        System.exit(1);
      }

    } else {

      //--------------------------------------------------------------------------
      // No arguments?  Let user choose from a list of available serial devices ...
      //--------------------------------------------------------------------------

      int portNumber = 0;
      // Menu numbers start at 1 and match positions in portList plus one, so choice n maps to
      // portList.elementAt(n - 1).
      Vector portList = new Vector();
      o("\nListing all known serial ports ");
      try { ports = CommPortIdentifier.getPortIdentifiers(); }
        catch (Exception e) {
          System.err.println("Error trying to get port list");
          System.err.println("\"" + e.getMessage() + "\"");
          e.printStackTrace();
          System.exit(-1);
        }
      o("");
      while ( ports.hasMoreElements() ) {
        CommPortIdentifier portID = (CommPortIdentifier)ports.nextElement();
        if ( portID.getPortType() == CommPortIdentifier.PORT_SERIAL ) {
          portNumber++;
          portList.add(portID);
          o("  " + portNumber + ". " + portID.getName());
        }
      }

      //--------------------------------
      // We now know how many port there are, and they are in portList ...

      boolean stillSelectingPorts = true;
      int arga = 0;
      int argb = 0;
      String userInput = "";
      // Repeats until the input yields an in-range A choice and, if given, a different in-range B
      // choice.
      while ( stillSelectingPorts ) {

        stillSelectingPorts = false;
        System.out.print("\nEnter port selection or RETURN to exit (<A>[,<B>]): ");
        try { userInput = kbdIn.readLine().trim(); }
        catch (Exception e) { o("Error reading input from keyboard"); }
        // An empty line, or one of only spaces, exits with status -1.
        if ( userInput.length() == 0 ) { o("Exiting...\n"); System.exit(-1); }

        // Compress spaces ...
        StringTokenizer st = new StringTokenizer(userInput);
        // Removing whitespace lets "1 , 2" parse like "1,2"; a comma splitter that skips empty
        // tokens then yields at most two numbers, and any third is ignored.
        String s = ""; while ( st.hasMoreTokens() ) s += st.nextToken();
        st = new StringTokenizer(s, ",");

        // arga and argb start at 0 each pass, so input with no numbers leaves both 0 and the
        // equality test below forces a retry.
        if ( st.hasMoreElements() ) { try {
          arga = Integer.parseInt(st.nextToken());
          if (  arga < 1 || arga > portNumber ) stillSelectingPorts = true;
        } catch (NumberFormatException e) { stillSelectingPorts = true; }
        }
        if ( st.hasMoreElements() ) { try {
          argb = Integer.parseInt(st.nextToken());
          if (  argb < 1 || argb > portNumber ) stillSelectingPorts = true;
        } catch (NumberFormatException e) { stillSelectingPorts = true; }
        }
        // Picking the same port twice, e.g. "2,2", is refused; a single choice such as "3" passes
        // because argb stays 0.
        if ( arga == argb ) stillSelectingPorts = true;
        if ( stillSelectingPorts ) { o("Value out of range.  Try again"); argb = arga = 0; }
      }

      // The loop only ends with arga in range, so portA is always set here, and with a single
      // choice portB stays empty.
      if ( arga > 0 ) portA = ((CommPortIdentifier)portList.elementAt(arga - 1)).getName();
      if ( argb > 0 ) portB = ((CommPortIdentifier)portList.elementAt(argb - 1)).getName();
    }

    String kbdCmd  = new String();
    String portCmd = new String();

    o("");
    o("[Interactive Port Test for javax.comm]");

    ispt_2 a = null;
    ispt_2 b = null;

    // In the menu branch portA is already set, so the empty args array is never indexed.
    if ( portA.length() == 0 ) portA = args[0];

    o("\nA: " + portA);
    a = new ispt_2("A", portA); a.start();

    // B exists either from a second command-line argument or from a second menu choice.
    if ( args.length > 1 || portB.length() > 0 ) {

      twoPortMode = true;
      if ( portB.length() == 0 ) portB = args[1];
      o("B: " + portB + "\n");
      b = new ispt_2("B", portB); b.start();
    }

    o("\nEnter commands ( 'h' or '?' for help ): \n");

    // Auto read mode starts enabled, so incoming data is read and dumped without any typed
    // command.
    autoReadMode = true;
    o(BOLD_ON + "Auto Read Mode Enabled\n" + BOLD_OFF);

    while ( true ) {

      System.out.print("");
      try {
        // The end of keyboard input quits like 'q'.
        kbdCmd = kbdIn.readLine();
        kbdCmd = ( kbdCmd == null ) ? "q" : kbdCmd.trim();
      } catch ( IOException e ) { o(">>>"); continue; }

      // For "a read 10", c1 is 'a', c2 is ' ' and portCmd is "read 10"; substring(2) drops the
      // port letter and the space after it.
      char c1 =  kbdCmd.length() > 0        ? kbdCmd.charAt(0)       : 0;
      char c2 = (kbdCmd.length() > 1)       ? kbdCmd.charAt(1)       : 0;
      portCmd = (kbdCmd.length() > 1) ? kbdCmd.substring(2).trim() : "";
      // A command that merely starts with a/b (other than 'auto') goes to the default port
      if ( (c1 == 'a' || c1 == 'A' || c1 == 'b' || c1 == 'B') &&
           (c2 != ' ' && c2 != 0  ) && ! kbdCmd.toLowerCase().equals("auto") ) c1 = '*';
      // Only a/A, b/B, h/H/?, e/E/q/Q and '/' are handled here; any other first character falls
      // through to the default-port queueing below.
      switch (c1) {

        case   'h':  // help
        case   'H':
        case   '?':
                displayHelp();
                continue;  // while loop

        case   'e':  // exit
        case   'E':
        // Any line whose first character is e, E, q or Q ends the program, whatever follows it.
        case   'q':
        case   'Q': o("exiting..."); System.exit(-1);
                    break;

        case   'a':  // port A specifier
        // A lone "a" changes the default port, "a /" cancels port A's next I/O, "auto" toggles
        // auto read mode, and anything else after "a " is queued to A.
        case   'A':  if ( kbdCmd.length() == 1 ) { setDefaultPort('a'); continue; }
                     if ( portCmd.startsWith("/") ) { a.cancel(); continue; }
                     if ( kbdCmd.toLowerCase().equals("auto") ) {
                       if ( autoReadMode ) {
                         autoReadMode = false;
                         o(BOLD_ON + "Auto Read Mode Disabled" + BOLD_OFF );
                       } else {
                         autoReadMode = true;
                         o(BOLD_ON + "Auto Read Mode Enabled" + BOLD_OFF );
                       }
                       continue;
                     }
                     // Only the text after "a " is queued, so port A's thread sees "read 10"
                     // rather than "a read 10".
                     a.queueCmd(portCmd);
                     continue;  // while loop


        case   'b':  // port B specifier
        // Checked first, so in single-port mode b is never dereferenced and the default port can
        // never become B.
        case   'B':  if ( ! twoPortMode  ) {
                       o("?Command not valid for single-port mode");
                       continue;
                     }
                     if ( kbdCmd.length() == 1 ) { setDefaultPort('b'); continue; }
                     if ( portCmd.startsWith("/")      ) { b.cancel(); continue; }
                     b.queueCmd(portCmd);
                     continue;  // while loop


        case   '/':  // cancel current operation
                     // A lone "/" cancels on whichever port is the default; the lower-case
                     // comparison accepts both the initial "a" and the "A" stored by
                     // setDefaultPort.
                     if ( defaultPort.toLowerCase().equals("a") ) a.cancel();
                     else if ( defaultPort.toLowerCase().equals("b") ) b.cancel();
                     continue;  // while loop

      }

      // Anything else is queued to the default port
      if ( kbdCmd.length() > 0 ) {
        // The whole line is queued, including its first word, which run() uses as the command
        // name.
        if      ( defaultPort.toUpperCase().equals("A") ) a.queueCmd(kbdCmd);
        else if ( defaultPort.toUpperCase().equals("B") ) b.queueCmd(kbdCmd);
        else    o("???");
      }
    }

  }   // End of 'Main'

  //----------------------------

  private void setNotification(boolean state) {

    // Enables or disables all ten event types together; any failure ends the process.
    try {
      port.notifyOnDataAvailable(state);
      port.notifyOnFramingError(state);
      port.notifyOnCarrierDetect(state);
      port.notifyOnBreakInterrupt(state);
      port.notifyOnParityError(state);
      port.notifyOnRingIndicator(state);
      port.notifyOnOutputEmpty(state);
      port.notifyOnOverrunError(state);
      port.notifyOnCTS(state);
      port.notifyOnDSR(state);
    } catch ( Exception e ) {
      o("Error setting notification for port" + e.toString());
      System.exit(-1);
    }

  }
  /**
   * Sets the flag only, so the operation affected is the next read, write or send on this port, or
   * one already polling the flag; the escape codes move the cursor up a line and right five
   * columns before printing.
   */
  private void cancel() {
    o("\033[A\033[5C" + BOLD_ON + "(Next I/O on Port " + threadName + " will be cancelled)" + BOLD_OFF);
    ioCancelled = true;
  }

  /**
   * Stores the letter in upper case; the keyboard loop accepts either case when comparing.
   */
  public static void setDefaultPort(char p) {
    defaultPort = String.valueOf(p).toUpperCase();
    o(BOLD_ON + "[ Default port now: " + defaultPort + " ]\n" + BOLD_OFF);
  }

  /**
   * Opens the named port, waiting up to 6000 ms if another owner holds it, registers this object
   * as its event listener and enables every notification; any failure ends the process, so a
   * constructed object always holds an open port.
   */
  ispt_2(String threadName, String portName) {

    this.threadName = threadName;

    try {
      CommPortIdentifier cpid = CommPortIdentifier.getPortIdentifier(portName);
      // The owner name passed to open includes the device name, so two instances open under
      // distinct names.
      port = (SerialPort) cpid.open("ispt " + portName, 6000);
    } catch ( Exception e ) {
        System.err.println("Error opening \"" + portName + "\"\n" + e.toString());
        System.exit(-1);
    }
    try {
      port.addEventListener(this);
    } catch ( Exception e ) {
        o("Unable to set listener on port" + e.toString());
        System.exit(-1);
    }
    setNotification(true);

  } // end of ispt_2 constructor

  public static String highlow(boolean f) { return f ? "high" : "low"; }

  /**
   * Blocks by polling every 500 ms until the queue is non-empty, then removes and returns the
   * oldest entry; interrupts are ignored.
   */
  public String getNextCmd() {
    while ( true ) {
      if ( cmdQueue.size() > 0 ) {
        Object o = cmdQueue.elementAt(0); cmdQueue.removeElementAt(0);
        return (String)o;
      } else try { Thread.sleep(500); } catch (InterruptedException e) {} // idle
    }
  }
  /**
   * Called from the keyboard thread; the command runs later on this port's thread, in arrival
   * order.
   */
  public void queueCmd(String cmdName) { cmdQueue.addElement(cmdName); }

  /**
   * Forever takes the next queued line, splits it on whitespace, uses the lower-cased first word
   * as the command name and the rest as arguments, runs the matching Command under this object's
   * lock and prints a one-line status.
   */
  public void run() {

    String cmdName = null;

    while ( true ) {

      String queuedCmd = getNextCmd();

      StringTokenizer st = new StringTokenizer(queuedCmd);
      int argcnt = 0;
      // Sized before the command name is taken, so it holds every argument token.
      String[] tmp = new String[st.countTokens()];

      // A line of only whitespace has no tokens and is reported as unrecognized.
      if ( st.hasMoreTokens() ) { cmdName = st.nextToken().toLowerCase(); }
      else {
        o("?Unrecognized command (type 'h' or '?' for help)\n");
        continue;
      }

      // The notice is printed when the read is picked up from the queue, before it runs, since a
      // read can block until data arrives.
      if ( cmdName.toLowerCase().equals("read") ) {
        System.out.print("\033[A\033[8C" + BOLD_ON + "< Queing to [" + threadName + "] >" + BOLD_OFF + "\n\r");
      }

      while ( st.hasMoreTokens() ) {
        tmp[argcnt++] = st.nextToken();
      }

      // Copy into an array of the actual argument count ...
      String[] args = new String[argcnt];
      // For "write 10 c" tmp has three slots but holds two arguments, so args becomes {"10", "c"};
      // argument case is kept, only the name is lower-cased.
      for ( int j = 0; j < args.length; j++ ) args[j] = tmp[j];
      StatBlock sb;

      // Search the 'cmdList' dispatch table for the command ...

      boolean cmdExecuted = false;

      // The loop has no break; that is harmless only because every name in cmdList is distinct.
      for ( int i = 0; i < cmdList.length; i++ ) {
        if ( cmdList[i].isRecognized(cmdName) ) {
          cmdExecuted = true;
          // The lock is the same one serialEvent takes for auto read, so an auto read and dump
          // never interleave with a queued command on the same port.
          synchronized ( this ) { sb = cmdList[i].execute(args, port); }
          // Status message and quoted command are padded into columns, then OK or FAIL is
          // appended; a failure that asks for a flush gets a separate multi-line report.
          if ( sb.getStatus() ) {
            o(BOLD_ON + "[" + threadName + "]  " + padRight(sb.getMsg(), 35) +
              padRight(" \"" + queuedCmd + "\"", 30) + "OK" + BOLD_OFF);

          } else if ( ! sb.flushQueue() ) {
            o(BOLD_ON + "[" + threadName + "]  " + padRight(sb.getMsg(), 35) +
              padRight(" \"" + queuedCmd + "\"", 30) + "FAIL" + BOLD_OFF);
          } else {
            o(BOLD_ON + "\n[" + threadName + "]  " + padRight(sb.getMsg(), 35) +
              "\n     Command:  \"" + queuedCmd + "\"  Status:  FAIL  <flushing command input queue>\n" + BOLD_OFF);
          }
          // When the command's status asks for it, all commands still waiting for this port are
          // discarded.
          if ( sb.flushQueue() ) cmdQueue.removeAllElements();
        }
      }
      if ( ! cmdExecuted ) o("?Unrecognized command (type 'h' or '?' for help)\n");
    }

  } // End of 'run()'

  //===============================================================================

  class CmdDispatch {

    /**
     * Binds a command word to the Command object that carries it out; execute hands the parsed
     * arguments and this port to that object.
     */
    String cmdName;
    Command  cmdClass;

    CmdDispatch(String cmdName, Command  cmdClass) {
      this.cmdName  = cmdName;
      this.cmdClass = cmdClass;
    }

    /**
     * Case-sensitive, so it relies on run() having lower-cased the name.
     */
    boolean isRecognized(String s) { return s.equals(cmdName); }
    StatBlock execute(String[] command, SerialPort port) { return cmdClass.execute(command, port); }
  }

  /**
   * Prints size bytes of buf as rows of 16: a hex offset, sixteen two-digit hex values with an
   * extra space after each group of eight, then the printable characters in reverse video.
   */
  void hexdump(SerialPort port, byte[] buf, int size) {

    int i, j, k, bufoffset = 0;

    // Any port whose name differs from portA is labelled B.
    String portCode = ( port.getName().equals(portA) ) ? "A" : "B";

    System.out.print("\n" + BOLD_ON + "[" + portCode + "]  " + REVERSE_ON + "EVENT" + REVERSE_OFF + BOLD_ON +
                     " Received " + size + " bytes:\n" + BOLD_OFF);

    int extraLoop = 0;
    // A final partial row gets its own line, e.g. size 20 gives 20/16 + 1 = 2 rows.
    if ( size%16 != 0 ) extraLoop = 1;

    for ( i = 0; i < size/16 + extraLoop; i++ ) {

      String b;
      String addr = Integer.toHexString(bufoffset);
      // Offsets are left-padded to four hex digits; from 0x10000 on they print at their natural
      // length.
      switch ( addr.length() ) {
        case  0: addr = "0000" + addr; break;
        case  1: addr =  "000" + addr; break;
        case  2: addr =   "00" + addr; break;
        case  3: addr =    "0" + addr; break;
      }
      System.out.print(addr + ": ");
      for ( j = 0; j < 16; j++ ) {
        b = "";
        // Slots past the data show "--"; in the last row of a 20-byte dump, j from 4 to 15
        // satisfies j >= 20 - 16.
        if ( j >= (size - (16 * i)) ) b = "--";
        else                    b =  Integer.toHexString(buf[j + bufoffset]);
        if ( b.length() < 2 ) b = "0"  + b;
        // A negative byte sign-extends, e.g. (byte)0x80 becomes "ffffff80", and the last two
        // characters "80" are kept.
        if ( b.length() > 2 ) b = b.substring(6);
        System.out.print(b + " ");
        if ( ( (j+1)%8) == 0 ) System.out.print(" ");
      }
      for ( k=0; k < 16; k++) {
        if ( k >= (size - (16 * i)) ) { System.out.print(' ');}
        else {
          char c = (char)buf[k+bufoffset];
          int n = buf[k+bufoffset];
          // Bytes below 32 show as '.', which includes every negative byte because byte is signed;
          // values 32 to 127 print as their character.
          if (n < 32 || n > 127) c = '.';
          System.out.print(REVERSE_ON +  c + REVERSE_OFF);
        }
      }
      o("");
      bufoffset += 16;
    }
    o("");
  }

  class dumpCmd extends Command {


    int dumpSize = 0;
    /**
     * Shows the bytes stored by the last read: by default nBytesRead of them, or the count given,
     * never more than the buffer holds.
     */
    public StatBlock execute(String[] args, CommPort port) {

      try { in = ((SerialPort)port).getInputStream(); }
      catch (IOException e) {return new StatBlock(false, e.toString(), true);}

      // Before any read has run, buffer is null and there is nothing to dump.
      if ( buffer == null )  return(new StatBlock(false, "Input buffer empty", true) );
      // Defaults to the byte count of the last read, and shows no more than buffer holds.
      try { dumpSize = Math.min(( args.length > 0 ) ? Integer.parseInt(args[0]) : nBytesRead, buffer.length); }
      catch (NumberFormatException e) {return new StatBlock(false, e.toString(), true); }

      // Test pattern for the hexdump function (unused) ..
      byte[] test = new byte[256];
      for ( int zz = 0; zz<256; zz++ ) test[zz] = (byte)zz;
      // After a 4096-byte read that received 10 bytes, "dump" shows 10 bytes and "dump 5000" shows
      // 4096.
      hexdump((SerialPort)port, buffer, dumpSize);
      return( new StatBlock(true, "") );

    }  // end of dumpCmd
  }

  class readCmd extends Command {

    /**
     * Allocates a new buffer, then polls every 30 ms until data is available or the cancel flag is
     * set; a single read then fills as much of the buffer as the stream returns.
     */
    public StatBlock execute(String[] args, CommPort port) {

      int nBytesToRead = 0;
      int n = 0;
      InputStream in = null;

      // Clearing the flag lets the next DATA_AVAILABLE event print its message again when auto
      // read mode is off.
      da_flagged     = false;


      // All we do here is get the user's desired read size, instantiate a byte[] of the desired
      // size, and use it as an argument to 'read', and return.
      // In auto read mode we are also called whenever there's available data on the port.

      if ( args.length > 0 && ! args[0].equals("") ) {
        try { nBytesToRead = Integer.parseInt(args[0]); }
        catch (NumberFormatException e) {return new StatBlock(false, e.toString(), true); }
      }
      // The size is the count given if positive, else the receive threshold if one is set, else
      // 4096; "read" with a threshold of 8 allocates 8 bytes, and "read -5" falls through to the
      // later cases.
      if ( nBytesToRead > 0 ) buffer = new byte[nBytesToRead];
      else if ( (n = ((SerialPort)port).getReceiveThreshold()) > 0 ) buffer = new byte[n];
      else buffer = new byte[4096];

      try { in = ((SerialPort)port).getInputStream(); }
      catch (IOException e) {return new StatBlock(false, e.toString(), true);}

      try {
        while ( true ) {
          // The flag is checked on every pass, so a cancel typed while waiting stops the read
          // within about 30 ms and resets the flag.
          if ( ioCancelled ) {
            ioCancelled = false;
            return new StatBlock(true, "Read operation cancelled by user");
          }
          if ( in.available() > 0 ) {
            // Only reached once available() is positive; the count returned can be less than the
            // buffer size and is what dump shows by default.
            nBytesRead = in.read(buffer);
            return(new StatBlock(true, "Received " + nBytesRead + " bytes "));
          } else try {Thread.sleep(30);} catch (Exception e) {} // idle
        }
      } catch (IOException e) {return new StatBlock(false, e.toString(), true);}
    }
  }

  class writeCmd extends Command {

    /**
     * Writes n generated bytes, either one write call per byte with a cancel check between bytes,
     * or one write of the whole array when the second argument starts with 'c'.
     */
    public StatBlock execute(String[] args, CommPort port) {

      int nBytesToWrite = 0;
      OutputStream out = null;
      boolean contiguous = false;

      // A cancel issued before this write consumes the flag here and nothing is sent.
      if ( ioCancelled ) {
        ioCancelled = false;
        return new StatBlock(true, "Write operation cancelled by user");
      }
      if ( args.length > 0 && ! args[0].equals("") ) {
        try { nBytesToWrite = Integer.parseInt(args[0]); }
        catch (NumberFormatException e) {return new StatBlock(false, e.toString(), true); }
      }
      // Any word beginning with 'c' or 'C', such as "c" or "contig", selects the single bulk
      // write.
      if ( args.length > 1 && args[1].toLowerCase().startsWith("c") ) contiguous = true;
      try {
        out = ((SerialPort)port).getOutputStream();
      } catch (IOException e) {return new StatBlock(false, e.toString(), true);}

      if ( nBytesToWrite > 0 ) {
        if ( ! contiguous ) {
          try {
            for ( int i = 0; i < nBytesToWrite; i++ ) {
              // Upper-case letters repeat through the alphabet; 28 bytes send A to Z, then A and
              // B.
              out.write((byte)('A' + i%26));
              if ( ioCancelled ) {
                ioCancelled = false;
                return new StatBlock(true, "Write operation cancelled by user");
              }
            }
          } catch (IOException e) {return new StatBlock(false, e.toString(), true);}
          return new StatBlock(true, "Wrote " + nBytesToWrite + " bytes [one at a time]");
        } else {
          // The bulk form uses lower-case letters, so the two modes can be told apart at the
          // receiver.
          byte[] ba = new byte[nBytesToWrite];
          for ( int i = 0; i < nBytesToWrite; i++ ) ba[i] = (byte)('a' + i%26);
          try { out.write(ba); } catch (IOException e) {return new StatBlock(false, e.toString(), true);}
          return new StatBlock(true, "Wrote " + nBytesToWrite + " bytes [at once]");
        }
      }
      // A missing, zero or negative count ends here as a failure without a queue flush, unlike the
      // exception paths.
      return new StatBlock(false, "[ No data to write ]");
    } // end of writeCmd
  }

  class sendCmd extends Command {

    /**
     * Joins the argument words back into one string, drops every double quote, appends a newline
     * and sends it in one write.
     */
    public StatBlock execute(String[] args, CommPort port) {

      OutputStream out = null;

      if ( ioCancelled ) {
        ioCancelled = false;
        return new StatBlock(true, "Send operation cancelled by user");
      }

      // Put all args back together, eliminating double quotes ...
      String allArgs = "";
      // Tokenizing in run() already collapsed runs of whitespace, so `send "a   b"` is sent as "a
      // b".
      for ( int j = 0; j < args.length; j++ ) {
        allArgs += args[j];
        if ( j < (args.length - 1) ) allArgs += " ";
      }

      String s = "";
      if ( allArgs.length() > 0 ) {
        // Splitting on the quote character drops it; for `send "hi there"` the result is "hi
        // there", and the newline makes 9 characters.
        StringTokenizer st = new StringTokenizer(allArgs, "\"");
        while ( st.hasMoreTokens() ) s += st.nextToken();
      }

      try {
        out = ((SerialPort)port).getOutputStream();
      } catch (IOException e) {return new StatBlock(false, e.toString(), true);}

      try {
        // The newline is appended even when there are no arguments, so a bare "send" writes one
        // byte.
        s += '\n';
        out.write(s.getBytes());
      } catch (IOException e) {return new StatBlock(false, e.toString(), true);}

      // The count reported is the string's character count, newline included.
      return new StatBlock(true, "Sent " + s.length() + " bytes [at once]");

    } // end of sendCmd
  }

  class availCmd extends Command {
    /**
     * Reports how many bytes the input stream can return without blocking; nothing is read.
     */
    public StatBlock execute(String[] args, CommPort port) {
    InputStream in = null;
    int nBytesAvailable = 0;
      try { in = ((SerialPort)port).getInputStream(); }
      catch (IOException e) {return new StatBlock(false, e.toString(), true);}

      try { nBytesAvailable = in.available(); }
      catch (Exception e) {return new StatBlock(false, e.toString(), true); }

      return new StatBlock(true, nBytesAvailable + " bytes available");
    } // end of availCmd
  }

  class rtsCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      // Optional argument sets the line: "1", "true", "on" or "high" assert it and "0", "false",
      // "off" or "low" drop it, case-insensitively; the current RTS state is reported either way.
      if ( args.length > 0 ) {
        try {
             if ( args[0].equals("1") || args[0].toLowerCase().equals("true") ||
                  args[0].toLowerCase().equals("on")  || args[0].toLowerCase().equals("high") )
              ((SerialPort)port).setRTS(true);
          else if ( args[0].equals("0") || args[0].toLowerCase().equals("false") ||
                  args[0].toLowerCase().equals("off") || args[0].toLowerCase().equals("low") )
              ((SerialPort)port).setRTS(false);
          else return new StatBlock(false, "[ Illegal argument '" + args[0] + "' ]");

        } catch (Exception e) {return new StatBlock(false, e.toString(), true);}
      }
      // The reported state is read back from the port after any change, not echoed from the
      // argument.
      String pin = "";
      try {pin = highlow(((SerialPort)port).isRTS());}
      catch (Exception e) {return new StatBlock(false, e.toString(), true);}
      return new StatBlock(true, "RTS <" + pin + ">");
    } // end of rtsCmd
  }

  class ctsCmd extends Command {
    /**
     * CTS is an input line, so this only reports it and ignores any arguments.
     */
    public StatBlock execute(String[] args, CommPort port) {
      String pin;
      try {pin = highlow(((SerialPort)port).isCTS());}
      catch (Exception e) {return new StatBlock(false, e.toString(), true);}
      return new StatBlock(true, "CTS <" + pin + ">");
    } // end of ctsCmd
  }

  class dtrCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      // Same argument words and read-back as rtsCmd, applied to DTR.
      if ( args.length > 0 ) {
        try {
             if ( args[0].equals("1") || args[0].toLowerCase().equals("true") ||
                  args[0].toLowerCase().equals("on")  || args[0].toLowerCase().equals("high") )
              ((SerialPort)port).setDTR(true);
          else if ( args[0].equals("0") || args[0].toLowerCase().equals("false") ||
                  args[0].toLowerCase().equals("off") || args[0].toLowerCase().equals("low") )
              ((SerialPort)port).setDTR(false);
          else return new StatBlock(false, "[ Illegal argument '" + args[0] + "' ]");

        } catch (Exception e) {return new StatBlock(false, e.toString(), true);}
      }
      String pin = "";
      try {pin = highlow(((SerialPort)port).isDTR());}
      catch (Exception e) {return new StatBlock(false, e.toString(), true);}
      return new StatBlock(true, "DTR <" + pin + ">");
    } // end of dtrCmd
  }

  class timoutCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      if ( args.length > 0 ) {
        // "disable" turns the receive timeout off, an integer enables it in milliseconds, and
        // anything else fails; with no argument only the setting is reported.
        if ( args[0].toLowerCase().equals("disable") ) ((SerialPort)port).disableReceiveTimeout();
        else try { ((SerialPort)port).enableReceiveTimeout(Integer.parseInt(args[0])); }
          catch (Exception e) {return new StatBlock(false, "[ bad argument ]");}
      }
      if ( ((SerialPort)port).isReceiveTimeoutEnabled() )
        return new StatBlock(true, "Receive timeout: " + ((SerialPort)port).getReceiveTimeout() + " ms");
      else
        return new StatBlock(true, "Receive timeout: <disabled> ");
    } // end of timoutCmd
  }

  class threshCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      if ( args.length > 0 ) {
        // Same pattern as timoutCmd for the receive threshold, counted in bytes.
        if ( args[0].toLowerCase().equals("disable") ) ((SerialPort)port).disableReceiveThreshold();
        else try { ((SerialPort)port).enableReceiveThreshold(Integer.parseInt(args[0])); }
          catch (Exception e) {return new StatBlock(false, "[ bad argument ]");}
      }
      if ( ((SerialPort)port).isReceiveThresholdEnabled() )
        return new StatBlock(true, "Receive threshold: " + ((SerialPort)port).getReceiveThreshold() + " bytes");
      else
        return new StatBlock(true, "Receive threshold: <disabled> ");
    } // end of threshCmd
  }

  class frameCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      if ( args.length > 0 ) {
        if ( args[0].toLowerCase().equals("none") || args[0].toLowerCase().equals("disable") )
          ((SerialPort)port).disableReceiveFraming();
        else {
          // A numeric argument is used as the framing byte value, so "frame 10" sets byte 10.
          try { ((SerialPort)port).enableReceiveFraming(Integer.parseInt(args[0])); }
          catch (Exception e) {
            // A non-numeric argument uses its first character instead, so "frame x" sets 'x',
            // value 120.
            try { ((SerialPort)port).enableReceiveFraming((byte)args[0].charAt(0)); }
            catch (Exception ex) {return new StatBlock(false, "[ bad argument ]");}
          }
        }
      }
      if ( ((SerialPort)port).isReceiveFramingEnabled() ) {
        // Reports the framing byte as a character, in decimal and in hex.
        int fbyte = ((SerialPort)port).getReceiveFramingByte();
        byte[] c = new byte[1]; c[0] = (byte)fbyte;
        return new StatBlock(true, "Framing byte = \"" + (new String(c)) + "\"" +
                                                    " ASCII: " + fbyte +
                                                       " ( 0x" + Integer.toHexString(fbyte) + " )");
      } else
        return new StatBlock(true, "Receive framing: <disabled> ");
    } // end of frameCmd
  }

  class flowCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {

      // Starts from the current mode so that changing one kind of flow control keeps unrelated
      // bits.
      int mask = ((SerialPort)port).getFlowControlMode();

      if ( args.length > 0 ) {

        String cmd = args[0].toLowerCase().trim();

        if ( cmd.equals("hw") || cmd.equals("hard") ) {

          // Hardware mode first clears both XON/XOFF bits, since a direction reports sw ahead of
          // hw below.
          mask &= ~SerialPort.FLOWCONTROL_XONXOFF_IN;
          mask &= ~SerialPort.FLOWCONTROL_XONXOFF_OUT;
          if ( args.length > 1 ) {
            if ( args[1].equals("input") || args[1].equals("in") ) {
              // Setting only the input direction leaves any RTSCTS_OUT bit already in the mask;
              // from full software control, "flow hw in" ends with RTS/CTS input only.
              try { ((SerialPort)port).setFlowControlMode(mask|SerialPort.FLOWCONTROL_RTSCTS_IN); }
              catch ( Exception e ) {return new StatBlock(false, e.toString(), true); }
            } else if ( args[1].equals("output") || args[1].equals("out") ) {
              try { ((SerialPort)port).setFlowControlMode(mask|SerialPort.FLOWCONTROL_RTSCTS_OUT); }
              catch ( Exception e ) {return new StatBlock(false, e.toString(), true); }
            } else {
              return new StatBlock(false, "[ bad argument ]");
            }
          } else {
            // With no direction word, both RTS/CTS bits are set.
            try { ((SerialPort)port).setFlowControlMode(mask|SerialPort.FLOWCONTROL_RTSCTS_IN|
                                                             SerialPort.FLOWCONTROL_RTSCTS_OUT); }
            catch ( Exception e ) {return new StatBlock(false, e.toString(), true); }
          }

        } else if ( cmd.equals("sw") || cmd.equals("soft") ) {

          // Software mode clears both RTS/CTS bits and then sets XON/XOFF bits in the same way
          // hardware mode sets RTS/CTS.
          mask &= ~SerialPort.FLOWCONTROL_RTSCTS_IN;
          mask &= ~SerialPort.FLOWCONTROL_RTSCTS_OUT;
          if ( args.length > 1 ) {
            if ( args[1].equals("input") || args[1].equals("in") ) {
              try { ((SerialPort)port).setFlowControlMode(mask|SerialPort.FLOWCONTROL_XONXOFF_IN); }
              catch ( Exception e ) {return new StatBlock(false, e.toString(), true); }
            } else if ( args[1].equals("output") || args[1].equals("out") ) {
              try { ((SerialPort)port).setFlowControlMode(mask|SerialPort.FLOWCONTROL_XONXOFF_OUT); }
              catch ( Exception e ) {return new StatBlock(false, e.toString(), true); }
            } else {
              return new StatBlock(false, "[ bad argument ]");
            }
          } else {
            try { ((SerialPort)port).setFlowControlMode(mask|SerialPort.FLOWCONTROL_XONXOFF_IN|
                                                             SerialPort.FLOWCONTROL_XONXOFF_OUT); }
            catch ( Exception e ) {return new StatBlock(false, e.toString(), true); }
          }

        } else if ( cmd.equals("none") || cmd.equals("-") ) {

          // "none" or "-" replaces the whole mode rather than editing the mask.
          try { ((SerialPort)port).setFlowControlMode(SerialPort.FLOWCONTROL_NONE); }
          catch ( Exception e ) {return new StatBlock(false, e.toString(), true); }

        } else return new StatBlock(false, "[ bad argument ]");
      }
      mask = ((SerialPort)port).getFlowControlMode();
      String flowstat = " ";
      // The mode is read back from the port, and each direction shows sw, hw or "-", e.g. " hw in,
      // hw out ".
      if ( (mask & SerialPort.FLOWCONTROL_XONXOFF_IN) != 0 ) flowstat += "sw ";
      else if ( (mask & SerialPort.FLOWCONTROL_RTSCTS_IN) != 0 ) flowstat += "hw ";
      else flowstat += "-";
      flowstat += "in,  ";
      if ( (mask & SerialPort.FLOWCONTROL_XONXOFF_OUT) != 0 ) flowstat += "sw ";
      else if ( (mask & SerialPort.FLOWCONTROL_RTSCTS_OUT) != 0 ) flowstat += "hw ";
      else flowstat += "-";
      flowstat += "out ";
      return new StatBlock(true, "Flow control (" + flowstat + ")");
    } // end of flowCmd
  }

  class baudCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      // The new rate is always paired with 8 data bits, one stop bit and no parity, whatever was
      // set before; the report lists rate, data bits, parity and stop bits as the integers the
      // port returns.
      if ( args.length > 0 ) {
        // lets assume data = 8 bits, stop = 1 bit, parity = none ...
        try { ((SerialPort)port).setSerialPortParams(Integer.parseInt(args[0]), 8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE); }
        catch (Exception e) {return new StatBlock(false, "[ bad argument ]");}
      }
      // now construct a status message out of baud,data...
      return new StatBlock(true, "Serial parameters: " + ((SerialPort)port).getBaudRate() + "," +
                                                         ((SerialPort)port).getDataBits() + "," +
                                                         ((SerialPort)port).getParity()   + "," +
                                                         ((SerialPort)port).getStopBits()
      );
    } // end of baudCmd
  }

  /**
   * Sets the input buffer size if given, then reports the size the port now states.
   */
  class ibufsizeCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      if ( args.length > 0 ) {
        try { ((SerialPort)port).setInputBufferSize(Integer.parseInt(args[0])); }
        catch (Exception e) {return new StatBlock(false, "[ bad argument ]");}
      }
      return new StatBlock(true, "Input buffer size: " + ((SerialPort)port).getInputBufferSize() + " bytes");
    } // end of ibufsizeCmd
  }

  class pinsCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      if ( args.length > 0 ) {
        try { ((SerialPort)port).setInputBufferSize(Integer.parseInt(args[0])); }
        catch (Exception e) {return new StatBlock(false, "[ bad argument ]");}
      }
      // Each line is named in upper case when asserted and in lower case when not, e.g. "DTR  dsr
      // RTS  cts  cd  ri  ".
      String buf = "";
      try {
       buf += ((((SerialPort)port).isDTR() ? "DTR" : "dtr") + "  ");
       buf += ((((SerialPort)port).isDSR() ? "DSR" : "dsr") + "  ");
       buf += ((((SerialPort)port).isRTS() ? "RTS" : "rts") + "  ");
       buf += ((((SerialPort)port).isCTS() ? "CTS" : "cts") + "  ");
       buf += ((((SerialPort)port).isCD()  ? "CD"  : "cd")  + "  ");
       buf += ((((SerialPort)port).isRI()  ? "RI"  : "ri")  + "  ");
      }
      catch (Exception e) {return new StatBlock(false, e.toString(), true);}
      return new StatBlock(true, buf);
    } // end of pinsCmd
  }

  /**
   * Same pattern as ibufsizeCmd for the output buffer.
   */
  class obufsizeCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      if ( args.length > 0 ) {
        try { ((SerialPort)port).setOutputBufferSize(Integer.parseInt(args[0])); }
        catch (Exception e) {return new StatBlock(false, "[ bad argument ]");}
      }
      return new StatBlock(true, "Output buffer size: " + ((SerialPort)port).getOutputBufferSize() + " bytes");
    } // end of obufsizeCmd
  }

  class breakCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      // Sends a break for the given milliseconds; a non-numeric argument fails.
      if ( args.length > 0 ) {
        try { ((SerialPort)port).sendBreak(Integer.parseInt(args[0])); }
        catch (Exception e) {return new StatBlock(false, "[ bad argument ]");}
        return new StatBlock(true, "Send break (" + args[0] + " ms )");
      }
      // A break needs a duration, so no argument is a failure without a queue flush.
      return new StatBlock(false, "[ missing argument ]");
    } // end of breakCmd
  }

  class cdCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      // CD, RI and DSR are read-only here; each of these three commands ignores arguments and
      // reports one input line.
      String pin;
      try {pin = highlow(((SerialPort)port).isCD());}
      catch (Exception e) {return new StatBlock(false, e.toString(), true);}
      return new StatBlock(true, "CD <" + pin + ">");
    } // end of cdCmd
  }

  class riCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      String pin;
      try {pin = highlow(((SerialPort)port).isRI());}
      catch (Exception e) {return new StatBlock(false, e.toString(), true);}
      return new StatBlock(true, "RI <" + pin + ">");
    } // end of riCmd
  }

  class dsrCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      String pin;
      try {pin = highlow(((SerialPort)port).isDSR());}
      catch (Exception e) {return new StatBlock(false, e.toString(), true);}
      return new StatBlock(true, "DSR <" + pin + ">");
    } // end of dsrCmd
  }

  class sendxonCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      // Writes the standard XON control character as a single byte through the shared out field.
      try { out = ((SerialPort)port).getOutputStream(); }
      catch (IOException e) {return new StatBlock(false, e.toString(), true);}
      try { out.write((byte)17); }
      catch (IOException e)    {return new StatBlock(false, e.toString(), true);}
      return new StatBlock(true, "Wrote <xon> byte");
    } // end of sendxonCmd
  }

  class sendxoffCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      try { out = ((SerialPort)port).getOutputStream(); }
      catch (IOException e) {return new StatBlock(false, e.toString(), true);}
      // Same as sendxonCmd with the standard XOFF character.
      try { out.write((byte)19); }
      catch (IOException e)    {return new StatBlock(false, e.toString(), true);}
      return new StatBlock(true, "Wrote <xoff> byte");
    } // end of sendxoffCmd
  }

  class parityCmd extends Command {
    /**
     * Ordered to match the word list in execute, so a word's index selects its constant.
     */
    int[] parities = { SerialPort.PARITY_NONE, SerialPort.PARITY_ODD, SerialPort.PARITY_EVEN,
                       SerialPort.PARITY_MARK, SerialPort.PARITY_SPACE };
    public StatBlock execute(String[] args, CommPort port) {
      SerialPort sp = (SerialPort)port;
      if ( args.length > 0 ) {
        // An unknown word gives index -1, which the catch turns into a bad argument.
        int i = Arrays.asList("none", "odd", "even", "mark", "space").indexOf(args[0].toLowerCase());
        // Baud rate, data bits and stop bits are kept; only parity changes.
        try { sp.setSerialPortParams(sp.getBaudRate(), sp.getDataBits(), sp.getStopBits(), parities[i]); }
        catch (Exception e) {return new StatBlock(false, "[ bad argument ]");}
      }
      // Reports through baudCmd with no arguments, so nothing else is changed by the report.
      return new baudCmd().execute(new String[0], port);
    } // end of parityCmd
  }

  class stopbitsCmd extends Command {
    /**
     * Ordered to match "1", "2" and "1.5" in execute; the argument must match exactly.
     */
    int[] stopbits = { SerialPort.STOPBITS_1, SerialPort.STOPBITS_2, SerialPort.STOPBITS_1_5 };
    public StatBlock execute(String[] args, CommPort port) {
      SerialPort sp = (SerialPort)port;
      if ( args.length > 0 ) {
        // An unknown word gives index -1, which the catch turns into a bad argument.
        int i = Arrays.asList("1", "2", "1.5").indexOf(args[0]);
        // Baud rate, data bits and parity are kept; only the stop bits change.
        try { sp.setSerialPortParams(sp.getBaudRate(), sp.getDataBits(), stopbits[i], sp.getParity()); }
        catch (Exception e) {return new StatBlock(false, "[ bad argument ]");}
      }
      return new baudCmd().execute(new String[0], port);
    } // end of stopbitsCmd
  }

  class notifyCmd extends Command {
    public StatBlock execute(String[] args, CommPort port) {
      // "none" and "all" switch every event type; otherwise a two-letter code plus "on" or "off"
      // switches one event type.
      if ( args.length < 1 ) return new StatBlock(false, "[ missing argument ]");

      // Matching is case-sensitive because run() lower-cases only the command name, so "notify
      // NONE" falls through to bad argument.
      if ( args[0].equals("none") ) {
        try {
          ((SerialPort)port).notifyOnDataAvailable(false);
          ((SerialPort)port).notifyOnFramingError(false);
          ((SerialPort)port).notifyOnCarrierDetect(false);
          ((SerialPort)port).notifyOnBreakInterrupt(false);
          ((SerialPort)port).notifyOnParityError(false);
          ((SerialPort)port).notifyOnRingIndicator(false);
          ((SerialPort)port).notifyOnOutputEmpty(false);
          ((SerialPort)port).notifyOnOverrunError(false);
          ((SerialPort)port).notifyOnCTS(false);
          ((SerialPort)port).notifyOnDSR(false);
        }
        catch (Exception e) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, "Event notification disabled");
      }
      // Restores the state set by the constructor, with every event type enabled.
      if ( args[0].equals("all") ) {
        try {
          ((SerialPort)port).notifyOnDataAvailable(true);
          ((SerialPort)port).notifyOnFramingError(true);
          ((SerialPort)port).notifyOnCarrierDetect(true);
          ((SerialPort)port).notifyOnBreakInterrupt(true);
          ((SerialPort)port).notifyOnParityError(true);
          ((SerialPort)port).notifyOnRingIndicator(true);
          ((SerialPort)port).notifyOnOutputEmpty(true);
          ((SerialPort)port).notifyOnOverrunError(true);
          ((SerialPort)port).notifyOnCTS(true);
          ((SerialPort)port).notifyOnDSR(true);
        }
        catch (Exception e) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, "Will notify of all events");
      }

      // At this point, we've eliminated 'all' and 'none', so we need at least 2 args...
      if ( args.length < 2 ) { return new StatBlock(false, "[ missing argument ]"); }

      String mode = "";
      boolean flag = false;
      // The flag word must be exactly "on" or "off"; mode only picks "Will" or "Won't" for the
      // message.
      if ( args[1].equals("on") ) { flag = true; mode = "Will"; }
      else if ( args[1].equals("off") ) { flag = false; mode = "Won't"; }
      else return new StatBlock(false, "[ bad argument ]");

      // Codes: da data available, fe framing error, cd carrier detect, bi break interrupt, pe
      // parity error, ri ring indicator, be output buffer empty, oe overrun, cts and dsr line
      // changes.
      if      ( args[0].equals("da") ) {
        try { ((SerialPort)port).notifyOnDataAvailable(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of available data");
      } else if ( args[0].equals("fe") ) {
        try { ((SerialPort)port).notifyOnFramingError(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of framing errors");
      } else if ( args[0].equals("cd") ) {
        try { ((SerialPort)port).notifyOnCarrierDetect(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of CD changes");
      } else if ( args[0].equals("bi") ) {
        try { ((SerialPort)port).notifyOnBreakInterrupt(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of break interrrupts");
      } else if ( args[0].equals("pe") ) {
        try { ((SerialPort)port).notifyOnParityError(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of parity errors");
      } else if ( args[0].equals("ri") ) {
        try { ((SerialPort)port).notifyOnRingIndicator(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of RI changes");
      } else if ( args[0].equals("be") ) {
        try { ((SerialPort)port).notifyOnOutputEmpty(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of output buffer empty");
      } else if ( args[0].equals("oe") ) {
        try { ((SerialPort)port).notifyOnOverrunError(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of overrun errors");
      } else if ( args[0].equals("cts") ) {
        try { ((SerialPort)port).notifyOnCTS(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of CTS changes");
      } else if ( args[0].equals("dsr") ) {
        try { ((SerialPort)port).notifyOnDSR(flag); } catch ( Exception e ) {return new StatBlock(false, e.toString(), true);}
        return new StatBlock(true, mode + " notify of DSR changes");
      }
      return new StatBlock(false, "[ bad argument ]");

    } // end of notifyCmd
  }

  /**
   * Called for each enabled event on this port; it names the event, and in auto read mode it turns
   * data-available events into a read followed by a hexdump instead of a message.
   */
  public void serialEvent(SerialPortEvent ev) {

    boolean nv = ev.getNewValue();

    String type = "";

    // Event types not listed leave type empty, so such an event prints the header with no text.
    switch(ev.getEventType()) {

      case SerialPortEvent.DATA_AVAILABLE    : type = "Data available";          break;
      case SerialPortEvent.OUTPUT_BUFFER_EMPTY: type = "Output buffer empty";    break;
      case SerialPortEvent.CTS               : type = "CTS changed to <"  + highlow(nv) + ">"; break;
      case SerialPortEvent.DSR               : type = "DSR changed to <"  + highlow(nv) + ">"; break;
      case SerialPortEvent.RI                : type = "RI changed to <"   + highlow(nv) + ">"; break;
      case SerialPortEvent.CD                : type = "CD changed to <"   + highlow(nv) + ">"; break;
      case SerialPortEvent.OE                : type = "Overrun error occurred";   break;
      case SerialPortEvent.PE                : type = "Parity error occurred ";   break;
      case SerialPortEvent.FE                : type = "Framing error occurred";   break;
      case SerialPortEvent.BI                : type = "Break interrupt occurred"; break;

    }
    String portName = "";
    // A port matching neither name is printed with an empty label.
    if ( port.getName().equals(portA) ) portName = "A";
    else if ( port.getName().equals(portB) ) portName = "B";

    if ( ev.getEventType() == SerialPortEvent.DATA_AVAILABLE ) {
      // The read and dump replace the normal event message; the dump's header reports the byte
      // count.
      if ( autoReadMode ) {
        // Delay 3 seconds before reading the data
        try {Thread.sleep(3000);} catch (Exception e) {}
        String[] argvec = new String[0];
        // A read queued during the delay may have taken the data. Commands on the run thread hold
        // the same lock, so once available() is positive here read returns at once, and dump
        // shows the bytes it just stored in buffer.
        synchronized ( this ) {
          // If nothing is waiting, the event is dropped without a read, so the read below never
          // waits for data.
          try { if ( port.getInputStream().available() == 0 ) return; } catch (IOException e) {}
          // The read's status is discarded; it refills buffer and nBytesRead, which the dump right
          // after prints.
          new readCmd().execute(argvec, port);
          new dumpCmd().execute(argvec, port);
        }

        return;
      }
      // Outside auto read mode, only the first data-available event after a read is printed; later
      // ones return here.
      if ( da_flagged ) return; else da_flagged = true;
    }
    // Every event other than a suppressed or auto-read data-available event is printed with its
    // port label.
    o(BOLD_ON + "[" + portName + "]  " + REVERSE_ON + "EVENT" + REVERSE_OFF + BOLD_ON +
                  " "     + type +         BOLD_OFF);
  }

  /**
   * Prints the command summary; the words listed must match cmdList and the letters handled in
   * main's switch.
   */
  static void displayHelp() {

    // The escape code moves the cursor up two lines before printing.
    o("\033[2A"); // move cursor up

    o("-------------------------------------------------------------------------");
    o(" A    - set default port to A");
    o(" B    - set default port to B");
    o(" /    - cancel I/O operation");
    o(" AUTO - toggle auto read mode");
    o("-------------------------------------------------------------------------");
    o("[<port>] write <n> [c*ontiguous]   - write n bytes to port");
    o("[<port>] send \"<string>\"           - send string to port (contiguous)");
    o("[<port>] read <n>                  - read n bytes from port");
    o("[<port>] dump [<n>]                - hexdump [n] bytes from port");
    o("[<port>] timeout [ <n> | disable ] - set/get timeout on port");
    o("[<port>] thresh  [ <n> | disable ] - set/get receive threshold for port");
    o("[<port>] frame [ <n> | none  ]     - set/get framing byte on port");
    o("[<port>] avail                     - display # of available bytes");
    o("[<port>] break <n>                 - send break of <n> milliseconds");
    o("");
    o("[<port>] pins                      - display state of handshake pins");
    o("[<port>] dtr [ on | off ]          - set/get state of DTR pin on port");
    o("[<port>] rts [ on | off ]          - set/get state of RTS pin on port");
    o("[<port>] dsr                       - get state of DSR pin on port");
    o("[<port>] cts                       - get state of CTS pin on port");
    o("[<port>] cd                        - get state of CD  pin on port");
    o("[<port>] ri                        - get state of RI  pin on port");
    o("");
    o("[<port>] flow [ hw [ in | out ] ]  - set/get hardware flow ctl for port ");
    o("[<port>] flow [ sw [ in | out ] ]  - set/get software flow ctl for port ");
    o("[<port>] flow [ none ]             - set/get flow control for port ");
    o("");
    o("[<port>] baud [<n>]                - set/get baud rate on port");
    o("[<port>] parity [ none | odd | even | mark | space ] - set/get parity on port");
    o("[<port>] stopbits [ 1 | 2 | 1.5 ]  - set/get stop bits on port");
    o("[<port>] ibuf [<n>]                - set/get input buffer size for port");
    o("[<port>] obuf [<n>]                - set/get output buffer size for port");
    o("");
    o("[<port>] notify none               - disable all notifications");
    o("[<port>] notify all                - enable all notifications");
    o("[<port>] notify da < on | off >    - notify when data available");
    o("[<port>] notify fe < on | off >    - notify of framing errors");
    o("[<port>] notify cd < on | off >    - notify of cd changes");
    o("[<port>] notify bi < on | off >    - notify of break interrupt");
    o("[<port>] notify pe < on | off >    - notify of parity errors");
    o("[<port>] notify ri < on | off >    - notify of ring ind. changes");
    o("[<port>] notify be < on | off >    - notify of output buffer empty");
    o("[<port>] notify oe < on | off >    - notify of overrun errors");
    o("[<port>] notify cts < on | off >   - notify of cts changes");
    o("[<port>] notify dsr < on | off >   - notify of dsr changes");
    o("-------------------------------------------------------------------------");
    o("");

  } // end of displayHelp

  /**
   * Truncates s to at most maxSize characters; a negative maxSize returns s unchanged, and
   * "abcdef" with 3 gives "abc".
   */
  static String chop(String s, int maxSize) {
    if ( maxSize < 0 ) return s;
    if ( s.length() <= 0 ) return s;
    if ( s.length() <= maxSize ) return s;
    return s.substring(0, maxSize);
  }

  /**
   * Prefixes padSize - 1 blanks taken from a fixed run of spaces, e.g. "ab" with 5 gets two
   * spaces.
   */
  static String padLeft(String s, int minSize) {
    int padSize = minSize - s.length();
    if ( padSize <= 0 ) return s;
    return "                                                                            ".substring(1, padSize) + s;
  }

  /**
   * Appends padSize - 1 characters from a fixed run of spaces, so run() aligns its status columns;
   * for a 20-character message and width 35, 14 spaces are added.
   */
  static String padRight(String s, int minSize) {
    int padSize = minSize - s.length();
    if ( padSize <= 0 ) return s;
    return s + "                                                                           \t\t".substring(1, padSize);
  }

}
