package com.evbetia.player.platform.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class JavaFileUtil {

	/**
	 * Total size in bytes of the regular files under the folder, sub folders included.
	 */
	public static long getFolderSize(Path folder) throws IOException {
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
		}
	}
}
