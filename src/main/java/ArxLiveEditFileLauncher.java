/*
 * Asks the desktop to open a file with the program the system associates with it, recording
 * whether the request went through.
 */
import java.awt.Desktop;
import java.io.File;
import java.security.PrivilegedAction;

class ArxLiveEditFileLauncher implements PrivilegedAction {

	private File launchFile;
	private boolean isComplete;

	public boolean isComplete() {
		return this.isComplete;
	}

	public ArxLiveEditFileLauncher(final File launchFile) {
		this.launchFile = launchFile;
		this.isComplete = false;
	}

	public Object run() {
		try {

			System.out.println("[ArxLiveEditFileLauncher]: Launching file");
			// Returns once the program is started, without waiting for editing to end; an
			// unsupported desktop or a missing association throws and leaves isComplete false.
			Desktop.getDesktop().open(this.launchFile);
			this.isComplete = true;
			System.out.println("[ArxLiveEditFileLauncher]: Done.");
		} catch(Exception e) {
			System.out.println("[ArxLiveEditFileLauncher:run()]: Caught exception: " + e.getMessage());
		}
		return this.launchFile;
	}

}
