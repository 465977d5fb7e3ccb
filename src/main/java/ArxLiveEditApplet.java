/*
 * Checks a server attachment out to the user's machine for editing and checks it back in. checkOut
 * downloads downloadUrl into a per-attachment file under the working directory and opens it with
 * the desktop's associated program. checkIn uploads that same file to uploadUrl as a multipart
 * form and then deletes it. init must run first so saveDir is set, and the public fields must hold
 * the current attachment before any call. Every file-system and desktop step runs in a
 * PrivilegedAction helper through AccessController.doPrivileged, and its result is read back
 * through the helper's getter afterwards.
 */
import java.applet.Applet;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.security.AccessController;

public class ArxLiveEditApplet extends Applet {
	/**
	 * Read by localFilePath and uploadFile at call time, so they must hold the current
	 * attachment's values before fileExists, checkOut or checkIn is called.
	 */
	public String attachmentId;
	public String fileName;
	public String downloadUrl;
	public String uploadUrl;
	public String fileLabel;
	public String description;

	private String saveDir;

	/**
	 * Static, so it is shared by every instance in the JVM; it is set true only once init finds or
	 * creates the working directory, and never reset.
	 */
	private static boolean isInitialized = false;

	public void init() {
		// Until init runs, saveDir is null and new File(null) in localFilePath throws
		// NullPointerException, which the public methods catch and report as false.
		this.saveDir = System.getProperty("user.home") + "/.arxspan";
		System.out.println("[init]: Creating working directory: " + this.saveDir );
		// Readiness depends only on the directory being present; if it cannot be created, init
		// still logs completion and isReady stays false.
		if(createDirIfNotExists(this.saveDir)) {
			ArxLiveEditApplet.isInitialized = true;
		}
		System.out.println("[init]: Initialization complete.");
	}

	public static boolean isReady() {
		return ArxLiveEditApplet.isInitialized;
	}

	public boolean fileExists() {
		boolean retval = false;

		try {

			String fname = localFilePath();

			System.out.println("[fileExists]: Checking existence of file: " + fname);

			File tmpFile = new File(fname);

			System.out.println("[fileExists]: Checking for existence of file: " + fname);
			ArxLiveEditFileExistsChecker req = new ArxLiveEditFileExistsChecker(tmpFile);

			// The checker stores its answer in a field, so it is read only after doPrivileged
			// returns; any exception, including a rejected name from localFilePath, yields false.
			AccessController.doPrivileged(req);
			retval = req.fileExists();

		} catch(Exception e) {
			System.err.println("[checkIn]: Caught Exception: " + e.getMessage());
		}

		return retval;

	}

	public boolean checkOut() {
		boolean retval = false;
		try {

			String fname = localFilePath();
			System.out.println("[checkOut]: Attempting to download file: " + fname);

			// A download of zero bytes counts as failure, so the editor is never opened on an
			// empty file.
			if(downloadFile(this.downloadUrl, fname) == false) {
				retval = false;
				System.out.println("[checkOut]: returning " + retval);
				return retval;
			}

			System.out.println("[checkOut]: File saved, opening file...");

			// openFile only reports that the program was launched; the user edits afterwards and
			// calls checkIn later to upload.
			if(openFile(fname) == false) {
				retval = false;
				System.out.println("[checkOut]: returning " + retval);
				return retval;
			}

			retval = true;

		} catch(Exception e) {
			System.err.println("[checkOut]: Caught Exception: " + e.getMessage());
			retval = false;
			System.out.println("[checkOut]: returning " + retval);
			return retval;
		}

		System.out.println("[checkOut]: returning " + retval);
		return retval;
	}

