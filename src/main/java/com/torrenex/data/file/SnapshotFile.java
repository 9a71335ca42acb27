package com.torrenex.data.file;

import java.io.File;

/**
 * The files of snapshots, kept in the snapshot directory.
 */
public class SnapshotFile {
	private static volatile File snapshotDirectory;

	public static void setSnapshotDirectory(File directory) {
		snapshotDirectory = directory;
	}
}
