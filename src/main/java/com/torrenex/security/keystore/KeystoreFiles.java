package com.torrenex.security.keystore;

import com.torrenex.core.Config;

import java.io.File;
import java.io.IOException;

/**
 * The keystores of the web server, kept in the keystore folder of the data directory.
 */
public class KeystoreFiles {
	/**
	 * A full path is taken as it is, a plain file name is looked up in the keystore folder.
	 */
	public File getKeystoreFile(String keystoreName) {
		// A relative name such as "server.jks" resolves to the data directory's keystore folder,
		// not to the working directory.
		File file = new File(keystoreName);
		return file.isAbsolute() ? file : new File(new File(Config.getDataDirectory(), "keystore"), keystoreName);
	}

	/**
	 * Creates a keystore with a self-signed certificate for localhost; the store and the key have
	 * the password "torrenex".
	 */
	public void createSelfSignedKeystore(File keystoreFile) throws IOException, InterruptedException {
		// On a first run the keystore folder may not exist yet, and the result of mkdirs is not
		// checked.
		keystoreFile.getParentFile().mkdirs();
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "torrenex", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-storetype", "JKS", "-keystore", keystoreFile.getPath(),
				"-storepass", "torrenex", "-keypass", "torrenex").redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so keytool never blocks on a full pipe.
		// Because stderr is merged, the exception carries keytool's message.
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0)
			throw new IOException("keytool failed: " + output);
	}
}
