package jalvazo.matfinder.matapi;

import java.util.List;

import jalvazo.com.env.Environments;
import jalvazo.matfinder.MatFinderHttp;

/**
 * One search of the materials service, whose base URL is the setting "materials_api_url":
 * GET {base}/materials?formula=NaCl (or ?id=mp-22862) answers a JSON list of IDs, and
 * GET {base}/materials/{id}/cif the CIF text of one material.
 */
public class MaterialsAPI {

	private static final String HEAD_ID = "mp-";

	private String baseUrl;

	private List<String> materialIDs;

	/**
	 * A new search for a formula or an "mp-" ID; null when the query is blank or the service does
	 * not answer.
	 */
	public static MaterialsAPI getAloneInstance(String query) {
		query = query == null ? null : query.trim();
		if (query == null || query.isEmpty()) {
			return null;
		}

		String baseUrl = Environments.getProp().getProperty("materials_api_url", "http://127.0.0.1:8290");
		String key = query.startsWith(HEAD_ID) ? "id" : "formula";
		List<String> ids = MatFinderHttp.getIDs(baseUrl + "/materials?" + key + "=" + MatFinderHttp.encode(query));
		if (ids == null) {
			return null;
		}

		System.out.println("[MaterialsAPI] " + query + ": " + ids.size() + " material(s)");
		return new MaterialsAPI(baseUrl, ids);
	}

	private MaterialsAPI(String baseUrl, List<String> materialIDs) {
		this.baseUrl = baseUrl;
		this.materialIDs = materialIDs;
	}

	public int numMaterialIDs() {
		return this.materialIDs.size();
	}

	public String getMaterialID(int index) {
		return this.materialIDs.get(index);
	}

	/**
	 * Null when the ID is blank or the service has no CIF for it.
	 */
	public MaterialData getMaterialData(String id) {
		id = id == null ? null : id.trim();
		if (id == null || id.isEmpty()) {
			return null;
		}

		String cif = MatFinderHttp.getText(this.baseUrl + "/materials/" + MatFinderHttp.encode(id) + "/cif");
		return cif == null ? null : new MaterialData(cif);
	}
}
