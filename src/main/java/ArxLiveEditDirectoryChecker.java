/*
 * Makes sure a directory is present: run checks whether the path exists and, if not, creates it
 * along with any missing parents. The outcome is kept in dirExists for the caller to read once run
 * returns, and run always hands back the same File.
 */
import java.io.File;
import java.security.PrivilegedAction;

class ArxLiveEditDirectoryChecker implements PrivilegedAction {

	private File theDir;

	public boolean dirExists() {
		return this.dirExists;
	}

	private boolean dirExists;

	public ArxLiveEditDirectoryChecker(File theDir) {
		this.theDir = theDir;
		this.dirExists = false;
	}

	public Object run() {
		System.out.println("[createDirIfNotExists]: Checking existence of working directory: " + this.theDir);
		try { if(this.theDir.exists()) {
				System.out.println("[createDirIfNotExists]: Directory " + this.theDir + " exists.");
				this.dirExists = true;
				return this.theDir;
			}
		} catch(Exception e) {
			System.err.println("[createDirIfNotExists]: Caught Exception: " + e.getMessage());
		}

		try {
			System.out.println("[createDirIfNotExists]: Directory " + this.theDir + " does not exist. Creating it.");
			// mkdirs returns false when the directory cannot be created, which leaves the applet's
			// isReady false.
			this.dirExists = this.theDir.mkdirs();
			System.out.println("[createDirIfNotExists]: mkdirs() returned " + this.dirExists);
		} catch (final Exception se) {
			System.err.println("[createDirIfNotExists]: Caught SecurityException: " + se.getMessage());
			return this.theDir;
		}
		return this.theDir;
	}
}
