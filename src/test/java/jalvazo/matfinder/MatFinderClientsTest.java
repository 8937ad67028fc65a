package jalvazo.matfinder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jalvazo.com.env.Environments;
import jalvazo.matfinder.matapi.MaterialsAPI;
import jalvazo.matfinder.pubchem.PubChem;

/**
 * MaterialsAPI and PubChem against the stand-in services of stubs/materials, run as a child process.
 */
class MatFinderClientsTest {

	private static Process stub;

	@BeforeAll
	static void startStub() throws Exception {
		int[] ports = new int[2];
		for (int i = 0; i < ports.length; i++) {
			try (ServerSocket socket = new ServerSocket(0)) {
				ports[i] = socket.getLocalPort();
			}
		}
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		stub = new ProcessBuilder(java, "stubs/materials/MatFinderStub.java", "" + ports[0], "" + ports[1], "stubs/materials/data")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		assertTrue(line != null && line.startsWith("[MatFinderStub]"), "stand-in did not start: " + line);
		Environments.getProp().setProperty("materials_api_url", "http://127.0.0.1:" + ports[0]);
		Environments.getProp().setProperty("pubchem_url", "http://127.0.0.1:" + ports[1]);
	}

	@AfterAll
	static void stopStub() {
		stub.destroy();
		Environments.getProp().removeProperty("materials_api_url");
		Environments.getProp().removeProperty("pubchem_url");
	}

	@Test
	void formulaAndIdSearchesGiveTheCif() {
		MaterialsAPI api = MaterialsAPI.getAloneInstance(" NaCl ");
		assertEquals(1, api.numMaterialIDs());
		assertEquals("mp-22862", api.getMaterialID(0));
		assertTrue(api.getMaterialData("mp-22862").getCIF().contains("_cell_length_a   4.0235"));

		assertEquals("mp-149", MaterialsAPI.getAloneInstance("mp-149").getMaterialID(0));
	}

	@Test
	void nameAndCidSearchesGiveTheXyz() {
		PubChem pubChem = PubChem.getAloneInstance("Water");
		assertEquals(1, pubChem.numChemicalIDs());
		assertEquals("962", pubChem.getChemicalID(0));
		assertTrue(pubChem.getChemicalData("962").getXYZ().startsWith("3\n"));

		assertEquals("297", PubChem.getAloneInstance("pc-297").getChemicalID(0));
	}

	@Test
	void unknownQueriesGiveNoIds() {
		assertEquals(0, MaterialsAPI.getAloneInstance("XeKr").numMaterialIDs());
		assertEquals(0, PubChem.getAloneInstance("unobtainium").numChemicalIDs());
	}
}
