package com.torrenex.data.file;

import java.io.File;

/**
 * The files of snapshots, kept in the snapshot directory. Nothing reads the directory back from
 * here, so it is not kept.
 */
public class SnapshotFile {
	/**
	 * The directory is accepted and dropped; a call has no effect.
	 */
	public static void setSnapshotDirectory(File directory) {
	}
}