	public boolean checkIn() {

		// Nothing is uploaded unless an earlier checkOut left the local file in place; this is
		// also false when localFilePath rejects the name.
		if(fileExists() == false) {
			return false;
		}

		try {

			String fname = localFilePath();
			System.out.println("[checkIn]: Attempting to upload file: " + fname);

			if(uploadFile(this.uploadUrl, fname, this.fileName,
				this.attachmentId, this.fileLabel, this.description) == false) {
				System.out.println("[checkIn]: Failed to upload file.");
				return false;
			} else {

				//
				// Delete the file
				//

				try {

					File tmpFile = new File(fname);

					System.out.println("[checkIn]: Attempting to delete file: " + fname);
					// Deletion runs only after a successful upload, so a failed upload keeps the
					// edited copy for another attempt.
					AccessController.doPrivileged(
						new ArxLiveEditFileDeleter(tmpFile));

					System.out.println("[checkIn]: Done");
					return true;

				} catch(Exception e) {
					System.err.println("[checkIn]: Caught Exception: " + e.getMessage());
					// The upload already succeeded, so a failure to delete the local copy still
					// reports success.
					return true;
				}

			}
		} catch(Exception e) {
			System.err.println("[checkIn]: Caught Exception (outer): " + e.getMessage());
			return false;
		}
	}

	private boolean uploadFile(String uploadUrl, String localFile,
		String clientFileName, String attachmentId,
		String fileLabel, String description) {

		try {

			URLConnection conn = new URL(uploadUrl).openConnection();
			conn.setDoOutput(true);
			// The hex clock value separates all three parts and, with a trailing --, ends the
			// body; for example a clock of 255 ms would give the boundary ff.
			String boundary = Long.toHexString(System.currentTimeMillis());
			String charset = "ISO-8859-1";

			conn.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + boundary);

			PrintWriter writer = null;
			boolean uploadComplete = false;
			try {

				// println is overridden to emit CRLF, because multipart headers and boundaries
				// must end in \r\n whatever the platform line separator is.
				writer = new PrintWriter(new OutputStreamWriter(
					conn.getOutputStream(), charset)) {
					public void println() {
						write("\r\n");
					}
				};
				writer.println("--" + boundary);
				writer.println("Content-Disposition: form-data; " +
					"name=\"fileLabel\"");
				writer.println("Content-Type: text/plain; " +
					"charset=" + charset);
				writer.println();
				writer.println(fileLabel);
				writer.println("--" + boundary);
				writer.println("Content-Disposition: form-data; " +
					"name=\"description\"");
				writer.println("Content-Type: text/plain; " +
					"charset=" + charset);
				writer.println();
				writer.println(description);

				File binaryFile = new File(localFile);
				writer.println("--" + boundary);
				writer.println("Content-Disposition: form-data; name=\"file1_" +
					attachmentId + "\"; filename=\"" + clientFileName + "\"");

				// The part's type is guessed from the local file's extension, while its filename
				// header carries clientFileName.
				writer.append("Content-Type: " +
				URLConnection.guessContentTypeFromName(binaryFile.getName())).
				append("\r\n");

				writer.append("Content-Transfer-Encoding: binary");
				writer.println();
				// This blank line ends the file part's headers; flushing pushes the buffered text
				// to the connection before the uploader writes raw bytes straight to
				// conn.getOutputStream(), keeping the headers ahead of the content.
				writer.append("\r\n").flush();

				System.out.println("[uploadFile]: Preparing to read file: " + localFile);
				ArxLiveEditFileUploader req = new ArxLiveEditFileUploader(binaryFile, conn.getOutputStream());

				System.out.println("[uploadFile]: Attempting to read file: " + localFile);
				AccessController.doPrivileged(req);
				System.out.println("[uploadFile]: Read complete");
				uploadComplete = req.uploadComplete();

				conn.getOutputStream().flush();

				// The writer was bypassed during the copy, so this CRLF lands after the flushed
				// file bytes and ends them before the closing boundary.
				writer.append("\r\n").flush();
				writer.println("--" + boundary + "--");
			} finally {
				if (writer != null) {
					// Closing the writer also closes the connection's output stream, finishing the
					// request body before the response code is read.
					writer.close();
				}
			}

			// If the uploader could not open or copy the file, the response is never read and the
			// method falls through to return false.
			if(uploadComplete == true) {
				System.out.println("[uploadFile]: Uploading file");
				// getResponseCode sends the request and waits for the reply; the cast needs an
				// http or https URL, otherwise the ClassCastException is caught below as false.
				// Only 200 counts as success.
				int responseCode = ((HttpURLConnection)conn).getResponseCode();
				System.out.println("[uploadFile]: Got response code: " + responseCode);
				if(responseCode == HttpURLConnection.HTTP_OK) {
					System.out.println("[uploadFile]: Upload successful");
					return true;
				} else {
					System.out.println("[uploadFile]: Upload failed");
					return false;
				}
			}
		} catch(Exception e) {
			System.err.println("Caught IOException: " + e.getMessage());
			return false;
		}

