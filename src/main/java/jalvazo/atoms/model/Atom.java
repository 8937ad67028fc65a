/*
 * Holds a mutable atom: a name, a Cartesian position and a map of boolean flags that readers such
 * as POSCARReader fill with fixedX, fixedY and fixedZ. The position changes only through moveTo,
 * and getPosition returns a fresh array, so editing that array never moves the atom.
 */
package jalvazo.atoms.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One atom: an element name (or label), a Cartesian position in Angstrom and boolean properties
 * such as "fixedX", "fixedY", "fixedZ".
 */
public class Atom {

	private String name;

	private double x;

	private double y;

	private double z;

	/**
	 * Absent keys read as false, so a flag set to false and a flag never set look the same through
	 * booleanProperty.
	 */
	private Map<String, Boolean> properties;

	public Atom(String name, double x, double y, double z) {
		this.name = name;
		this.x = x;
		this.y = y;
		this.z = z;
		this.properties = new HashMap<>();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getX() {
		return this.x;
	}

	public double getY() {
		return this.y;
	}

	public double getZ() {
		return this.z;
	}

	/**
	 * @return a new array {x, y, z}
	 */
	public double[] getPosition() {
		return new double[] { this.x, this.y, this.z };
	}

	public void moveTo(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/**
	 * @return the property's value, false when absent
	 */
	public boolean booleanProperty(String key) {
		if (key == null) {
			return false;
		}

		Boolean value = this.properties.get(key);
		return value != null && value.booleanValue();
	}

	public void setProperty(String key, boolean value) {
		if (key == null) {
			return;
		}

		this.properties.put(key, value);
	}

	/**
	 * @return a new atom with the same name, position and properties
	 */
	public Atom copy() {
		Atom atom = new Atom(this.name, this.x, this.y, this.z);
		// Boolean values are immutable, so copying the entries gives the copy its own independent
		// flags.
		atom.properties.putAll(this.properties);
		return atom;
	}
}
