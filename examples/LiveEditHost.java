/*
 * Stand-in for the browser's Java plug-in and the page's script, which can no longer be had:
 * it creates ArxLiveEditApplet, calls init(), sets the public fields and calls one method.
 * Run it from the project's root after the build:
 *   xvfb-run -a java -cp target/classes examples/LiveEditHost.java ACTION ATTACHMENT_ID FILE_NAME DOWNLOAD_URL UPLOAD_URL FILE_LABEL DESCRIPTION
 * where ACTION is exists, checkout or checkin.
 */
public class LiveEditHost {

	public static void main(String[] args) {
		if(args.length != 7) {
			System.err.println("usage: LiveEditHost exists|checkout|checkin ATTACHMENT_ID FILE_NAME DOWNLOAD_URL UPLOAD_URL FILE_LABEL DESCRIPTION");
			System.exit(2);
		}
		ArxLiveEditApplet applet = new ArxLiveEditApplet();
		applet.init();
		System.out.println("isReady: " + ArxLiveEditApplet.isReady());

		applet.attachmentId = args[1];
		applet.fileName = args[2];
		applet.downloadUrl = args[3];
		applet.uploadUrl = args[4];
		applet.fileLabel = args[5];
		applet.description = args[6];

		boolean result;
		switch(args[0]) {
			case "exists": result = applet.fileExists(); break;
			case "checkout": result = applet.checkOut(); break;
			case "checkin": result = applet.checkIn(); break;
			default:
				System.err.println("ACTION is exists, checkout or checkin, not " + args[0]);
				System.exit(2);
				return;
		}
		System.out.println(args[0] + ": " + result);
		// the applet's AWT and desktop threads would keep the JVM running
		System.exit(0);
	}
}