		System.out.println("[uploadFile]: Returning false");
		return false;
	}

	private boolean openFile(String fname) {

		System.out.println("[openFile]: Enter openFile()");
		boolean isComplete = false;

		File launchFile = new File(fname);
		System.out.println("[openFile]: File object created");

		try {

			System.out.println("[openFile]: Launching editor");
			ArxLiveEditFileLauncher req = new ArxLiveEditFileLauncher(launchFile);
			AccessController.doPrivileged(req);
			isComplete = req.isComplete();

			System.out.println("[openFile]: Done");
			// true only if the desktop open call did not throw.
			return isComplete;

		} catch(Exception e) {
			System.err.println("Caught Exception: " + e.getMessage());
		}

		return isComplete;
	}

	private boolean downloadFile(String downloadUrl, String fname) {

		System.out.println("[downloadFile]: Enter downloadFile()");

		InputStream in  = null;
		OutputStream out = null;
		long totalBytes = 0;

		try {

			System.out.println("[downloadFile]: Opening output file...");

			// If the output file cannot be opened, the copy is skipped, totalBytes stays 0 and the
			// method returns false.
			ArxLiveEditOutputStreamOpener req = new ArxLiveEditOutputStreamOpener(fname);
			AccessController.doPrivileged(req);

			if(req.isComplete() && req.getOutputStream() != null) {
				out = req.getOutputStream();

				System.out.println("[downloadFile]: File is open...");

				in = (new URL(downloadUrl)).openConnection().getInputStream();
				int length = -1;
				byte[ ] buffer = new byte[1024];
				System.out.println("[downloadFile]: Writing file contents.");
				// Copies in 1024-byte chunks; e.g. a 2500-byte response takes reads of 1024, 1024
				// and 452, so totalBytes ends at 2500.
				while( (length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
					totalBytes += length;
				}

				// req.close() clears only the opener's reference; out still points at the same
				// stream and is closed again in finally.
				req.close();
				System.out.println("[downloadFile]: " + fname + "\t" + totalBytes);
			}

		} catch(Exception e) {
			System.out.println("[downloadFile]: caught exception: " + e.getMessage());
			e.printStackTrace();
			System.out.println("[downloadFile]: returning " + false);
			return false;
		} finally {
			try {
				if(in != null) {
					System.out.println("[downloadFile]: Closing input stream");
					in.close();
					in = null;
				}
				if(out != null) {
					System.out.println("[downloadFile]: Closing output stream");
					out.close();
					out = null;
				}
			} catch(Exception e) {
				System.out.println("[downloadFile]: caught Exception (finally)");
				e.printStackTrace();
				System.out.println("[downloadFile]: returning " + false);
				// A return from finally replaces the earlier result, so a close failure turns a
				// completed download into false.
				return false;
			}
		}

		System.out.println("[downloadFile]: returning " + (totalBytes > 0));
		return (totalBytes > 0);
	}

	private String localFilePath() {
		// Requires the resolved file's parent to be saveDir itself. E.g. attachmentId 12 and
		// fileName report.docx give saveDir/12_report.docx and pass; fileName a/b.txt gives parent
		// 12_a and throws.
		Path base = new File(this.saveDir).toPath().normalize();
		Path target = base.resolve(this.attachmentId + "_" + this.fileName).normalize();
		if(!base.equals(target.getParent())) {
			throw new IllegalArgumentException("Invalid file name: " + this.fileName);
		}
		return target.toString();
	}

	private static boolean createDirIfNotExists(String dirname) {
		System.out.println("[createDirIfNotExists]: Checking working directory... " + dirname);
		File saveDir = new File(dirname);

		System.out.println("[createDirIfNotExists]: Created file object... " + saveDir);
		ArxLiveEditDirectoryChecker req = new ArxLiveEditDirectoryChecker(saveDir);
		AccessController.doPrivileged(req);

		// The result says whether the directory is present after the check or mkdirs; the value
		// run returns is not used.
		return req.dirExists();
	}
}
