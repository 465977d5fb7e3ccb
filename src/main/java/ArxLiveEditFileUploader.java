/*
 * Streams a local file's bytes into a given output stream, serving as the file part of the
 * multipart upload. run first confirms the file can be opened read-write, then copies it with
 * Files.copy. uploadComplete turns true only if at least one byte was copied.
 */
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.security.PrivilegedAction;

class ArxLiveEditFileUploader implements PrivilegedAction {

	private File filePath;
	private FileLock lock;
	private FileChannel ch;
	private OutputStream outStream;
	private boolean uploadComplete;

	public boolean uploadComplete() {
		return this.uploadComplete;
	}

	public ArxLiveEditFileUploader(final File filePath, final OutputStream outStream) {
		this.filePath = filePath;
		this.outStream = outStream;
		this.uploadComplete = false;
	}

	public Object run() {
		try {

			System.out.println("[ArxLiveEditFileUploader]: Checking file access");
			try {
				// Opening read-write fails while another program still holds the file
				new RandomAccessFile(filePath, "rw").close();
				System.out.println("[ArxLiveEditFileUploader]: Access ok");
			} catch(Exception e) {
				System.out.println("[ArxLiveEditFileUploader]: No access because: " + e.toString());
				// Returning early leaves uploadComplete false, so the caller skips reading the
				// response and reports failure.
				return null;
			}

			System.out.println("[ArxLiveEditFileUploader]: Uploading file");
			// A zero-length file copies 0 bytes and counts as a failed upload.
			if(Files.copy(this.filePath.toPath(), this.outStream) > 0) {
				this.uploadComplete = true;
			}

			System.out.println("[ArxLiveEditFileUploader]: Done");
		} catch(Exception e) {
			this.uploadComplete = false;
			System.out.println("[ArxLiveEditFileUploader:run()]: Caught exception: " + e.getMessage());
		}
		return this.filePath;
	}

}
