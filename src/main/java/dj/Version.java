package dj;

/**
 * The client's version and build date. Both are fields of the CONNECTED line,
 * so neither may hold a backquote or a newline.
 */
public class Version {

    private static final String VERSION = "1.1.10";
    private static final String BUILD_DATE = "2026-12-17";

    public static String getVersion() {
	return VERSION;
    }

    public static String getBuildDate() {
	return BUILD_DATE;
    }

    /**
     * True only when stable is strictly newer than this version: major, then
     * minor, then dot; a missing dot counts as 0.
     */
    public static boolean isNewVersionAvailable(String stable) {
	int[] mine = parse(VERSION);
	int[] other = parse(stable);
	if (other == null) {
	    return false;
	}
	for (int i = 0; i < 3; i++) {
	    if (other[i] != mine[i]) {
		return other[i] > mine[i];
	    }
	}
	return false;
    }

    private static int[] parse(String version) {
	String[] s = version.trim().split("[.]");
	if (s.length < 2) {
	    return null;
	}
	try {
	    return new int[] { Integer.parseInt(s[0]), Integer.parseInt(s[1]),
		s.length >= 3 ? Integer.parseInt(s[2]) : 0 };
	} catch (NumberFormatException e) {
	    return null;
	}
    }
}
