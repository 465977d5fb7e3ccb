/*
 * Tests whether a file exists and keeps the answer for the caller to read through fileExists()
 * after run returns. Any exception during the check leaves the answer false.
 */
import java.io.File;
import java.security.PrivilegedAction;

class ArxLiveEditFileExistsChecker implements PrivilegedAction {

	private File theFile;
	private boolean fileExists;

	public boolean fileExists() {
		return this.fileExists;
	}

	public ArxLiveEditFileExistsChecker(final File theFile) {
		this.theFile = theFile;
		this.fileExists = false;
	}

	public Object run() {
		try {
			System.out.println("[ArxLiveEditFileExistsChecker]: Starting");
			if(this.theFile.exists()) {
				this.fileExists = true;
				System.out.println("[ArxLiveEditFileExistsChecker]: File exists");
			} else {
				System.out.println("[ArxLiveEditFileExistsChecker]: File does not exist");
			}
		} catch(Exception e) {
			System.out.println("[ArxLiveEditFileExistsChecker:run()]: Caught exception: " + e.getMessage());
		}
		System.out.println("[ArxLiveEditFileExistsChecker]: Complete");
		// The caller ignores this return value; only the fileExists field carries the result.
		return this.theFile;
	}

}
