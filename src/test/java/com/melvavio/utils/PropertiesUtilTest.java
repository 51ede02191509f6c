/*
 * Builds PropertiesUtil from files in a temporary folder to check how it merges them. Files given
 * as dirs are read after the locations, so their value wins for a shared key while keys found only
 * in a location stay; a missing key reads as an empty string. With no dirs, a .properties file in
 * a subfolder of the location's folder is picked up and wins, while a .txt file there is not read,
 * and reload reads the files again.
 */
package com.melvavio.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class PropertiesUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String path, String content) throws IOException {
		File f = new File(folder.getRoot(), path);
		// Creates the subfolders the path names, such as conf/sub, before writing.
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(content);
		w.close();
		return f;
	}

	private static PropertiesUtil merged(File[] locations, File[] dirs) throws IOException {
		PropertiesUtil util = new PropertiesUtil();
		util.setLocations(resources(locations));
		util.setDirs(resources(dirs));
		util.mergeProperties();
		return util;
	}

	private static Resource[] resources(File[] files) {
		// Null stays null, so merged(..., null) sets no dirs at all, the case the second test
		// needs.
		if (files == null) {
			return null;
		}
		Resource[] result = new Resource[files.length];
		for (int i = 0; i < files.length; i++) {
			result[i] = new FileSystemResource(files[i]);
		}
		return result;
	}

	@Test
	public void dirsComeAfterLocationsAndMissingKeysAreEmpty() throws IOException {
		File a = write("conf/a.properties", "k=a\nonlyA=1\n");
		File b = write("extra/b.properties", "k=b\n");
		PropertiesUtil util = merged(new File[] { a }, new File[] { b });
		assertEquals("b", util.getProperty("k"));
		assertEquals("1", util.getProperty("onlyA"));
		assertEquals("", util.getProperty("missing"));
	}

	@Test
	public void withoutDirsTheFirstLocationsFolderIsScannedAndReloadReadsAgain() throws IOException {
		File a = write("conf/a.properties", "k=a\nonlyA=1\n");
		File c = write("conf/sub/c.properties", "k=c\n");
		write("conf/sub/ignored.txt", "onlyA=2\n");
		PropertiesUtil util = merged(new File[] { a }, null);
		assertEquals("c", util.getProperty("k"));
		assertEquals("1", util.getProperty("onlyA"));

		// After reload the changed file is read again, so the new value c2 wins.
		write("conf/sub/c.properties", "k=c2\n");
		util.reload();
		assertEquals("c2", util.getProperty("k"));
	}
}
