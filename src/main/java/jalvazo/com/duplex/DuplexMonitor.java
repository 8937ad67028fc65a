/*
 * Detects a second running instance through an operating-system file lock. The single instance,
 * made by the first initialize or getInstance call, opens the lock file and tries once, without
 * waiting, to lock it. The result is kept in lock, and mayDuplex only reads it, so a later exit of
 * the other instance goes unnoticed.
 */
package jalvazo.com.duplex;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Tells whether another instance of the program is running: each instance tries to hold an
 * exclusive lock on a file in the system folder for as long as it lives; one that cannot get it
 * may duplex another.
 */
public final class DuplexMonitor {

	private static final String LOCK_FILE = "duplex.lock";

	private static DuplexMonitor instance = null;

	/**
	 * Takes the lock now (at the start of the program).
	 */
	public static synchronized void initialize() {
		// Calling again keeps the first result; synchronized so that two threads cannot both try
		// the lock.
		if (instance == null) {
			instance = new DuplexMonitor();
		}
	}

	public static synchronized DuplexMonitor getInstance() {
		initialize();
		return instance;
	}

	private FileLock lock;

	private DuplexMonitor() {
		this.lock = null;

		File file = new File(Environments.getSystemPathRegular(), LOCK_FILE);
		FileChannel channel = null;
		try {
			// The channel stays open while the lock is held, that is until the program ends.
			channel = new RandomAccessFile(file, "rw").getChannel();
			// tryLock returns null at once when another process holds the lock.
			this.lock = channel.tryLock();

		} catch (OverlappingFileLockException e) {
			// held by this JVM already
			this.lock = null;
		} catch (IOException e) {
			e.printStackTrace();
			this.lock = null;
		}

		// Without a lock the channel is closed, so the file handle isn't kept.
		if (this.lock == null && channel != null) {
			try {
				channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (this.lock == null) {
			System.out.println("[DuplexMonitor] another instance is running.");
		}
	}

	/**
	 * True when another instance already holds the lock.
	 */
	public boolean mayDuplex() {
		// A null lock covers both a lock held elsewhere and a failure to open or lock the file.
		return this.lock == null;
	}
}
