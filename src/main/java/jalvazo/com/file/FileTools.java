/*
 * Copies and deletes files and directory trees through java.nio.file, and every existence check
 * and copy is told not to follow links. The tree operations use Files.walkFileTree: the copy makes
 * each directory before its entries, and the delete removes the entries before their directory. A
 * null or missing argument, or a refused overwrite, gives false. I/O failures come out as
 * IOException, possibly after part of the work is done.
 */
package jalvazo.com.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Copies and deletes files and whole directory trees. Symbolic links are copied and deleted as
 * links, never followed. File attributes (such as the executable bit) are copied.
 */
public final class FileTools {

	private FileTools() {
	}

	/**
	 * REPLACE_EXISTING is added only with overwrite; without it, Files.copy throws
	 * FileAlreadyExistsException on an existing target.
	 */
	private static CopyOption[] copyOptions(boolean overwrite) {
		if (overwrite) {
			return new CopyOption[] { LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING };
		} else {
			return new CopyOption[] { LinkOption.NOFOLLOW_LINKS, StandardCopyOption.COPY_ATTRIBUTES };
		}
	}

	/**
	 * A broken link counts as existing, because the link itself is tested, not its target.
	 */
	private static boolean exists(Path path) {
		return Files.exists(path, LinkOption.NOFOLLOW_LINKS);
	}

	/**
	 * Copies one file. Without overwrite, an existing dstFile is left as it is and gives false.
	 * False also when srcFile is not a file.
	 */
	public static boolean copyFile(File srcFile, File dstFile, boolean overwrite) throws IOException {
		// isFile follows links, so a link to a file passes here and is then copied as the link
		// itself.
		if (srcFile == null || dstFile == null || !srcFile.isFile()) {
			return false;
		}

		// The check and the copy are separate steps, so a file that appears between them makes
		// Files.copy throw.
		if (!overwrite && exists(dstFile.toPath())) {
			return false;
		}

		Files.copy(srcFile.toPath(), dstFile.toPath(), copyOptions(overwrite));
		return true;
	}

	/**
	 * Copies srcFile, a file or a whole directory tree, to dstFile, making directories as needed.
	 * Without overwrite, the copy stops with false at the first file that already exists.
	 */
	public static boolean copyAllFiles(File srcFile, File dstFile, boolean overwrite) throws IOException {
		if (srcFile == null || dstFile == null || !exists(srcFile.toPath())) {
			return false;
		}

		Path srcRoot = srcFile.toPath();
		Path dstRoot = dstFile.toPath();
		CopyOption[] options = copyOptions(overwrite);
		// A one-element array so the anonymous visitor can change it; it turns false only on a
		// refused overwrite.
		boolean[] status = { true };

		// The walk does not follow links, so a link to a directory reaches visitFile and is copied
		// as a link.
		Files.walkFileTree(srcRoot, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// relativize and resolve map src/a/b to dst/a/b. For the root itself the relative
				// path is empty, which gives dstRoot. createDirectories accepts folders that
				// already exist, so copying into an existing tree works.
				Files.createDirectories(dstRoot.resolve(srcRoot.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				// When srcFile is a plain file, the relative path is empty and target is dstFile
				// itself; its parent folder is not made.
				Path target = dstRoot.resolve(srcRoot.relativize(file));
				if (!overwrite && exists(target)) {
					// Files already copied stay where they are, so false can come with a partial
					// copy.
					status[0] = false;
					return FileVisitResult.TERMINATE;
				}

				Files.copy(file, target, options);
				return FileVisitResult.CONTINUE;
			}
		});

		return status[0];
	}

	/**
	 * Deletes file, or a directory with everything in it. With contentsOnly, a directory is emptied
	 * but kept. True when nothing of it is left (also when it did not exist).
	 */
	public static boolean deleteAllFiles(File file, boolean contentsOnly) throws IOException {
		if (file == null) {
			return false;
		}

		Path root = file.toPath();
		if (!exists(root)) {
			return true;
		}

		Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
				// This also deletes a root that is a plain file, even with contentsOnly, since
				// only postVisitDirectory spares the root.
				Files.delete(path);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
				if (e != null) {
					// Rethrowing an error from reading the directory stops the walk with that
					// IOException.
					throw e;
				}

				// contentsOnly spares only the root; the directories inside it are still removed.
				if (!(contentsOnly && dir.equals(root))) {
					Files.delete(dir);
				}
				return FileVisitResult.CONTINUE;
			}
		});

		return contentsOnly || !exists(root);
	}
}
