/*
 * Base controller for QE volume viewers: a subclass supplies the title, the kind of renderer list,
 * the status and where the volume comes from, and this class keeps the list on disk and draws it.
 * reloadResult first reads the list from the property file, or makes the initial one, and tells
 * the listener. It then writes the list back and draws the points that pass its isovalue. The
 * volume comes from getVolume3DData, or, when that gives null, from the cube file named by
 * getCubeFileName after convertCubeFile.
 */
package jalvazo.app.project.viewer.result.qe.volume3d;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultViewer;
import jalvazo.app.project.viewer.result.volume3d.NLFXVolume3DViewerController;
import jalvazo.app.project.viewer.result.volume3d.render.Volume3DRendererList;
import jalvazo.project.property.qe.QEProjectProperty;
import jalvazo.project.property.qe.volume3d.QEProjectVolume3D;
import jalvazo.project.property.qe.volume3d.QEVolume3DData;

import java.io.File;
import java.io.IOException;

/**
 * The controller of a viewer of a QE project's volume: its renderer list is kept in the project
 * folder (volume3d_<title>.json), read again when the viewer reloads, and its volume is drawn over
 * the atoms.
 * @param <R> the renderer list
 * @param <S> the status of the project's volume results
 */
public abstract class QEFXVolume3DViewerController<R extends Volume3DRendererList, S>
        extends NLFXVolume3DViewerController<R> implements NLFXResultViewer.ReloadableController {

    private static final String PROPERTY_PREFIX = "volume3d_";

    private static final String PROPERTY_SUFFIX = ".json";

    /**
     * Told when the renderer list has been read again or changed by the controller.
     */
    @FunctionalInterface
    public static interface OnRendererRefreshed {
        /**
         * Receives the new list instance made on each refresh, so a listener holding the previous
         * instance must switch to this one.
         */
        public abstract void onVolume3DRendererRefreshed(Volume3DRendererList rendererList);
    }

    private QEProjectProperty projectProperty;

    private QEProjectVolume3D projectVolume3D;

    /**
     * Null until the first refreshRendererList; replaced by a new instance on every refresh.
     */
    protected R rendererList;

    protected File propertyFile;

    protected OnRendererRefreshed onRendererRefreshed;

    protected QEFXVolume3DViewerController(NLFXProjectController projectController, QEProjectProperty projectProperty) {
        super();

        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        File directory = projectProperty.getDirectory();
        // getTitle is called here, inside the base constructor, so a subclass's version must not
        // depend on its own fields, which are not yet set. For example, a title "Wave Function" is
        // lowered to "wave function", and each run of non-word characters becomes "_", giving
        // volume3d_wave_function.json.
        String name = this.getTitle().trim().toLowerCase().replaceAll("\\W+", "_");

        this.projectProperty = projectProperty;
        // Made once for the folder and passed to getVolume3DData on every reload.
        this.projectVolume3D = new QEProjectVolume3D(directory);
        this.rendererList = null;
        this.propertyFile = new File(directory, PROPERTY_PREFIX + name + PROPERTY_SUFFIX);
        this.onRendererRefreshed = null;
    }

    public void setOnRendererRefreshed(OnRendererRefreshed onRendererRefreshed) {
        this.onRendererRefreshed = onRendererRefreshed;
    }

    public abstract String getTitle();

    protected abstract R createRendererList();

    /**
     * @return the list used when none is kept in the project
     */
    protected R createInitialRendererList() {
        return this.createRendererList();
    }

    protected abstract S getProjectVolume3DStatus(QEProjectProperty projectProperty);

    protected S getProjectVolume3DStatus() {
        return this.getProjectVolume3DStatus(this.projectProperty);
    }

    /**
     * @return the volume chosen by the renderer list; null to read the cube file of getCubeFileName
     */
    protected abstract QEVolume3DData getVolume3DData(QEProjectVolume3D projectVolume3D);

    /**
     * @return the name of the project's cube file shown when getVolume3DData gives none; null: none
     */
    public abstract String getCubeFileName();

    /**
     * @return the file to read for the cube file (the file itself when it needs no conversion)
     */
    protected abstract File convertCubeFile(File file);

    @Override
    public void reloadResult() {
        // Reading before writing lets the file's settings win over the list in memory. The write
        // then creates the file with the initial settings when none existed.
        this.refreshRendererList();
        this.reloadRendererList();
    }

    /**
     * Reads the renderer list from the property file (the initial list when there is none) and
     * tells the listener.
     */
    protected void refreshRendererList() {
        R rendererList = this.createInitialRendererList();
        if (this.propertyFile != null && this.propertyFile.isFile()) {
            try {
                // When reading fails, the error is printed and the initial list is kept, so the
                // viewer still draws with its default settings.
                rendererList.readFile(this.propertyFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.rendererList = rendererList;
        if (this.onRendererRefreshed != null) {
            this.onRendererRefreshed.onVolume3DRendererRefreshed(this.rendererList);
        }
    }

    /**
     * Keeps the renderer list in the property file and draws its volume.
     */
    protected void reloadRendererList() {
        if (this.rendererList != null && this.propertyFile != null) {
            try {
                // A failed write is only printed; drawing goes on with the list in memory.
                this.rendererList.writeFile(this.propertyFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        QEVolume3DData volume3DData = this.getVolume3DData(this.projectVolume3D);
        // Falls back to the cube file only when the subclass supplies no volume.
        if (volume3DData == null) {
            volume3DData = this.readCubeFile();
        }

        double[][] points = null;
        // With no volume or no list, points stay null and showVolumePoints clears the drawing.
        if (volume3DData != null && this.rendererList != null) {
            points = volume3DData.listPoints(this.rendererList.getIsovalue());
        }

        this.showVolumePoints(this.rendererList, points);
        System.out.println("[Volume3D] " + this.getTitle() + ": " + (points == null ? 0 : points.length) + " points shown");
    }

    private QEVolume3DData readCubeFile() {
        String name = this.getCubeFileName();
        name = name == null ? null : name.trim();
        if (name == null || name.isEmpty()) {
            return null;
        }

        // The name is resolved in the project folder. convertCubeFile may return another file, and
        // a null or absent result means there is no volume.
        File file = this.convertCubeFile(new File(this.projectProperty.getDirectory(), name));
        if (file == null || !file.isFile()) {
            return null;
        }

        try {
            return new QEVolume3DData(file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
