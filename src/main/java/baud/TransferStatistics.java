package baud;

/**
 * What one transfer of the data block reports: the receive timeout it was given and the byte
 * counts sent and received.
 */
public class TransferStatistics {

	private int timeout;
	private int bytesSent;
	private int bytesReceived;

	TransferStatistics(int timeout, int bytesSent, int bytesReceived) {
		this.timeout = timeout;
		this.bytesSent = bytesSent;
		this.bytesReceived = bytesReceived;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getBytesSent() {
		return bytesSent;
	}

	public int getBytesReceived() {
		return bytesReceived;
	}
}
