package jalvazo.com.svg;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;

/**
 * Vector icons. SEND and NANOLABO hold art (SVGItemSend, SVGItemRobot); the others are blank
 * placeholders that keep only their place.
 */
public final class SVGLibrary {

	public static enum SVGData {
		ARROW_DOWN_TO_LEFT,
		ARROW_UP_TO_RIGHT,
		CLOSE,
		GEAR,
		MICROPHONE,
		MOVIE_PAUSE,
		MOVIE_PLAY,
		NANOLABO(SVGItemRobot.WIDTH, SVGItemRobot.HEIGHT, SVGItemRobot.CONTENT),
		SEND(SVGItemSend.WIDTH, SVGItemSend.HEIGHT, SVGItemSend.CONTENT),
		STOP;

		private final double width;

		private final double height;

		private final String content;

		private SVGData() {
			this(1.0, 1.0, "");
		}

		private SVGData(double width, double height, String content) {
			this.width = width;
			this.height = height;
			this.content = content;
		}
	}

	private SVGLibrary() {
	}

	public static Node getGraphic(SVGData svgData, double size) {
		return getGraphic(svgData, size, null, null);
	}

	/**
	 * The icon scaled so its longer side is size, inside a transparent box of its own size. The
	 * style (inline CSS, e.g. "-fx-opacity: 0.5") and the style class (for the stylesheets, e.g.
	 * the fill) go to the path; either may be null. Null when svgData is null.
	 */
	public static Node getGraphic(SVGData svgData, double size, String style, String styleClass) {
		if (svgData == null) {
			return null;
		}

		Rectangle box = new Rectangle(svgData.width, svgData.height, Color.TRANSPARENT);

		SVGPath path = new SVGPath();
		path.setContent(svgData.content);

		style = style == null ? null : style.trim();
		if (style != null && !style.isEmpty()) {
			path.setStyle(style);
		}

		styleClass = styleClass == null ? null : styleClass.trim();
		if (styleClass != null && !styleClass.isEmpty()) {
			path.getStyleClass().add(styleClass);
		}

		double scale = size / Math.max(svgData.width, svgData.height);
		Group icon = new Group(box, path);
		icon.getTransforms().add(new Scale(scale, scale, 0.0, 0.0));

		return new Group(icon);
	}
}
