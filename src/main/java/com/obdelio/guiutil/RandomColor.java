package com.obdelio.guiutil;

import java.awt.Color;
import java.util.Random;

import javax.swing.JLabel;

/**
 * Generates pleasing random colors.
 */
public final class RandomColor {
    private static final double GOLDEN_RATIO_CONJUGATE = 0.618033988749895;
    private double randomHue;

    /**
     * Creates a RandomColor seeded with the current time.
     */
    public RandomColor() {
	this(System.currentTimeMillis());
    }

    /**
     * Creates a RandomColor seeded with the given value
     *
     * @param seed the seed
     *
     * @see #RandomColor()
     */
    public RandomColor(long seed) {
	randomHue = new Random(seed).nextDouble();
    }

    /**
     * Generates the "next" random color.
     *
     * @param saturation the color saturation in the range [0..1].
     *
     * @param brightness the color brightness in the range [0..1].
     *
     * @return a random color verifying the given saturation and brightness.
     */
    public Color nextColor(float saturation, float brightness) {
	// Stepping the hue by the golden ratio conjugate, modulo 1, spreads successive hues evenly:
	// 0.5 gives about 0.118 next, then 0.736.
	randomHue = (randomHue + GOLDEN_RATIO_CONJUGATE) % 1.0;

	if (saturation < 0.0f)
            saturation = 0.0f;
	else if (saturation >= 1.0f)
            saturation = 0.999f;

	if (brightness < 0.0f)
            brightness = 0.0f;
	else if (brightness >= 1.0f)
            brightness = 0.999f;

	return Color.getHSBColor((float) randomHue, saturation, brightness);
    }

    public static final RandomColor INSTANCE = new RandomColor();

    /**
     * Generates a pleasing random color for your application background.
     * This pleasing color has a saturation of 0.075 or 0.32 and a brightness
     * of 0.99 or 0.27 depending on how dark the foreground color of a
     * label is.
     *
     * @return a random color.
     */
    public static Color getRandomBackground() {
	synchronized (INSTANCE) {
	    // Negative means not yet computed; it is decided once, and under the INSTANCE lock.
	    if (BACKGROUND_BRIGHTNESS < 0) {
		float brightness = 1.0f;

		// Use existing foreground for choosing background!
		JLabel label = new JLabel("template");
		Color fg = label.getForeground();

		if (fg != null) {
		    float []hsb = new float[3];
		    Color.RGBtoHSB(fg.getRed(), fg.getGreen(), fg.getBlue(), hsb);
		    brightness = hsb[2];
		}

		// A dark label text (brightness below 0.5) gets a light, pale background; light text gets
		// a dark background.
		if (brightness < 0.5) {
		    BACKGROUND_SATURATION = 0.075f;
		    BACKGROUND_BRIGHTNESS = 0.990f;
		} else {
		    BACKGROUND_SATURATION = 0.320f;
		    BACKGROUND_BRIGHTNESS = 0.270f;
		}
	    }

	    return INSTANCE.nextColor(BACKGROUND_SATURATION, BACKGROUND_BRIGHTNESS);
	}
    }
    private static float BACKGROUND_SATURATION = -1.0f;
    private static float BACKGROUND_BRIGHTNESS = -1.0f;
}
