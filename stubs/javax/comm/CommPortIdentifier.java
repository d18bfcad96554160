/*
 * Stands in for javax.comm here (see README): lists the ports named in the system properties
 * javax.comm.serial and javax.comm.parallel, and opens them.
 */
package javax.comm;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;
	public static final int PORT_PARALLEL = 2;

	private static Vector<CommPortIdentifier> identifiers;
	private final CommPort port;

	private CommPortIdentifier(CommPort port) {
		this.port = port;
	}

	private static synchronized Vector<CommPortIdentifier> identifiers() {
		if(identifiers == null) {
			identifiers = new Vector<>();
			String[] names = System.getProperty("javax.comm.serial", "/dev/term/a,/dev/term/b").split(",");
			SerialPort[] serial = new SerialPort[names.length];
			for(int i = 0; i < names.length; i++) {
				serial[i] = new SerialPort(names[i]);
				identifiers.add(new CommPortIdentifier(serial[i]));
			}
			// a null-modem cable joins the ports in pairs; an odd last port has a loopback plug
			for(int i = 0; i < serial.length; i++)
				serial[i].peer = serial[(i ^ 1) < serial.length ? i ^ 1 : i];
			for(String name : System.getProperty("javax.comm.parallel", "/dev/lp0").split(","))
				identifiers.add(new CommPortIdentifier(new ParallelPort(name)));
		}
		return identifiers;
	}

	public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
		return identifiers().elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		for(CommPortIdentifier identifier : identifiers())
			if(identifier.getName().equals(name))
				return identifier;
		throw new NoSuchPortException("No such port: " + name);
	}

	public String getName() {
		return port.getName();
	}

	public int getPortType() {
		return (port instanceof SerialPort) ? PORT_SERIAL : PORT_PARALLEL;
	}

	// no port is ever closed here, so an owned port is refused at once
	public synchronized CommPort open(String owner, int timeout) throws PortInUseException {
		if(port.owner != null)
			throw new PortInUseException("Port " + getName() + " is owned by " + port.owner);
		port.owner = owner;
		if(port instanceof SerialPort) {
			((SerialPort) port).setRTS(true);
			((SerialPort) port).setDTR(true);
		}
		return port;
	}
}
