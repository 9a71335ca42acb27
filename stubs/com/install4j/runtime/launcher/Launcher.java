// Stand-in for install4j's launcher runtime (its maker's, not served by any registry): only the
// member the server calls. A server started by this project's command is never an installed
// service, unless -Dtorrenex.service=true says so.
package com.install4j.runtime.launcher;

public class Launcher {
	public static boolean isService() {
		return Boolean.getBoolean("torrenex.service");
	}
}
