/*
 * Shows a tree view whose hidden root holds the projects folder, expanded, followed by any model
 * files or folders opened from outside it. Folder items list their children lazily on the first
 * call to getChildren, so only what is expanded touches the disk; refreshFile relists a folder
 * only if it was already listed. A double click passes the selected file to openFile, which hands
 * a model file, or a direct child folder of the projects folder, to the main controller and
 * ignores everything else.
 */
package jalvazo.app.explorer;

import jalvazo.app.NLFXMainController;
import jalvazo.atoms.reader.AtomsReader;
import jalvazo.com.env.Environments;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * The explorer on the left of the main window: a tree of the projects folder and of the model
 * files opened from elsewhere. A double click on a model file or a project folder opens it as a
 * project.
 */
public class NLFXExplorer {

    private static final double WIDTH = 240.0;

    /**
     * A file; a folder lists its files (hidden ones left out) when first opened.
     */
    private static final class FileItem extends TreeItem<File> {

        /**
         * Set before the first listing, so the listing runs once per item unless refreshFile calls
         * list again.
         */
        private boolean listed;

        private FileItem(File file) {
            super(file);
            this.listed = false;
        }

        @Override
        public boolean isLeaf() {
            // A folder is never a leaf, even when empty, so it keeps its expand arrow; a file that
            // no longer exists counts as a leaf because isDirectory is false for it.
            return !this.getValue().isDirectory();
        }

        @Override
        public ObservableList<TreeItem<File>> getChildren() {
            // The tree asks for children often; the flag keeps the disk read to the first ask.
            if (!this.listed) {
                this.listed = true;
                this.list();
            }

            return super.getChildren();
        }

        private void list() {
            // Names that start with a dot are left out, as well as files the system reports
            // hidden; listFiles gives null when the folder cannot be read, and that is treated as
            // empty.
            File[] files = this.getValue().listFiles(file -> !file.isHidden() && !file.getName().startsWith("."));
            files = files == null ? new File[0] : files;
            // Folders come first, since false sorts before true for !isDirectory, then files sort
            // by name: e.g. [b.txt, c/, a/] becomes [a/, c/, b.txt].
            Arrays.sort(files, Comparator.comparing((File file) -> !file.isDirectory()).thenComparing(File::getName));

            // Goes through super.getChildren so the overriding getChildren is not entered again;
            // clearing drops the old items, along with any expansion below them.
            super.getChildren().clear();
            for (File file : files) {
                super.getChildren().add(new FileItem(file));
            }
        }
    }

    private NLFXMainController controller;

    private File projectsDirectory;

    private FileItem projectsItem;

    private TreeView<File> treeView;

    public NLFXExplorer(NLFXMainController controller) {
        if (controller == null) {
            throw new IllegalArgumentException("controller is null.");
        }

        this.controller = controller;
        // Made absolute so that the equals and startsWith comparisons against the absolute files
        // used below can match.
        this.projectsDirectory = new File(Environments.getProjectsPathRegular()).getAbsoluteFile();
        this.projectsItem = new FileItem(this.projectsDirectory);
        this.projectsItem.setExpanded(true);

        // A plain item with no value, hidden by setShowRoot(false); it holds the projects item and
        // each opened file added later.
        TreeItem<File> rootItem = new TreeItem<File>();
        rootItem.getChildren().add(this.projectsItem);

        this.treeView = new TreeView<File>(rootItem);
        this.treeView.setShowRoot(false);
        this.treeView.setPrefWidth(WIDTH);
        this.treeView.setCellFactory(view -> new TreeCell<File>() {
            @Override
            protected void updateItem(File file, boolean empty) {
                super.updateItem(file, empty);
                // A file system root has an empty name, so its path is shown instead.
                this.setText(empty || file == null ? null : (file.getName().isEmpty() ? file.getPath() : file.getName()));
            }
        });
        this.treeView.setOnMouseClicked(event -> {
            // Acts on the selected item; the first click of the pair has already selected it.
            if (event.getClickCount() == 2) {
                TreeItem<File> item = this.treeView.getSelectionModel().getSelectedItem();
                this.openFile(item == null ? null : item.getValue());
            }
        });
    }

    public Node getNode() {
        return this.treeView;
    }

    private void openFile(File file) {
        if (file == null) {
            return;
        }

        // isToBeInstance decides by the file name alone; a folder counts only when it sits
        // directly in the projects folder, so deeper folders and unmatched files do nothing.
        boolean modelFile = file.isFile() && AtomsReader.isToBeInstance(file.getName());
        boolean projectFolder = file.isDirectory() && this.projectsDirectory.equals(file.getAbsoluteFile().getParentFile());
        if (modelFile || projectFolder) {
            this.controller.openProjectFile(file);
        }
    }

    /**
     * Lists the file among the opened files, unless it is already in the tree.
     */
    public void addOpenedFile(File file) {
        if (file == null) {
            return;
        }

        File absFile = file.getAbsoluteFile();
        // Anything at or below the projects folder is already reachable through its item;
        // Path.startsWith compares whole name parts, so a sibling such as projects2 is not taken
        // as inside.
        if (absFile.toPath().startsWith(this.projectsDirectory.toPath())) {
            return;
        }

        // Only top-level entries are compared, so a file inside an opened folder that is already
        // listed still gets its own entry.
        for (TreeItem<File> item : this.treeView.getRoot().getChildren()) {
            if (absFile.equals(item.getValue())) {
                return;
            }
        }

        this.treeView.getRoot().getChildren().add(new FileItem(absFile));
    }

    /**
     * Lists again the files of the folder, or of the folder holding the file; a folder not yet
     * listed in the tree is left to be listed when opened.
     */
    public void refreshFile(File file) {
        if (file == null) {
            return;
        }

        File absFile = file.getAbsoluteFile();
        // For a folder, its own item is sought first and its parent's item as a fallback; for a
        // file, or a path that no longer exists, both searches look for the parent.
        FileItem item = this.findItem(this.projectsItem, absFile.isDirectory() ? absFile : absFile.getParentFile());
        if (item == null) {
            item = this.findItem(this.projectsItem, absFile.getParentFile());
        }

        // An unlisted item is skipped, because its first getChildren reads the disk anyway.
        if (item != null && item.listed) {
            item.list();
        }
    }

    /**
     * Searches only under the given item, and returns early when the file does not lie below that
     * item's path.
     */
    private FileItem findItem(FileItem item, File file) {
        if (file == null || !file.toPath().startsWith(item.getValue().toPath())) {
            return null;
        }

        if (file.equals(item.getValue())) {
            return item;
        }

        // Not descending into unlisted items keeps the search from starting a disk listing through
        // getChildren.
        if (!item.listed) {
            return null;
        }

        for (TreeItem<File> child : item.getChildren()) {
            // The cast holds because list builds every child of a FileItem as a FileItem.
            FileItem found = this.findItem((FileItem) child, file);
            if (found != null) {
                return found;
            }
        }

        return null;
    }
}
