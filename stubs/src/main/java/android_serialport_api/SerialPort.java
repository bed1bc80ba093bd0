/*
 * Stands in for android_serialport_api.SerialPort, the serial port library's JNI wrapper (a Java
 * class plus a native library that opens and configures a tty).
 * This replacement has no native part: it opens the named device file for reading and writing, so
 * that a pseudo-terminal or a pipe serves as the serial line. The baud rate and flags are ignored:
 * a plain file has no line settings, and a pty's line settings are left as its creator made
 * them (the real class puts the line in raw mode: make the pty raw, e.g. Python's tty.setraw).
 */
package android_serialport_api;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

	private final RandomAccessFile mFile;
	private final FileInputStream mFileInputStream;
	private final FileOutputStream mFileOutputStream;

	/**
	 * On a port it cannot read or write, the library's class tries su to chmod it and throws
	 * SecurityException if that fails; this stub has no such step.
	 */
	public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
		// One read/write open: it does not block on a FIFO and is the usual open of a pty. A port
		// that does not exist fails, as on a device ("rw" would otherwise create a plain file).
		if (!device.exists())
			throw new FileNotFoundException(device.getPath());
		mFile = new RandomAccessFile(device, "rw");
		FileDescriptor fd = mFile.getFD();
		mFileInputStream = new FileInputStream(fd);
		mFileOutputStream = new FileOutputStream(fd);
	}

	public InputStream getInputStream() {
		return mFileInputStream;
	}

	public OutputStream getOutputStream() {
		return mFileOutputStream;
	}

	public void close() {
		try {
			mFile.close();
		} catch (IOException e) {
		}
	}
}
