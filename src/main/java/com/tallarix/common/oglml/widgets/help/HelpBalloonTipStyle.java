package com.tallarix.common.oglml.widgets.help;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.UIManager;

import net.java.balloontip.styles.BalloonTipStyle;

/**
 * This class overrides BalloonTipStyle in order to get a balloon look close to
 * the Tooltips style of Zaplax UI.
 * 
 */
public class HelpBalloonTipStyle extends BalloonTipStyle {

    /**
     * Combined with verticalOffset, these insets leave room for both the pointer and the coloured
     * strip around the content.
     */
    private static final int BORDER_OFFSET_TOP = 8;

    private static final int BORDER_OFFSET_BOTTOM = 4;

    private static final int BORDER_OFFSET_LEFT = 0;

    private static final int BORDER_OFFSET_RIGHT = 0;

    private static final int POINTER_LINE_HEIGHT = 3; // help border pointer
                                                      // height

    /**
     * Returns the insets to use around a balloon with this style.
     *
     * @param c The target component to which the balloon is attached.
     *
     * @return the <code>Insets</code> to use around the balloon.
     *
     */
    @Override
    public Insets getBorderInsets(Component c) {

        // The pointer is on top when flipped, so its verticalOffset goes into the top inset;
        // otherwise it goes into the bottom inset.
        if (flipY) {

            return new Insets(verticalOffset + BORDER_OFFSET_TOP,
                    BORDER_OFFSET_LEFT,
                    BORDER_OFFSET_BOTTOM,
                    BORDER_OFFSET_RIGHT);
        } else {

            return new Insets(BORDER_OFFSET_TOP,
                    BORDER_OFFSET_LEFT,
                    BORDER_OFFSET_BOTTOM + verticalOffset,
                    BORDER_OFFSET_RIGHT);
        }
    }

    /**
     * Paints the border for a balloon using this style.
     *
     * @param c The target component to which the balloon is attached.
     *
     * @param g The <code>Graphics</code> object to paint on.
     *
     * @param x The x position of the painted border.
     *
     * @param y The y position of the painted border.
     *
     * @param width The width of the painted border.
     *
     * @param height The height of the painted border.
     *
     */
    @Override
    public void paintBorder(Component c, Graphics g,
            int x, int y, int width, int height) {

        //set up the anti aliasing rendering
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        // top and btm bound the body of the balloon, excluding the pointer; line is the y of the
        // three pixel band painted over the body at the end.
        int top, btm, line;

        //Compute the balloon bounds according to flip settings
        if (flipY) {

            //draw flipped help balloon
            top = y + verticalOffset;
            // Because the pointer is on top when flipped, the body runs from below the pointer
            // down to the full height.
            btm = y + height;

            //Set the line at the bottom of the border
            line = height - POINTER_LINE_HEIGHT;
        } else {

            // draw Help tooltip below attached component

            top = y;
            // The bottom verticalOffset pixels are kept for the pointer, which is drawn below btm.
            btm = y + height - verticalOffset;

            //the line sits at the top of the border
            line = 0;
        }

        //Draw the main balloon regardless of flip parameters
        // balloon fill style color
        drawBalloon(g2d, UIManager.getColor("Color.buttonbg"), x, y,
                width, height, top, btm);

        //Draw the inner strip next to the pointer
        if (flipY) {

            // Reduces the second fill to a POINTER_LINE_HEIGHT strip on the pointer side; the
            // pointer triangle is filled with this colour too, because drawBalloon adds it to
            // every outline.
            btm = top + POINTER_LINE_HEIGHT;

        } else {

            top = btm - POINTER_LINE_HEIGHT;
        }

        //strip drawing color
        drawBalloon(g2d, UIManager.getColor("Color.selected"), x, y,
                width, height, top, btm);

        //Draw the line over the balloon
        Rectangle2D lineRect = new Rectangle2D.Float(x, line,
                width, POINTER_LINE_HEIGHT);

        //fill the rectangle with default color
        g2d.setPaint(UIManager.getColor("Color.buttonbg"));
        // line is taken from height alone and does not add y, so the band lands correctly only
        // when the border is painted with y equal to 0.
        g2d.fill(lineRect);

        //restore default anti aliasing style
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /**
     * Returns the minimal horizontal offset of the balloon pointer.
     * 
     * @return the vertical offset of the pointer.
     */
    @Override
    public int getMinimalHorizontalOffset() {

        // The minimum pointer offset equals the pointer's half width, so the triangle, which spans
        // horizontalOffset plus or minus verticalOffset, never starts left of the edge.
        return 0 + verticalOffset;
    }

    /**
     * Returns whether this style paints all pixels of its border.
     *
     * @return <code>true</code> if the balloon background color is fully
     *         opaque
     */
    @Override
    public boolean isBorderOpaque() {

        //return true if the balloon is opaque, false otherwise
        if (UIManager.getColor("Color.buttonbg").getAlpha() == 255) {

            // Any alpha below 255 reports the border as not opaque, so Swing repaints whatever is
            // behind it.
            return true;

        } else {

            return false;
        }
    }

    /** Draws the help balloon tip in its different fill options */
    private void drawBalloon(Graphics2D g2d, Color fillColor,
            int x, int y, int width, int height, int top, int btm) {

        //build the balloon outline, including its pointer
        GeneralPath trapeziod = new GeneralPath();

        //draw the balloon by points
        trapeziod.moveTo(x, top);
        // Zero-length quad curves leave the corners square; the path keeps the corner order
        // without rounding.
        trapeziod.quadTo(x, top, x, top);
        trapeziod.lineTo(x, btm);
        trapeziod.quadTo(x, btm, x, btm);

        // The pointer is put on the bottom edge only when not flipped vertically, and flipX
        // mirrors it from the right edge.
        if (!flipX && !flipY) {

            //draw ballon pointer
            trapeziod.lineTo(x + horizontalOffset - verticalOffset, btm);
            trapeziod.lineTo(x + horizontalOffset, btm + verticalOffset);
            trapeziod.lineTo(x + horizontalOffset + verticalOffset, btm);
        } else if (flipX && !flipY) {

            //draw ballon pointer
            trapeziod
                    .lineTo(x + width - horizontalOffset - verticalOffset, btm);
            trapeziod.lineTo(x + width - horizontalOffset, btm + verticalOffset);
            trapeziod
                    .lineTo(x + width - horizontalOffset + verticalOffset, btm);
        }

        trapeziod.lineTo(x + width, btm);
        trapeziod.quadTo(x + width, btm, x + width, btm);
        trapeziod.lineTo(x + width, top);
        trapeziod.quadTo(x + width, top, x + width, top);

        if (!flipX && flipY) {

            //draw ballon pointer
            trapeziod.lineTo(x + horizontalOffset + verticalOffset, top);
            trapeziod.lineTo(x + horizontalOffset, top - verticalOffset);
            trapeziod.lineTo(x + horizontalOffset - verticalOffset, top);
        } else if (flipX && flipY) {

            //draw ballon pointer
            trapeziod.lineTo(x + width - horizontalOffset + verticalOffset, top);
            trapeziod.lineTo(x + width - horizontalOffset, top - verticalOffset);
            trapeziod.lineTo(x + width - horizontalOffset - verticalOffset, top);
        }

        // Closing the path joins the last top point back to (x, top), so a flipped pointer on the
        // top edge is sealed too.
        trapeziod.closePath();

        //set up the paint and draw
        g2d.setPaint(fillColor);
        g2d.fill(trapeziod);
    }
}
