package jalvazo.matfinder.matapi;

/**
 * The data of one material of the materials service: its structure as CIF text.
 */
public class MaterialData {

	private String cif;

	MaterialData(String cif) {
		this.cif = cif;
	}

	public String getCIF() {
		return this.cif;
	}
}
