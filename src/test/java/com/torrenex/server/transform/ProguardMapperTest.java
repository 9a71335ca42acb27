package com.torrenex.server.transform;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Maps the names of a small obfuscated program back through the two transformer plugins.
 */
public class ProguardMapperTest {
	private final ServerClassTransformer classes = new ServerClassTransformer();
	private final ServerMethodTransformer methods = new ServerMethodTransformer();

	private static File mappingFile(String content) throws Exception {
		File file = File.createTempFile("mapping", ".txt");
		Files.writeString(file.toPath(), content);
		return file;
	}

	@Test
	public void mapsClassesOverloadsAndArrays() throws Exception {
		ProguardMapper.load(mappingFile("com.example.Shop -> a.b:\n"
				+ "    java.lang.String name -> a\n"
				+ "    \n"
				+ "    1:3:void buy(com.example.Item) -> a\n"
				+ "    4:6:void buy(com.example.Item[],int) -> a\n"
				+ "    7:9:com.example.Item[] items() -> b\n"
				+ "    10:12:int[] prices(int[]) -> c\n"
				+ "com.example.Item -> a.c:\n"));
		assertEquals("com.example.Shop", classes.transform("a.b"));
		assertEquals("com.example.Item", classes.transform("a.c"));
		assertEquals("x.Unknown", classes.transform("x.Unknown"));
		assertEquals("buy", methods.transformMethod("a.b", "a", "(La/c;)V"));
		assertEquals("buy", methods.transformMethod("a.b", "a", "([La/c;I)V"));
		assertEquals("items", methods.transformMethod("a.b", "b", "()[La/c;"));
		assertEquals("prices", methods.transformMethod("a.b", "c", "([I)[I"));
		assertEquals("a", methods.transformMethod("a.b", "a", "(I)V"));
		assertEquals("z", methods.transformMethod("a.b", "z", "()V"));
	}

	@Test
	public void missingOrBrokenFileLeavesNamesUnchanged() throws Exception {
		ProguardMapper.load(mappingFile("not a mapping\n\u0000\u0001 ->\n"));
		assertEquals("q.r", classes.transform("q.r"));
		File missing = new File("missing-mapping.txt");
		ProguardMapper.load(missing);
		assertEquals("m", methods.transformMethod("q.r", "m", "()V"));
	}
}
