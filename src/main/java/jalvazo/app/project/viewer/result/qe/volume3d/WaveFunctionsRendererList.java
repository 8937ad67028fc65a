/*
 * Extends the volume renderer list with the selected band index, which starts at -1 for no band
 * chosen; when the list is read from a file, the band is copied along with the base class state.
 */
package jalvazo.app.project.viewer.result.qe.volume3d;

import jalvazo.app.project.viewer.result.volume3d.render.Volume3DRendererList;

public final class WaveFunctionsRendererList extends Volume3DRendererList {

	private int bandIndex;

	public WaveFunctionsRendererList() {
		this.bandIndex = -1;
	}

	public int getBandIndex() {
		return this.bandIndex;
	}

	public void setBandIndex(int bandIndex) {
		this.bandIndex = bandIndex;
	}

	@Override
	protected void copyOnReadingFile(Volume3DRendererList obj) {
		super.copyOnReadingFile(obj);

		if (obj != null && obj instanceof WaveFunctionsRendererList) {
			this.bandIndex = ((WaveFunctionsRendererList) obj).bandIndex;
		}
	}
}
