/*
 * Shows a result folder as a JavaFX tree of File items. The whole tree is built recursively once,
 * in the constructor, so files added later appear only in a tree made afterwards. The root starts
 * expanded, and each cell shows just the file's name instead of its full path.
 */
package jalvazo.app.project.editor.result;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * The files of a project's result folder, as a tree read when it is made.
 */
public abstract class NLFXResultFileTree extends TreeView<File> {

    /**
     * @throws IOException when the result folder does not exist
     */
    protected NLFXResultFileTree(File directory) throws IOException {
        super();

        // A null argument or a path that is not a directory stops construction, instead of giving
        // an empty tree.
        if (directory == null || !directory.isDirectory()) {
            throw new IOException("no result folder: " + directory);
        }

        TreeItem<File> root = createItem(directory);
        root.setExpanded(true);
        this.setRoot(root);

        this.setCellFactory(treeView -> new TreeCell<File>() {
            @Override
            protected void updateItem(File file, boolean empty) {
                super.updateItem(file, empty);
                this.setText(empty || file == null ? null : file.getName());
            }
        });
    }

    private static TreeItem<File> createItem(File file) {
        TreeItem<File> item = new TreeItem<File>(file);

        // listFiles returns null for a plain file, so such an item stays a leaf. Children are
        // sorted in File's natural order, by path name.
        File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File child : files) {
                item.getChildren().add(createItem(child));
            }
        }

        return item;
    }
}
