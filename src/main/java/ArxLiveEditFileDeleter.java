/*
 * Deletes a file if it exists, logging and swallowing any exception; it reports nothing back, and
 * run returns the File it was given.
 */
import java.io.File;
import java.security.PrivilegedAction;

class ArxLiveEditFileDeleter implements PrivilegedAction {

	private File theFile;

	public ArxLiveEditFileDeleter(final File theFile) {
		this.theFile = theFile;
	}

	public Object run() {
		try {
			System.out.println("[ArxLiveEditFileDeleter]: Starting");
			if(this.theFile.exists()) {
				System.out.println("[ArxLiveEditFileDeleter]: Deleting file");
				this.theFile.delete();
				System.out.println("[ArxLiveEditFileDeleter]: File deleted");
			}
		} catch(Exception e) {
			System.out.println("[ArxLiveEditFileDeleter:run()]: Caught exception: " + e.getMessage());
		}
		System.out.println("[ArxLiveEditFileDeleter]: Complete");
		return this.theFile;
	}

}
