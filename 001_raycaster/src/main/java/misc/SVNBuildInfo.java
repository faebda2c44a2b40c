package misc;

/**
 * Build information shown in the window title.
 */
public class SVNBuildInfo {

	public static final String revisionNumber = "git";
	public static final String timeStamp = "2026-12";
}
