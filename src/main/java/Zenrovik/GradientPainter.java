package Zenrovik;

import javax.microedition.lcdui.Graphics;

final class GradientPainter {
    /**
     * Fills an area with a vertical linear color gradient.
     *
     * @param graphics       Graphics context.
     * @param color1         Starting color (RGB integer).
     * @param color2         Ending color (RGB integer).
     * @param x              X start position.
     * @param y              Y start position.
     * @param width          Width of the gradient.
     * @param gradientHeight Height of the gradient.
     * @param axis           Unused.
     */
    public static void fillGradient(Graphics graphics, int color1, int color2, int x, int y, int width, int gradientHeight, int axis) {
        int h = gradientHeight;
        for (int i = 0; i < h; i++) {
            // Weights always sum to h and move from all color1 on the first row to all color2 on
            // the last. E.g. h = 5: row 0 gives 5/0, row 2 gives 2/3, row 4 gives 0/5. A single row
            // is all color1.
            int weight1 = h == 1 ? h : h * (h - 1 - i) / (h - 1);
            int weight2 = h - weight1;

            // Extract RGB components
            int red1 = (color1 >> 16) & 0xFF;
            int green1 = (color1 >> 8) & 0xFF;
            int blue1 = color1 & 0xFF;

            int red2 = (color2 >> 16) & 0xFF;
            int green2 = (color2 >> 8) & 0xFF;
            int blue2 = color2 & 0xFF;

            // Interpolate
            int redAvg = (red1 * weight1 + red2 * weight2) / h;
            int greenAvg = (green1 * weight1 + green2 * weight2) / h;
            int blueAvg = (blue1 * weight1 + blue2 * weight2) / h;

            int blendedColor = (redAvg << 16) | (greenAvg << 8) | blueAvg;

            graphics.setColor(blendedColor);
            graphics.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

}
