/*
 * Stands in for javax.comm here (see README): a parallel port with a printer, which is the existing
 * file of the port's name. What is written is appended to it, as writing a /dev/lp device prints;
 * while the file is missing the printer is in error and a write fails.
 */
package javax.comm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class ParallelPort extends CommPort {

	public static final int LPT_MODE_ANY = 0;
	public static final int LPT_MODE_SPP = 1;
	public static final int LPT_MODE_PS2 = 2;
	public static final int LPT_MODE_EPP = 3;
	public static final int LPT_MODE_ECP = 4;
	public static final int LPT_MODE_NIBBLE = 5;

	private int mode = LPT_MODE_SPP;
	private ParallelPortEventListener listener;
	private boolean notifyingBuffer;
	private boolean notifyingError;

	ParallelPort(String name) {
		super(name);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) throws UnsupportedCommOperationException {
		if(mode < LPT_MODE_ANY || mode > LPT_MODE_NIBBLE)
			throw new UnsupportedCommOperationException("Unknown mode: " + mode);
		this.mode = mode;
	}

	public boolean isPrinterSelected() {
		return new File(name).exists();
	}

	public boolean isPrinterError() {
		return !isPrinterSelected();
	}

	/**
	 * Fixed off in this stub, unlike javax.comm, whose ParallelPort reports the printer's
	 * paper-out status from the port.
	 */
	public boolean isPaperOut() {
		return false;
	}

	public boolean isPrinterBusy() {
		return false;
	}

	public boolean isPrinterTimedOut() {
		return false;
	}

	public synchronized void addEventListener(ParallelPortEventListener listener)
		throws TooManyListenersException {
		if(this.listener != null)
			throw new TooManyListenersException("Port " + name + " has a listener");
		this.listener = listener;
	}

	public void notifyOnBuffer(boolean enable) {
		notifyingBuffer = enable;
	}

	public void notifyOnError(boolean enable) {
		notifyingError = enable;
	}

	private synchronized void raise(int type) {
		if(listener == null)
			return;
		ParallelPortEventListener target = listener;
		ParallelPortEvent ev = new ParallelPortEvent(this, type);
		if(type == ParallelPortEvent.PAR_EV_ERROR && notifyingError)
			post(() -> target.parallelEvent(ev));
		else if(type == ParallelPortEvent.PAR_EV_BUFFER && notifyingBuffer)
			postOutputEmpty(() -> target.parallelEvent(ev));
	}

	public OutputStream getOutputStream() throws IOException {
		return new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) throws IOException {
				if(!isPrinterSelected()) {
					raise(ParallelPortEvent.PAR_EV_ERROR);
					throw new IOException("Printer " + name + " is not ready");
				}
				try(FileOutputStream printer = new FileOutputStream(name, true)) {
					printer.write(b, off, len);
				}
				raise(ParallelPortEvent.PAR_EV_BUFFER);
			}
		};
	}
}
