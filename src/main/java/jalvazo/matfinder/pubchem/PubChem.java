package jalvazo.matfinder.pubchem;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jalvazo.com.env.Environments;
import jalvazo.matfinder.MatFinderHttp;

/**
 * One search of the compound service, whose base URL is the setting "pubchem_url":
 * GET {base}/compounds?name=water (or ?cid=962) answers a JSON list of CIDs, and
 * GET {base}/compounds/{cid}/xyz the XYZ text of one compound.
 */
public class PubChem {

	/**
	 * A CID, bare or as "pc-<cid>".
	 */
	private static final Pattern CID_PATTERN = Pattern.compile("(?:pc-)?([0-9]+)");

	private String baseUrl;

	private List<String> chemicalIDs;

	/**
	 * A new search for a name or a CID; null when the query is blank or the service does not
	 * answer.
	 */
	public static PubChem getAloneInstance(String query) {
		query = query == null ? null : query.trim();
		if (query == null || query.isEmpty()) {
			return null;
		}

		String baseUrl = Environments.getProp().getProperty("pubchem_url", "http://127.0.0.1:8291");
		Matcher matcher = CID_PATTERN.matcher(query);
		String param = matcher.matches() ? "cid=" + matcher.group(1) : "name=" + MatFinderHttp.encode(query);
		List<String> ids = MatFinderHttp.getIDs(baseUrl + "/compounds?" + param);
		if (ids == null) {
			return null;
		}

		System.out.println("[PubChem] " + query + ": " + ids.size() + " compound(s)");
		return new PubChem(baseUrl, ids);
	}

	private PubChem(String baseUrl, List<String> chemicalIDs) {
		this.baseUrl = baseUrl;
		this.chemicalIDs = chemicalIDs;
	}

	public int numChemicalIDs() {
		return this.chemicalIDs.size();
	}

	public String getChemicalID(int index) {
		return this.chemicalIDs.get(index);
	}

	/**
	 * Null when the CID is blank or the service has no XYZ for it.
	 */
	public ChemicalData getChemicalData(String cid) {
		cid = cid == null ? null : cid.trim();
		if (cid == null || cid.isEmpty()) {
			return null;
		}

		String xyz = MatFinderHttp.getText(this.baseUrl + "/compounds/" + MatFinderHttp.encode(cid) + "/xyz");
		return xyz == null ? null : new ChemicalData(xyz);
	}
}
