/*
 * Opens a buffered output stream to a named file, creating or truncating it, and hands it to the
 * caller through getOutputStream. isComplete is true exactly when a stream was opened. close,
 * which finalize also calls, closes the stream and drops the reference, so a second close does
 * nothing.
 */
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.PrivilegedAction;

class ArxLiveEditOutputStreamOpener implements PrivilegedAction {

	private String fileName;
	private boolean isComplete;
	private OutputStream outStream;

	public boolean isComplete() {
		return this.isComplete;
	}

	public OutputStream getOutputStream() {
		return this.outStream;
	}

	public ArxLiveEditOutputStreamOpener(String fname) {
		this.fileName = fname;
		this.isComplete = false;
		this.outStream = null;
	}

	protected void finalize() throws Exception {
		this.close();
	}

	public void close() {
		if(this.outStream != null) {
			try {
				this.outStream.close();
				// The reference is cleared only after a successful close, so a close that throws
				// leaves the stream set.
				this.outStream = null;
			} catch(Exception e) {
				System.out.println("[ArxLiveEditOutputStreamOpener:close()]: Caught exception: " + e.getMessage());
			}
		}
	}

	public Object run() {
		try {
			System.out.println("[ArxLiveEditOutputStreamOpener]: Opening file");
			// Throws FileNotFoundException if the working directory is missing or the path names a
			// directory; the exception is logged and outStream stays null.
			this.outStream = new BufferedOutputStream(new FileOutputStream(this.fileName));
			System.out.println("[ArxLiveEditOutputStreamOpener]: Output stream is open");
		} catch(Exception e) {
			System.out.println("[ArxLiveEditOutputStreamOpener:run()]: Caught exception: " + e.getMessage());
			this.isComplete = false;
		}

		if(this.outStream == null) {
			System.out.println("[ArxLiveEditOutputStreamOpener]: There was an error and a null outStream is being returned");
			this.isComplete = false;
		} else {
			this.isComplete = true;
		}

		return this.outStream;
	}

}
