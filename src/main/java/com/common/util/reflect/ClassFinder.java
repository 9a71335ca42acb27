/*
 * Lists the classes of one package from every jar or directory where the anchor's class loader
 * finds that package. It then loads each one without initializing it and keeps the concrete,
 * non-interface subtypes of superType, leaving out superType itself.
 */
package com.common.util.reflect;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package, from a class folder or a jar, that are concrete subtypes of a
 * given type.
 */
public class ClassFinder {
	public static <T> List<Class<? extends T>> findClasses(Class<?> anchor, String packageName, Class<T> superType) throws IOException, URISyntaxException, ClassNotFoundException {
		ClassLoader loader = anchor.getClassLoader();
		String path = packageName.replace('.', '/');
		List<String> classNames = new ArrayList<>();
		Enumeration<URL> urls = loader.getResources(path);
		while (urls.hasMoreElements()) {
			URL url = urls.nextElement();
			if (url.getProtocol().equals("jar")) {
				JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
				for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
					String name = entries.nextElement().getName();
					// Keeps only direct entries: for path a/b, a/b/C.class passes but
					// a/b/c/D.class fails, because a '/' after the prefix means a subpackage.
					if (name.startsWith(path + "/") && name.endsWith(".class") && name.indexOf('/', path.length() + 1) < 0)
						classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
				}
			} else {
				// A directory is listed flat, so subpackage folders are skipped; list gives null
				// when the path is not a readable directory, which adds nothing.
				String[] files = new File(url.toURI()).list();
				for (String name : files != null ? files : new String[0]) {
					if (name.endsWith(".class"))
						classNames.add(packageName + "." + name.substring(0, name.length() - 6));
				}
			}
		}
		List<Class<? extends T>> result = new ArrayList<>();
		for (String className : classNames) {
			// Passing false defers static initializers, so scanning runs no class code.
			Class<?> c = Class.forName(className, false, loader);
			if (c != superType && superType.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()) && !c.isInterface())
				result.add(c.asSubclass(superType));
		}
		return result;
	}
}
