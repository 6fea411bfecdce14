/*
 * Holds one border's style, vendor style, width, color and padding, and writes them as CSS
 * declarations into a property map for the sides chosen by a bit mask. The four plain sides get
 * standard border and padding properties. The other flags produce -ms-border-* properties through
 * the private toCSS, with styleExt supplying a fallback style.
 */
package com.obdelio.w2x.docx.toxhtml;

import java.util.Map;

final
class Border
{
	/**
	 * Flags are powers of two so they can be combined; TOP|LEFT is 9 and ALL_SIDES is 15.
	 */
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 4;
	public static final int LEFT = 8;

	public static final int BETWEEN = 16;
	public static final int BAR = 32;
	public static final int INSIDE_H = 64;
	public static final int INSIDE_V = 128;
	public static final int TL2BR = 256;
	public static final int TR2BL = 512;

	public static final int ALL_SIDES = TOP|RIGHT|BOTTOM|LEFT;

	public final String style;
	public final String styleExt; // Vendor specific border style.
	public final String width;
	public final String color;
	public final String padding;

	public Border(String style, String styleExt, String width, String color,
		String padding)
	{
		this.style = style;
		this.styleExt = styleExt;
		this.width = width;
		this.color = color;
		this.padding = padding;
	}

	public void toCSS(int sides, Map<String, String> attrs)
	{
		// Each put overwrites any value already stored for that key in attrs; the style is written
		// whatever its value, while the later groups are skipped when their field is null.
		if ((sides & TOP) != 0) {
			attrs.put("border-top-style", style);
		}
		if ((sides & RIGHT) != 0) {
			attrs.put("border-right-style", style);
		}
		if ((sides & BOTTOM) != 0) {
			attrs.put("border-bottom-style", style);
		}
		if ((sides & LEFT) != 0) {
			attrs.put("border-left-style", style);
		}

		if (styleExt != null) {
			if ((sides & TOP) != 0) {
				attrs.put("-ms-border-top", styleExt);
			}
			if ((sides & RIGHT) != 0) {
				attrs.put("-ms-border-right", styleExt);
			}
			if ((sides & BOTTOM) != 0) {
				attrs.put("-ms-border-bottom", styleExt);
			}
			if ((sides & LEFT) != 0) {
				attrs.put("-ms-border-left", styleExt);
			}
		}

		if (width != null) {
			// The width is checked once and the result shared by all four sides.
			String value = Util.checkBorderWidth(width);

			if ((sides & TOP) != 0) {
				attrs.put("border-top-width", value);
			}
			if ((sides & RIGHT) != 0) {
				attrs.put("border-right-width", value);
			}
			if ((sides & BOTTOM) != 0) {
				attrs.put("border-bottom-width", value);
			}
			if ((sides & LEFT) != 0) {
				attrs.put("border-left-width", value);
			}
		}

		if (color != null) {
			if ((sides & TOP) != 0) {
				attrs.put("border-top-color", color);
			}
			if ((sides & RIGHT) != 0) {
				attrs.put("border-right-color", color);
			}
			if ((sides & BOTTOM) != 0) {
				attrs.put("border-bottom-color", color);
			}
			if ((sides & LEFT) != 0) {
				attrs.put("border-left-color", color);
			}
		}

		if (padding != null) {
			if ((sides & TOP) != 0) {
				attrs.put("padding-top", padding);
			}
			if ((sides & RIGHT) != 0) {
				attrs.put("padding-right", padding);
			}
			if ((sides & BOTTOM) != 0) {
				attrs.put("padding-bottom", padding);
			}
			if ((sides & LEFT) != 0) {
				attrs.put("padding-left", padding);
			}
		}

		// Vendor specific borders.

		if ((sides & BETWEEN) != 0) {
			// between, bar and the diagonals take styleExt(), while insideH and insideV below use
			// the plain style.
			toCSS("between", styleExt(), attrs);
		}
		if ((sides & BAR) != 0) {
			toCSS("bar", styleExt(), attrs);
		}
		if ((sides & INSIDE_H) != 0) {
			toCSS("insideH", style, attrs);
		}
		if ((sides & INSIDE_V) != 0) {
			toCSS("insideV", style, attrs);
		}
		if ((sides & TL2BR) != 0) {
			toCSS("tl2br", styleExt(), attrs);
		}
		if ((sides & TR2BL) != 0) {
			toCSS("tr2bl", styleExt(), attrs);
		}
	}

	private String styleExt()
	{
		// Without a vendor style, solid is written as single and any other style passes through
		// unchanged.
		if (styleExt != null) {
			return styleExt;
		}

		return "solid".equals(style) ? "single" : style;
	}

	private void toCSS(String side, String style, Map<String, String> attrs)
	{
		// Example: side bar with width 4 and padding 1pt yields -ms-border-bar,
		// -ms-border-bar-sz=4 and -ms-border-bar-space=1pt; unlike the plain sides, the width here
		// is not passed through checkBorderWidth.
		attrs.put("-ms-border-" + side, style);

		if (width != null) {
			attrs.put("-ms-border-" + side + "-sz", width);
		}

		if (color != null) {
			// Black is written as the "auto" color.
			attrs.put("-ms-border-" + side + "-color", 
				(color == "#000000") ? "auto" : color);
		}

		if (padding != null) {
			attrs.put("-ms-border-" + side + "-space", padding);
		}
	}
}
