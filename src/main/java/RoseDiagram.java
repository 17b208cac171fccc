import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class RoseDiagram
{
    // Graphics
    private Graphics2D gg;

    // Diagram specific vars
    private int width = 700;
    private int height = 700;
    private Color backgroundColor = new Color(255, 255, 255);
    private Rectangle2D backgroundRectangle;
    private Point2D centerPoint;

    // Backbone
    private double backboneRadius = 190;
    private float backboneThickness = 8;
    private Color backboneColor = new Color(0, 0, 0);
    private Color backboneFillColor = Color.green;

    // Bars
    private float maxBarHeight = 100;
    private float ringSpacing = 5;

    // Shading
    private boolean showShading = true;
    private float shadingProportion = 0.2f;
    private float highlightOpacity = 0.1f;
    private float shadowOpacity = 0.1f;

    // Tick marks
    private float tickThickness = 5;
    private Color tickColor = new Color(0, 0, 0);
    private float tickLength = 7;

    // Radial lines
    private float radialThickness = 2;
    private Color radialColor = new Color(0, 0, 0);

    // Ruler text
    private Font rulerFont = new Font("SansSerif", Font.BOLD, 14);
    private double rulerTextPadding = 1;
    private Color rulerFontColor = new Color(0, 0, 0);

    // Legend
    private String legendText = "";
    private Font legendFont = new Font("SansSerif", Font.PLAIN, 20);
    private Color legendFontColor = new Color(0, 0, 0);

    // Border
    private Color borderColor = new Color(0, 0, 0);
    private boolean showBorder = true;

    // Program specific vars
    private int bins = 180;
    private ArrayList angles = new ArrayList();
 
    public Graphics2D getGraphics()
    {
        return gg;
    }

    public void setWidth(int val)
    {
        // Check for negative values
        if (val < 0)
            val = 0;

        this.width = val;
    }

    public int getWidth()
    {
        return width;
    }

    public void setHeight(int val)
    {
        // Check for negative values
        if (val < 0)
            val = 0;

        this.height = val;
    }

    public int getHeight()
    {
        return height;
    }

    public void setBackgroundColor(Color val)
    {
        this.backgroundColor = val;
    }

    public Color getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setBackboneRadius(double val)
    {
        // Check for negative values
        if (val < 0)
            val = 0;

        this.backboneRadius = val;
    }

    public double getBackboneRadius()
    {
        return backboneRadius;
    }

    public void setBackboneThickness(float val)
    {
        // Check for negative values
        if (val < 0)
            val = 0;

        this.backboneThickness = val;
    }

    public double getBackboneThickness()
    {
        return backboneThickness;
    }

    public void setBackboneColor(Color val)
    {
        this.backboneColor = val;
    }

    public Color getBackboneColor()
    {
        return backboneColor;
    }

    public void setBackboneFillColor(Color val)
    {
        this.backboneFillColor = val;
    }

    public Color getBackboneFillColor()
    {
        return backboneFillColor;
    }

    public void setMaxBarHeight(float val)
    {
        // Check for negative values
        if (val < 0)
            val = 0;

        this.maxBarHeight = val;
    }

    public float getMaxBarHeight()
    {
        return maxBarHeight;
    }

    public void setShowShading(boolean val)
    {
        this.showShading = val;
    }

    public boolean getShowShading()
    {
        return showShading;
    }

    public void setShadingProportion(float val)
    {
        // Set reasonable upper and lower bounds
        if (val < 0f)
            val = 0f;

        if (val > 1f)
            val = 1f;

        // The stored value is half the clamped input, so it lies in [0, 0.5]. Passing 0.4 stores
        // 0.2, and the getter then returns 0.2. The shading code uses it as the fraction of a
        // stroke's width taken by each of the highlight and shadow lines, so the two never
        // overlap.
        this.shadingProportion = val / 2f;
    }

    public float getShadingProportion()
    {
        return shadingProportion;
    }

    public void setHighlightOpacity(float val)
    {
        // Set reasonable upper and lower bounds
        if (val < 0)
            val = 0;

        if (val > 1)
            val = 1;

        this.highlightOpacity = val;
    }

    public float getHighlightOpacity()
    {
        return highlightOpacity;
    }

    public void setShadowOpacity(float val)
    {
        // Set reasonable upper and lower bounds
        if (val < 0)
            val = 0;

        if (val > 1)
            val = 1;

        this.shadowOpacity = val;
    }

    public float getShadowOpacity()
    {
        return shadowOpacity;
    }

    public void setTickThickness(float val)
    {
        // Check for negative values
        if (val < 0)
            val = 0;

        this.tickThickness = val;
    }

    public float getTickThickness()
    {
        return tickThickness;
    }

    public void setTickColor(Color val)
    {
        this.tickColor = val;
    }

    public Color getTickColor()
    {
        return tickColor;
    }

    public void setTickLength(float val)
    {
        // Check for negative values
        if (val < 0)
            val = 0;

        this.tickLength = val;
    }

    public float getTickLength()
    {
        return tickLength;
    }

    public void setRadialThickness(float val)
    {
        // Check for negative values
        if (val < 0)
            val = 0;

        this.radialThickness = val;
    }

    public float getRadialThickness()
    {
        return radialThickness;
    }

    public void setRadialColor(Color val)
    {
        this.radialColor = val;
    }

    public Color getRadialColor()
    {
        return radialColor;
    }

    public void setRulerFont(Font val)
    {
        this.rulerFont = val;
    }

    public Font getRulerFont()
    {
        return rulerFont;
    }

    public void setRulerTextPadding(double val)
    {
        if (val < 0)
            val = 0;

        this.rulerTextPadding = val;
    }

    public double getRulerTextPadding()
    {
        return rulerTextPadding;
    }

    public void setRulerFontColor(Color val)
    {
        this.rulerFontColor = val;
    }

    public Color getRulerFontColor()
    {
        return rulerFontColor;
    }

    /**
     * The text is trimmed before it is stored; a null value throws NullPointerException.
     */
    public void setLegend(String val)
    {
        this.legendText = val.trim();
    }

    public String getLegend()
    {
        return legendText;
    }

    public void setLegendFont(Font val)
    {
        this.legendFont = val;
    }

    public Font getLegendFont()
    {
        return legendFont;
    }

    public void setLegendFontColor(Color val)
    {
        this.legendFontColor = val;
    }

    public Color getLegendFontColor()
    {
        return legendFontColor;
    }

    public void setBorderColor(Color val)
    {
        this.borderColor = val;
    }

    public Color getBorderColor()
    {
        return borderColor;
    }

    public void setShowBorder(boolean val)
    {
        this.showBorder = val;
    }

    public boolean getShowBorder()
    {
        return showBorder;
    }

    public void setBinNumber(int val)
    {
        // Check for negative values
        if (val < 0)
            val = 0;

        this.bins = val;
    }

    public int getBinNumber()
    {
        return bins;
    }

    /**
     * Values of 360 or more become 0 rather than being reduced modulo 360, so 370 is stored as 0.
     * Negative values are stored unchanged.
     */
    public void addAngle(double val)
    {
        // Replace values of 360 or more with 0
        if (val >= 360)
            val = 0;
        angles.add(new Double(val));
    }

    /**
     * Renders the whole diagram onto gg with the origin moved to the canvas centre. The hints,
     * transform and composite of gg are changed and not restored. Each call concatenates another
     * translation, so a second draw on the same object is offset again. Steps run back to front
     * (background, backbone, radials, bars, ticks, legend, border), so later ones sit on top.
     */
    public void draw(Graphics2D gg)
    {
        // Set a reference to the graphics object
        this.gg = gg;
        
        // Set quality rendering hints
        gg.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        gg.setRenderingHint(
            RenderingHints.KEY_DITHERING,
            RenderingHints.VALUE_DITHER_ENABLE);
        gg.setRenderingHint(
            RenderingHints.KEY_COLOR_RENDERING,
            RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        gg.setRenderingHint(
            RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY);
        gg.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        gg.setRenderingHint(
            RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        gg.setRenderingHint(
            RenderingHints.KEY_STROKE_CONTROL,
            RenderingHints.VALUE_STROKE_PURE);
        gg.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Create and set the graphics transform
        centerPoint = new Point2D.Double(0, 0);
        AffineTransform at = new AffineTransform();
        // width / 2 is integer division, so a 301-wide canvas is shifted by 150 and the background
        // spans -150 to 151.
        at.setToTranslation(width / 2 - centerPoint.getX(),
            height / 2 - centerPoint.getY());
        gg.transform(at);

        // Calculate the rectangle that defines the size of the backbround
        backgroundRectangle = new Rectangle2D.Double(
            centerPoint.getX() - width / 2,
            centerPoint.getY() - height / 2,
            width,
            height);

        // Draw the entire background
        gg.setPaint(backgroundColor);
        gg.fill(backgroundRectangle);

        // Autosize the diagram parameters
        autoSize();

        // Draw the diagram's backbone
        drawBackbone();

        // Draw all of the samples (radials)
        for (Iterator i = angles.iterator(); i.hasNext();)
            drawRadial(((Double)i.next()).doubleValue());

        // Draw the bar graph
        drawBars();

        // Draw the ruler tick marks
        drawTickMark(0, "0");
        drawTickMark(90, "90");
        drawTickMark(180, "180");
        drawTickMark(270, "270");

        // Write the legend
        drawLegend();

        // Draw the border
        if (showBorder)
            drawBorder();
    }

    /**
     * Runs on every draw and overwrites all sizing, shading and font fields with a preset. Values
     * given to the matching setters before draw therefore do not survive it. Both dimensions must
     * reach a threshold, so 800x250 gets the 200 preset. The presets store shadingProportion
     * directly, without the halving that setShadingProportion applies.
     */
    private void autoSize()
    {
        // If the size is at least 700x700, then use the defaults
        if (width >= 700 && height >= 700)
        {
            backboneRadius = 190;
            backboneThickness = 8;
            maxBarHeight = 100;
            ringSpacing = 5;
            showShading = true;
            shadingProportion = 0.2f;
            highlightOpacity = 0.8f;
            shadowOpacity = 0.8f;
            tickThickness = 5;
            tickLength = 7;
            radialThickness = 2;
            rulerFont = new Font("SansSerif", Font.BOLD, 14);
            rulerTextPadding = 1;
            legendFont = new Font("SansSerif", Font.PLAIN, 14);
        }
        // Else, if the size is at least 300x300, use small defaults
        else if (width >= 300 && height >= 300)
        {
            backboneRadius = 90;
            backboneThickness = 4;
            maxBarHeight = 40;
            ringSpacing = 1;
            showShading = true;
            shadingProportion = 0.2f;
            highlightOpacity = 0.8f;
            shadowOpacity = 0.8f;
            tickThickness = 3;
            tickLength = 4;
            radialThickness = 1;
            rulerFont = new Font("SansSerif", Font.BOLD, 10);
            rulerTextPadding = 1;
            legendFont = new Font("SansSerif", Font.PLAIN, 10);
        }
        // Else, if the size is at least 200x200, use small defaults
        else if (width >= 200 && height >= 200)
        {
            backboneRadius = 55;
            backboneThickness = 2;
            maxBarHeight = 20;
            ringSpacing = 0.5f;
            showShading = true;
            shadingProportion = 0.2f;
            highlightOpacity = 0.8f;
            shadowOpacity = 0.8f;
            tickThickness = 2;
            tickLength = 3;
            radialThickness = 1;
            rulerFont = new Font("SansSerif", Font.PLAIN, 9);
            rulerTextPadding = 0.5;
            legendFont = new Font("SansSerif", Font.PLAIN, 9);
        }
        // Else, use small defaults
        else
        {
            backboneRadius = 25;
            backboneThickness = 2;
            maxBarHeight = 10;
            ringSpacing = 0.2f;
            showShading = true;
            shadingProportion = 0.2f;
            highlightOpacity = 0.8f;
            shadowOpacity = 0.8f;
            tickThickness = 1;
            tickLength = 1.5f;
            radialThickness = 1;
            rulerFont = new Font("SansSerif", Font.PLAIN, 6);
            rulerTextPadding = 0.5;
            legendFont = new Font("SansSerif", Font.PLAIN, 6);
        }
    }

    private void drawBorder()
    {
        // Create a rectangle that's slightly smaller than the backgound
        double strokeWidth = 2;
        // The stroke is centred on the path, so insetting by half the stroke width keeps the full
        // 2-pixel line inside the background rectangle.
        Rectangle2D.Double rect = new Rectangle2D.Double(
            backgroundRectangle.getX() + (.5 * strokeWidth),
            backgroundRectangle.getY() + (.5 * strokeWidth),
            width - strokeWidth,
            height - strokeWidth);
        
        // Draw the border
        gg.setPaint(borderColor);
        gg.setStroke(new BasicStroke((float)strokeWidth,
            BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_MITER));
        gg.draw(rect);
    }

    private void drawBackbone()
    {
        // Draw the center fill
        gg.setPaint(backboneFillColor);
        gg.fill(new Ellipse2D.Double(
            -backboneRadius,
            -backboneRadius,
            2 * backboneRadius,
            2 * backboneRadius));

        // Draw the backbone ring
        gg.setPaint(backboneColor);

        // Create the ring using the Area class (to allow for intersections)
        BasicStroke stroke = new BasicStroke(backboneThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
        Area area = new Area();
        Shape ring = stroke.createStrokedShape(new Arc2D.Double(
            -backboneRadius,
            -backboneRadius,
            2 * backboneRadius,
            2 * backboneRadius,
            0,
            360,
            Arc2D.OPEN));

        // Intersect the area with the bounding rectangle of the entire diagram
        // to ensure that only parts that are visables are actually drawn
        Area backgroundArea = new Area(backgroundRectangle);
        area.add(new Area(ring));
        area.intersect(backgroundArea);

        // Actually draw the backbone ring
        gg.fill(area);

        // Shade the backbone
        if (showShading)
        {
            // Draw the highlight
            gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, highlightOpacity));
            gg.setPaint(Color.gray);
            // The ring's stroke is centred on backboneRadius, so the ring spans radius ±
            // thickness/2. This offset moves a thinner stroke, thickness*proportion wide, outward
            // until its outer side is flush with the ring's outer edge. With thickness 8 and
            // proportion 0.2 the offset is 3.2 and the width 1.6, covering radius+2.4 to radius+4.
            double adjusted = (.5 * backboneThickness) -
                (.5 * (backboneThickness * shadingProportion));
            float adjustedThickness = backboneThickness * shadingProportion;
            stroke = new BasicStroke(adjustedThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
            area = new Area();
            Shape highlight = stroke.createStrokedShape(new Arc2D.Double(
                -backboneRadius - adjusted,
                -backboneRadius - adjusted,
                2 * (backboneRadius + adjusted),
                2 * (backboneRadius + adjusted),
                0,
                360,
                Arc2D.OPEN));

            // Intersect the area with the bounding rectangle of the entire diagram
            // to ensure that only parts that are visables are actually drawn
            area.add(new Area(highlight));
            area.intersect(backgroundArea);

            // Actually draw the highlight
            gg.fill(area);

            // Draw the shadow
            gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity));
            gg.setPaint(Color.gray);
            // The negated offset puts the shadow flush with the ring's inner edge instead:
            // radius-4 to radius-2.4 for the same numbers.
            adjusted = (-.5 * backboneThickness) +
                (.5 * (backboneThickness * shadingProportion));
            adjustedThickness = backboneThickness * shadingProportion;
            stroke= new BasicStroke(adjustedThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
            area = new Area();
            Shape shadow = stroke.createStrokedShape(new Arc2D.Double(
                -backboneRadius - adjusted,
                -backboneRadius - adjusted,
                2 * (backboneRadius + adjusted),
                2 * (backboneRadius + adjusted),
                0,
                360,
                Arc2D.OPEN));

            // Intersect the area with the bounding rectangle of the entire diagram
            // to ensure that only parts that are visables are actually drawn
            area.add(new Area(shadow));
            area.intersect(backgroundArea);

            // Actually draw the shadow
            gg.fill(area);
            // The composite is reset to opaque so that later drawing is not blended at the shadow
            // opacity.
            gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        }
    }

    /**
     * Draws one ruler tick inside the backbone at the given angle in degrees, then its label. With
     * the 700 preset, startRadius is 190 - 4 - 5 - 2.5 - 7 = 171.5. The tick spans 171.5 to 178.5,
     * and its round cap reaches 181. That leaves the ringSpacing gap of 5 before the ring's inner
     * edge at 186.
     */
    private void drawTickMark(double angle, String rulerString)
    {
        // Determine the tick mark start and stop points
        double startRadius = backboneRadius - (.5 * backboneThickness) - ringSpacing
            - (.5 * tickThickness) - tickLength;
        // Angles are negated because the Java2D y axis points down. This makes 90 degrees point
        // up, matching the counterclockwise angles Arc2D uses for the bars.
        double theta = Math.toRadians(angle) * -1;
        double startX = Math.cos(theta) * (startRadius);
        double startY = Math.sin(theta) * (startRadius);
        double endX = Math.cos(theta) * (startRadius + tickLength);
        double endY = Math.sin(theta) * (startRadius + tickLength);

        // Draw the tick mark
        gg.setPaint(tickColor);
        gg.setStroke(new BasicStroke(tickThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
        gg.draw(new Line2D.Double(startX, startY, endX, endY));

        // Shade the tick mark to give it dimension
        if (showShading)
        {
            // Calculate the sideways offset of the highlight and shadow lines
            double sidewaysOffset = (.5 * tickThickness) -
                (.5 * (shadingProportion * tickThickness));

            // Draw the tick mark highlight
            gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, highlightOpacity));
            gg.setPaint(Color.gray);
            // sidewaysOffset is a distance in pixels. Dividing it by the radius turns
            // it into an angle (arc length over radius), so both ends of the highlight keep the
            // same sideways offset. With tick thickness 5 and proportion 0.2 the offset is 2.0 and
            // the line width 1.0. The line then covers 1.5 to 2.5 pixels from the tick's centre
            // line, flush with one side.
            startX = Math.cos(theta + (sidewaysOffset / startRadius)) * (startRadius);
            startY = Math.sin(theta + (sidewaysOffset / startRadius)) * (startRadius);
            endX = Math.cos(theta + (sidewaysOffset /
                (startRadius + tickLength))) * (startRadius + tickLength);
            endY = Math.sin(theta + (sidewaysOffset /
                (startRadius + tickLength))) * (startRadius + tickLength);
            float adjustedThickness = tickThickness * shadingProportion;
            gg.setStroke(new BasicStroke(adjustedThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            gg.draw(new Line2D.Double(startX, startY, endX, endY));

            // Draw the tick mark shadow
            gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity));
            gg.setPaint(Color.gray);
            // The shadow uses the opposite angular offset, so it lands flush with the other side
            // of the tick.
            startX = Math.cos(theta - (sidewaysOffset / startRadius)) * (startRadius);
            startY = Math.sin(theta - (sidewaysOffset / startRadius)) * (startRadius);
            endX = Math.cos(theta - (sidewaysOffset /
                (startRadius + tickLength))) * (startRadius + tickLength);
            endY = Math.sin(theta - (sidewaysOffset /
                (startRadius + tickLength))) * (startRadius + tickLength);
            gg.setStroke(new BasicStroke(adjustedThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            gg.draw(new Line2D.Double(startX, startY, endX, endY));
            gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        }

        // Write the ruler text near the tick mark
        double textX = Math.cos(theta) * (startRadius - rulerTextPadding -
            tickLength - (.5 * tickThickness));
        // The label anchor sits rulerTextPadding + tickLength + tickThickness/2 inside
        // startRadius, nearer the centre than the tick itself.
        double textY = Math.sin(theta) * (startRadius - rulerTextPadding
            - tickLength - (.5 * tickThickness));

        // Setup to measure the tick mark's text box
        FontRenderContext frc = gg.getFontRenderContext();
        TextLayout textlayout = new TextLayout(rulerString, rulerFont, frc);
        Rectangle2D textstring = textlayout.getBounds();
        double textStringHeight = textstring.getHeight();
        double textStringWidth = textstring.getWidth();

        // Set the reference point according to the angle the tick mark is at
        double x = textX;
        double y = textY;
        double adjustedX = 0;
        double adjustedY = 0;

        // First quadrant
        if (Math.sin(theta) <= 1 &&
            Math.sin(theta) >= 0 &&
            Math.cos(theta) >= 0 &&
            Math.cos(theta) <= 1)
        {
            adjustedX = x - textStringWidth +
                (.5 * textStringWidth) * Math.sin(theta);
            adjustedY = y + (.5 * textStringHeight) -
                (.5 * textStringHeight) * Math.sin(theta);
        }
        // Second quadrant
        else if (Math.sin(theta) <= 1 &&
            Math.sin(theta) >= 0 &&
            Math.cos(theta) <= 0 &&
            Math.cos(theta) >= -1)
        {
            adjustedX = x - (.5 * textStringWidth) * Math.sin(theta);
            adjustedY = y + (.5 * textStringHeight) -
                (.5 * textStringHeight) * Math.sin(theta);
        }
        // Third quadrant
        else if (Math.sin(theta) <= 0 &&
            Math.sin(theta) >= -1 &&
            Math.cos(theta) <= 0 &&
            Math.cos(theta) >= -1)
        {
            adjustedX = x + (.5 * textStringWidth) * Math.sin(theta);
            adjustedY = y + (.5 * textStringHeight) -
                (.5 * textStringHeight) * Math.sin(theta);
        }
        // Fourth quadrant
        else
        {
            adjustedX = x - textStringWidth -
                (.5 * textStringWidth) * Math.sin(theta);
            adjustedY = y + (.5 * textStringHeight) -
                (.5 * textStringHeight) * Math.sin(theta);
        }

        // Center the text
        adjustedY = adjustedY + (.25 * textStringHeight);

        // Check to see if the ruler text would stick out past the
        // background bounding rectangle
        textstring.setRect(
            textstring.getX() + adjustedX - 1.5,
            textstring.getY() + adjustedY - textlayout.getDescent() - 1.5,
            textstring.getWidth() + 3,
            textstring.getHeight() + 3);
        // The box is the glyph bounds moved to the drawing position and grown by 1.5 pixels on
        // every side. A label whose box is not wholly inside the background is skipped entirely
        // rather than clipped.
        if (backgroundRectangle.contains(textstring))
        {
            // Draw the text background
            gg.setPaint(backboneFillColor);
            gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
            gg.fill(textstring);
            gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

            // Actually draw the text
            gg.setPaint(rulerFontColor);
            // The baseline is raised by the descent, matching the shift already applied to the box
            // above.
            textlayout.draw(gg, (float)adjustedX, (float)adjustedY - textlayout.getDescent());
        }
    }

    private void drawLegend()
    {
        // TextLayout rejects an empty string, so only text with at least one non-whitespace
        // character is laid out.
        if (Pattern.compile("\\S").matcher(legendText).find())
        {
            // Setup to measure the legend's text
            FontRenderContext frc = gg.getFontRenderContext();
            TextLayout textlayout = new TextLayout(legendText, legendFont, frc);
            Rectangle2D textstring = textlayout.getBounds();
            double textStringHeight = textstring.getHeight();
            // The text is centred horizontally. Its baseline sits one text height plus the descent
            // above the bottom edge.
            double textX = backgroundRectangle.getX() + (backgroundRectangle.getWidth() / 2) -
                (textstring.getWidth() / 2);
            double textY = backgroundRectangle.getY() + backgroundRectangle.getHeight() -
                textstring.getHeight();

            // Check to see if the legend text would stick out past the
            // background bounding rectangle
            textstring.setRect(
                textstring.getX() + textX - 1.5,
                textstring.getY() + textY - textlayout.getDescent() - 1.5,
                textstring.getWidth() + 3,
                textstring.getHeight() + 3);
            // As with ruler labels, a legend that does not fit inside the background with 1.5
            // pixels of padding is not drawn at all.
            if (backgroundRectangle.contains(textstring))
            {
                // Draw the text background
                gg.setPaint(backgroundColor);
                gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                gg.fill(textstring);
                gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

                // Actually draw the text
                gg.setPaint(legendFontColor);
                textlayout.draw(gg, (float)textX, (float)textY - textlayout.getDescent());
            }
        }
    }

    private void drawRadial(double angle)
    {
        double bufferRadius = 1;

        // The radial starts 1 pixel away from the center
        double theta = Math.toRadians(angle) * -1;
        double startX = Math.cos(theta) * (bufferRadius);
        double startY = Math.sin(theta) * (bufferRadius);
        // The radial stops half its own thickness short of the backbone's inner edge, so its round
        // cap just reaches the ring.
        double endX = Math.cos(theta) * (backboneRadius - (backboneThickness * .5) -
            (radialThickness * .5));
        double endY = Math.sin(theta) * (backboneRadius - (backboneThickness * .5) -
            (radialThickness * .5));

        // Actually draw the radial
        gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f));
        gg.setPaint(radialColor);
        gg.setStroke(new BasicStroke(radialThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL));
        gg.draw(new Line2D.Double(startX, startY, endX, endY));
        gg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    }

    /**
     * Each bar's height is maxBarHeight scaled by the bin's share of all samples, so a bin holding
     * every sample reaches maxBarHeight. With the 300 preset (40) and seven samples, a bin of
     * three gets 40/7*3 ≈ 17.1. With no samples the scale is infinite, but every count is zero, so
     * nothing is drawn.
     */
    private void drawBars()
    {
        // Determine number of samples
        int samples = angles.size();
        // The bins split 0..360 into equal half-open ranges; the default 180 bins are 2 degrees
        // wide. With zero bins the width is infinite, no bins are made and no bars are drawn.
        double binSize = 360.0 / bins;

        // Create a number of bins
        double left = 0;
        ArrayList arr = new ArrayList(bins);
        for (int i = 0; i < bins; i++)
        {
            arr.add(new Bin(left, left + binSize));
            left += binSize;
        }

        // Add angles to their corresponding bins
        for (int i = 0; i < angles.size(); i++)
        {
            // Read the angle
            Double angle = (Double)angles.get(i);

            // Compare each angle with the appropriate bin
            for (int j = 0; j < arr.size(); j++)
            {
                Bin b = (Bin)arr.get(j);
                // An angle counts in every bin whose [minX, maxX) holds it. Negative angles, which
                // addAngle keeps, fall in no bin and add to no bar, though drawRadial still draws
                // them.
                if (angle.doubleValue() < b.maxX &&
                    angle.doubleValue() >= b.minX)
                    b.count++;
            }
        }

        // Determine bar height
        double adjustedBarHeight = (double)maxBarHeight / samples;

        // Determine bar radius
        double baseRadius = backboneRadius + (.5 * backboneThickness);

        // Draw the bar graph
        for (int i = 0; i < arr.size(); i++)
        {
            // Read the bin
            Bin b = (Bin)arr.get(i);

            // Calculate stuff only if the count is greater than 0
            if (b.count > 0)
            {
                // Calculate the height of this bar
                double barHeight = (adjustedBarHeight * b.count);

                // Determine this bar's radius
                double currentRadius = baseRadius + (barHeight * .5);

                // Get this bar's start and end angle
                double start = b.minX;
                double arcLength = b.maxX - b.minX;

                // Create the arc
                gg.setPaint(radialColor);
                // The stroke is centred on the arc path. Placing the path at baseRadius +
                // barHeight/2 makes the bar run from the backbone's outer edge out to barHeight
                // beyond it.
                BasicStroke stroke = new BasicStroke((float)barHeight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
                Area area = new Area();
                Shape line = stroke.createStrokedShape(new Arc2D.Double(
                    -currentRadius,
                    -currentRadius,
                    currentRadius * 2,
                    currentRadius * 2,
                    start,
                    arcLength,
                    Arc2D.OPEN));

                // Intersect the area with a rectangle that bounds the background rectangle
                // to ensure that only visable parts are drawn
                area.add(new Area(line));
                area.intersect(new Area(backgroundRectangle));

                // Actually draw the pie slice
                gg.fill(area);
            }
        }
    }

    /**
     * Renders seven sample angles on a 300x300 canvas, which selects the 300 preset, and writes
     * the result as a PNG.
     */
    public static void main(String args[])
    {
        // Create a rose diagram class instance
        RoseDiagram rd = new RoseDiagram();
        String filename = "output_300.png";

        // Set a few parameters
        rd.setWidth(300);
        rd.setHeight(300);

        // Create the image and graphics object
        BufferedImage bi = new BufferedImage(rd.getWidth(),
            rd.getHeight(),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = bi.createGraphics();

        // Add sample angles to the diagram class
        rd.addAngle(170.6);
        rd.addAngle(170.6);
        rd.addAngle(170.6);
        rd.addAngle(166.4);
        rd.addAngle(180);
        rd.addAngle(0);
        rd.addAngle(270);

        // Set the legend text
        rd.setLegend("This is a sample legend");

        // Render the graph to the graphics object
        rd.draw(g2d);

        // Actually write the image to a file in PNG format
        try
        {
            ImageIO.write(bi, "PNG", new File(filename));
        }
        catch (IOException e)
        {
            System.err.println("Exception thrown in main: " + e.toString());
            System.exit(1);
        }
    }

    /**
     * One histogram bin over the half-open range [minX, maxX) of degrees, with the number of
     * samples counted into it.
     */
    private static class Bin
    {
        private double minX;
        private double maxX;
        private int count = 0;

        public Bin(double minX, double maxX)
        {
            this.minX = minX;
            this.maxX = maxX;
        }
    }
}
