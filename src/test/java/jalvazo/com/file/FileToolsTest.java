/*
 * Checks FileTools copying and deleting files and directory trees inside a temporary folder. The
 * test covers recursive copying, refusal to overwrite unless asked, and deleting a tree either
 * down to an empty directory or entirely.
 */
package jalvazo.com.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {

	@Test
	void copyAndDeleteTrees(@TempDir Path tmp) throws Exception {
		File src = tmp.resolve("src").toFile();
		Files.createDirectories(tmp.resolve("src/sub"));
		Files.writeString(tmp.resolve("src/a.txt"), "A");
		Files.writeString(tmp.resolve("src/sub/b.txt"), "B");

		File dst = tmp.resolve("dst").toFile();
		// The first copy builds dst with its subfolder; copying again without overwrite returns
		// false, and with overwrite returns true.
		assertTrue(FileTools.copyAllFiles(src, dst, false));
		assertEquals("B", Files.readString(tmp.resolve("dst/sub/b.txt")));
		assertFalse(FileTools.copyAllFiles(src, dst, false));
		assertTrue(FileTools.copyAllFiles(src, dst, true));

		File c = tmp.resolve("c.txt").toFile();
		// copyFile follows the same rule: a new target works, an existing one needs the overwrite
		// flag, after which it holds "B".
		assertTrue(FileTools.copyFile(new File(src, "a.txt"), c, false));
		assertFalse(FileTools.copyFile(new File(src, "sub/b.txt"), c, false));
		assertTrue(FileTools.copyFile(new File(src, "sub/b.txt"), c, true));
		assertEquals("B", Files.readString(c.toPath()));

		// With true the directory is emptied but kept; with false src itself is removed.
		assertTrue(FileTools.deleteAllFiles(dst, true));
		assertTrue(dst.isDirectory());
		assertArrayEquals(new String[0], dst.list());
		assertTrue(FileTools.deleteAllFiles(src, false));
		assertFalse(src.exists());
	}
}
