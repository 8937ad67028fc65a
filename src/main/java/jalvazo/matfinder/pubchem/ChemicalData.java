package jalvazo.matfinder.pubchem;

/**
 * The data of one compound of the compound service: its 3D structure as XYZ text.
 */
public class ChemicalData {

	private String xyz;

	ChemicalData(String xyz) {
		this.xyz = xyz;
	}

	public String getXYZ() {
		return this.xyz;
	}
}
