/*
 * Drives the wave-function volume view: a WaveFunctionsRendererList holds the chosen band, and the
 * band range comes from the project's wave-function status, clamped so its lower end is at least 1
 * and its upper end at least the lower. The first renderer list starts at the first band of the
 * range, setBandIndex accepts only bands inside the range, and refreshRendererList pulls an
 * out-of-range band back into range, saves it and notifies the listener. Volume data is looked up
 * by the current band, so none is returned while the band is negative.
 */
package jalvazo.app.project.viewer.result.qe.volume3d;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.property.qe.QEProjectProperty;
import jalvazo.project.property.qe.QEProjectVolume3DWfcStatus;
import jalvazo.project.property.qe.volume3d.QEProjectVolume3D;
import jalvazo.project.property.qe.volume3d.QEVolume3DData;

import java.io.File;
import java.io.IOException;

public final class QEFXWaveFunctionsViewerController
		extends QEFXVolume3DViewerController<WaveFunctionsRendererList, QEProjectVolume3DWfcStatus> {

	protected QEFXWaveFunctionsViewerController(NLFXProjectController projectController,
			QEProjectProperty projectProperty) {
		super(projectController, projectProperty);
	}

	@Override
	protected WaveFunctionsRendererList createRendererList() {
		return new WaveFunctionsRendererList();
	}

	@Override
	protected WaveFunctionsRendererList createInitialRendererList() {
		WaveFunctionsRendererList rendererList = super.createInitialRendererList();
		int[] bandRange = this.getBandRange();
		if (bandRange != null && bandRange.length > 1) {
			rendererList.setBandIndex(bandRange[0]);
		}

		return rendererList;
	}

	@Override
	protected QEProjectVolume3DWfcStatus getProjectVolume3DStatus(QEProjectProperty projectProperty) {
		return projectProperty == null ? null : projectProperty.getVolume3DWfcStatus();
	}

	@Override
	public String getTitle() {
		return "Wave Function";
	}

	@Override
	protected QEVolume3DData getVolume3DData(QEProjectVolume3D projectVolume3D) {
		// A missing list and the list's default of -1 both give no data, so nothing is looked up
		// until a band is chosen.
		int bandIndex = this.rendererList == null ? -1 : this.rendererList.getBandIndex();
		if (bandIndex < 0) {
			return null;
		}

		return projectVolume3D == null ? null : projectVolume3D.getWfcVolume3DData(bandIndex);
	}

	public int[] getBandRange() {
		QEProjectVolume3DWfcStatus projectVolume3DStatus = this.getProjectVolume3DStatus();
		if (projectVolume3DStatus != null) {
			int[] bandRange = projectVolume3DStatus.getBandRange();
			if (bandRange != null && bandRange.length > 1) {
				int bandMin = bandRange[0];
				int bandMax = bandRange[1];
				// Example: a status range of {0, -3} becomes {1, 1}, while {2, 5} is left as is;
				// the clamped values are written back into the array obtained from the status.
				bandMin = Math.max(bandMin, 1);
				bandMax = Math.max(bandMax, bandMin);
				bandRange[0] = bandMin;
				bandRange[1] = bandMax;
			}
			return bandRange;
		} else {
			return null;
		}
	}

	/**
	 * True whenever a renderer list exists, even if its band is still the default -1.
	 */
	public boolean hasBandIndex() {
		if (this.rendererList != null) {
			return true;
		} else {
			return false;
		}
	}

	public int getBandIndex() {
		// Returns 0, not -1, when no list exists yet.
		return this.rendererList == null ? 0 : this.rendererList.getBandIndex();
	}

	public void setBandIndex(int bandIndex) {
		// Bands are counted from 1; when no range is known, any value of 1 or more is accepted.
		if (bandIndex < 1) {
			return;
		}

		int[] bandRange = this.getBandRange();
		if (bandRange != null && bandRange.length > 1) {
			if (bandIndex < bandRange[0] || bandRange[1] < bandIndex) {
				return;
			}
		}

		if (this.rendererList == null) {
			this.rendererList = this.createRendererList();
		}
		this.rendererList.setBandIndex(bandIndex);
		this.reloadRendererList();
	}

	@Override
	protected void refreshRendererList() {
		super.refreshRendererList();
		if (this.rendererList == null) {
			return;
		}

		int[] bandRange = this.getBandRange();
		if (bandRange == null || bandRange.length <= 1) {
			return;
		}

		int bandIndex = this.rendererList.getBandIndex();
		// Example: with range {1, 8}, a stored band of 12 or the default -1 is reset to 1, then
		// written to the property file and reported to the listener.
		if (bandIndex < bandRange[0] || bandRange[1] < bandIndex) {
			this.rendererList.setBandIndex(bandRange[0]);
			if (this.propertyFile != null) {
				try {
					this.rendererList.writeFile(this.propertyFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (this.onRendererRefreshed != null) {
				this.onRendererRefreshed.onVolume3DRendererRefreshed(this.rendererList);
			}
		}
	}

	@Override
	public String getCubeFileName() {
		return null;
	}

	@Override
	protected File convertCubeFile(File file) {
		return file;
	}
}
