/*
 * Holds colours keyed by atomic number, parsed from the table for each instance. It turns an
 * element name into a colour and a drawn radius through ElementUtil's atomic number and covalent
 * radius lookups. An element without a listed colour gets one computed from its number, so every
 * name yields a colour.
 */
package jalvazo.atoms.design;

import java.util.HashMap;
import java.util.Map;

import jalvazo.atoms.element.ElementUtil;
import javafx.scene.paint.Color;

/**
 * How the atoms viewer shows a model: the colour and radius of each element, the background and
 * the cell's edges.
 */
public class Design {

	/**
	 * Colours of the common elements, as "atomic number:colour".
	 */
	private static final String[] ELEMENT_COLORS = {
			"1:#FFFFFF", "3:#CC80FF", "5:#FFB5B5", "6:#909090", "7:#3050F8", "8:#FF0D0D", "9:#90E050",
			"11:#AB5CF2", "12:#8AFF00", "13:#BFA6A6", "14:#F0C8A0", "15:#FF8000", "16:#FFFF30",
			"17:#1FF01F", "19:#8F40D4", "20:#3DFF00", "22:#BFC2C7", "26:#E06633", "27:#F090A0",
			"28:#50D050", "29:#C88033", "30:#7D80B0", "35:#A62929", "47:#C0C0C0", "53:#940094",
			"78:#D0D0E0", "79:#FFD123" };

	private static final double RADIUS_SCALE = 0.5;

	private static final double DEFAULT_RADIUS = 0.7;

	private Map<Integer, Color> colors;

	private Color backgroundColor;

	private Color cellColor;

	private double radiusScale;

	public Design() {
		this.colors = new HashMap<Integer, Color>();
		for (String elementColor : ELEMENT_COLORS) {
			String[] pair = elementColor.split(":");
			// Each entry is split at ':' into the atomic-number key and a colour string for
			// Color.web.
			this.colors.put(Integer.parseInt(pair[0]), Color.web(pair[1]));
		}

		this.backgroundColor = Color.WHITE;
		this.cellColor = Color.DIMGRAY;
		this.radiusScale = RADIUS_SCALE;
	}

	public Color getBackgroundColor() {
		return this.backgroundColor;
	}

	public Color getCellColor() {
		return this.cellColor;
	}

	/**
	 * The element's colour; an element with none listed gets a hue from its atomic number.
	 */
	public Color getColor(String name) {
		name = name == null ? null : name.trim();
		// A null or unknown name gives 0, which is not in the table, so it falls through to the
		// computed hue 0.
		int number = name == null ? 0 : ElementUtil.getAtomicNumber(name);

		Color color = this.colors.get(number);
		if (color != null) {
			return color;
		}

		// The hue steps 37 degrees per atomic number: number 4 gives hue 148, and number 10 gives
		// 370 mod 360 = 10.
		return Color.hsb((37.0 * number) % 360.0, 0.6, 0.85);
	}

	/**
	 * The drawn radius in Angstrom: a part of the covalent radius, or a default when the element
	 * has none.
	 */
	public double getRadius(String name) {
		name = name == null ? null : name.trim();
		double radius = name == null ? 0.0 : ElementUtil.getCovalentRadius(name);
		if (radius <= 0.0) {
			radius = DEFAULT_RADIUS;
		}

		// A covalent radius of 1.0 is drawn as 0.5; an unknown element gets 0.7 times 0.5 = 0.35.
		return this.radiusScale * radius;
	}
}
