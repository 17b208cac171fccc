/*
 * Reads a tagged text data file and renders one quality chart per command as a PNG, JPG, SVG or
 * gzip-compressed SVG image, optionally with an HTML image map. main runs either one set of
 * command-line options or every line of a batch file as its own command. setCommands stores the
 * options in static fields, applies defaults and validates them, then calls createChart, which
 * splits the file into header values and data lines and hands them to the chart method for the
 * type; that method builds the static chart, or for one type a roseDiagram. A scratch draw fills
 * the shared ChartRenderingInfo so drawBackground knows the data area. A writer then paints
 * background regions and the chart into the real target, and the map is written from that info.
 * The nested renderer and plot classes colour bars by value ranges from the shared GraphOptions,
 * draw error bars and connecting lines, and add secondary structure glyphs along the top of the
 * plot.
 */
import jargs.gnu.CmdLineParser;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.svggen.SVGGraphics2DIOException;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.Legend;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.StandardLegend;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.CategoryLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StatisticalBarRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;
import org.jfree.data.statistics.StatisticalCategoryDataset;
import org.jfree.ui.RectangleEdge;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Main class for application to generate quality plots.
 */
public class NmrQPlot {

   /**
    * Used when no format option is given; setCommands compares the format case-insensitively
    * against png, jpg, svg and svgz and exits with status 1 on anything else.
    */
   private static final String DEFAULT_FORMAT = "png";
   /**
    * Default image height in pixels when -h is absent; at 400 the multiplier in
    * getHeightMultiplier is 400 / 200 = 2, so the default size already enlarges the glyphs.
    */
   private static final int DEFAULT_HEIGHT = 400;
   /**
    * Default image width in pixels when -w is absent; the same width sizes the scratch image, the
    * output image and the SVG root's width attribute.
    */
   private static final int DEFAULT_WIDTH = 600;
   /**
    * Passed as the second constructor argument of SVGGraphics2D in writeToSVGFile, the flag that
    * makes the generator write text as outline shapes instead of text elements.
    */
   private static final boolean EMBED_FONTS = true;
      
   // program arguments 
   private static String formatValue;
   /**
    * The option fields below are rewritten on every setCommands call, nulls included, so in a
    * batch run each line gets its own values or the defaults and never inherits the previous
    * line's; after validation height, width and start are never null.
    */
   private static Integer heightValue;
   /**
    * Path of the data file that createChart reads; setCommands exits before any drawing when it is
    * missing.
    */
   private static String inputValue;  
   /**
    * Path of the HTML image map to write; null means setCommands writes no map.
    */
   private static String mapValue;
   /**
    * Path of the image file to create; writeToMapFile also uses its bare file name as the map's
    * name.
    */
   private static String outputValue;
   /**
    * Pixel width for the scratch image, the output image and the RoseDiagram; setCommands requires
    * at least 1.
    */
   private static Integer widthValue;
   /**
    * One-based index of the first data line to plot; each chart method compares its zero-based
    * line counter with start - 1, so 1 selects the first data line.
    */
   private static Integer startValue;
   /**
    * Maximum number of data lines to plot from the start line on; null means every remaining line,
    * and adjustCategoryAxisSpacing treats a non-null value as the number of slots to lay out.
    */
   private static Integer lengthValue;

   /**
    * The chart built by the current command; createChart clears it first and the rose diagram type
    * leaves it null, which is why the scratch draw and the writers test it before drawing.
    */
   private static JFreeChart chart;
   /**
    * Shared rendering record for one command: the scratch draw fills in the data area that
    * drawBackground reads, and the writer's draw fills in the entities that writeToMapFile turns
    * into map areas.
    */
   private static ChartRenderingInfo info;   
   /**
    * Chart type taken from the input file's last '%' line; createChart dispatches on it
    * case-insensitively.
    */
   private static String chartType;
   /**
    * Options for the current input, replaced in createChart for each command and shared by
    * reference with the renderers and plots, so bounds that the chart methods widen are the ones
    * the renderers see.
    */
   private static GraphOptions graphOptions;

   /**
    * Reference height in pixels for glyph scaling; a requested height is divided by it, so heights
    * above 200 enlarge the secondary structure glyphs.
    */
   private static int baseHeight = 200;
   /**
    * Fraction of the axis maximum added above the data to leave room for the secondary structure
    * glyphs; scaleGraph resets it to 0.15 for each command, and the chemical shift index chart
    * overrides it.
    */
   private static double proportionForGlyphs = 0.15;
   /**
    * Glyph height in pixels; SecondaryStructureRenderer copies it when constructed, so scaleGraph
    * must have run first for the value to reflect the current height.
    */
   private static double glyphHeight = 10;
   /**
    * Gap in pixels between the top of the data area and the glyphs; copied into each
    * SecondaryStructureRenderer like glyphHeight.
    */
   private static double glyphPadding = 1;
   /**
    * Font applied to every JFreeChart title built here.
    */
   private static Font titleFont = new Font("SansSerif", Font.PLAIN, 12); 
   /**
    * Fill for the whole image in drawBackground, chart backgrounds and legend outlines;
    * StatisticalNmrQBarRenderer also paints the lower half of each error bar and its bottom cap in
    * it.
    */
   private static Color backgroundColor = Color.white;
   /**
    * Black at 50% alpha, used for bar and point outlines and for legend item outlines;
    * SecondaryStructureRenderer declares its own field of the same name, which hides this one
    * inside that class.
    */
   private static Color outlineColor = new Color((float) 0.0, (float) 0.0, (float) 0.0, (float) .5);
   /**
    * Paint for series 0 in the four-series and stacked charts; series2Color to series4Color cover
    * rows 1 to 3 in the same way.
    */
   private static Color series1Color = new Color(0, 0, 0);   
   private static Color series2Color = new Color(51, 102, 255); 
   private static Color series3Color = new Color(0, 204, 51);
   private static Color series4Color = new Color(204, 51, 255);
   /**
    * Colours for the four Ramachandran region classes; each is used both to fill its background
    * regions and as the legend key of the matching empty series in ramachandran.
    */
   private static Color disallowedBoundaryColor = new Color(204, 204, 204);
   private static Color coreBoundaryColor = new Color(255, 0, 0);  
   private static Color allowedBoundaryColor = new Color(255, 255, 0);  
   private static Color generousBoundaryColor = new Color(51, 255, 51);    
   /**
    * Point colours for allowed, glycine and disallowed residues in the Ramachandran plot.
    */
   private static Color allowedColor = Color.black;
   private static Color glycineColor = Color.black;
   private static Color disallowedColor = Color.black;

   /**
    * Set only by roseDiagramPlot; createChart resets it to null per command, and each writer draws
    * it whenever it is non-null.
    */
   private static RoseDiagram roseDiagram = null;
   
   /**
    * The main program.
    * @param args the command line arguments.
    */ 
   public static void main(String[] args) {
   
      // This parser only finds out whether a batch file was given; parseCommands parses the same
      // arguments again with its own parser to read the remaining options.
      CmdLineParser parser = new CmdLineParser();

      // Only the batch option's handle is kept; the others are registered so that parsing accepts
      // them instead of failing on them as unknown options.
      CmdLineParser.Option batch = parser.addStringOption('b', "batch");      
      parser.addStringOption('f', "format");  
      parser.addIntegerOption('h', "height");      
      parser.addStringOption('i', "input");      
      parser.addIntegerOption('l', "length");        
      parser.addStringOption('m', "map");      
      parser.addStringOption('o', "output");      
      parser.addIntegerOption('s', "start");        
      parser.addIntegerOption('w', "width");      

      try {
         // An unknown option or a non-integer value for an integer option lands in the catch
         // below, which prints the usage and exits with status 1.
         parser.parse(args);  
      }
      catch (CmdLineParser.OptionException e) {
         System.err.println(e.getMessage());
         printUsage();
         System.exit(1);
      }
      
      // check whether a batch file was supplied      
      String batchFile = (String)parser.getOptionValue(batch);      
      // With a batch file present, every other option on the command line is ignored, as the usage
      // text also states.
      if (batchFile == null) {      
         // there is no batch file, so use the command line arguments
         parseCommands(args);      
      }
      else {
         // get the commands from the supplied file
         parseMultipleCommands(batchFile);
      }

      // Reached only when every command succeeded, because each failure inside a command calls
      // System.exit(1) at once.
      System.exit(0);
   }

   /**
    * Resets the glyph sizing fields to their defaults and then scales them by the height
    * multiplier when it exceeds 1, so repeated batch commands never compound an earlier scaling.
    * Example: height 400 gives a multiplier of 2, so proportionForGlyphs becomes 0.075,
    * glyphHeight 20 and glyphPadding 2; any height of 200 or less keeps 0.15, 10 and 1.
    */
   private static void scaleGraph() {
   
      baseHeight = 200;
      proportionForGlyphs = 0.15;
      glyphHeight = 10;
      glyphPadding = 1;

      // setCommands always sets a default height before calling this, so the check only matters
      // for other callers.
      if (heightValue != null) {
         double heightMultiplier = getHeightMultiplier();
         // A multiplier of 1 or less leaves the defaults, so small images never get glyphs smaller
         // than 10 pixels.
         if (heightMultiplier > 1) {
            proportionForGlyphs = proportionForGlyphs / heightMultiplier;
            glyphHeight = glyphHeight * heightMultiplier;
            glyphPadding = glyphPadding * heightMultiplier;
         }
      }
   } 
   
   /**
    * Returns the requested height relative to baseHeight, for example 600 / 200 = 3.0; heightValue
    * must be non-null.
    */
   private static double getHeightMultiplier() {
   
      return (double)heightValue.intValue() / baseHeight;
   }
      
   /**
    * Runs each line of the batch file as a separate command. Lines are split on whitespace, so a
    * path cannot contain spaces. Blank lines and lines whose first character is '#' are skipped. A
    * failed command exits the program, so the lines after it do not run.
    */
   private static void parseMultipleCommands(String batchFile) {
   
      // Opening the file is the only step here that can fail before reading; every catch below
      // prints the error and exits with status 1.
      FileReader fr = null;
      // open batch file for reading
      try {
         fr = new FileReader(batchFile);
      }
      catch (FileNotFoundException e) {
         e.printStackTrace(System.err);
         System.err.println(e.toString());
         System.exit(1);
      }
      catch (IOException e) {
         e.printStackTrace(System.err);
         System.err.println(e.toString());
         System.exit(1);       
      }
      catch (Exception e) {
         e.printStackTrace(System.err);
         System.err.println(e.toString());
         System.exit(1);    
      } 
      
      // The file reader stays open until the whole batch has run, because each line is executed as
      // it is read.
      BufferedReader reader = new BufferedReader(fr); 
      // read the batch file
      String line = null;  
      try {
         while ((line = reader.readLine()) != null) {       
            // The split happens before the comment test, but a skipped line's array is simply
            // discarded; the test looks at the raw line, so a '#' after leading spaces does not
            // mark a comment.
            String[] commandArray = line.split("\\s+");
            // ignore commented and blank lines
            if (!line.startsWith("#") && line.trim().length() > 0) {
               // Each line takes the same path as a plain command line, so an option missing from
               // a line falls back to its default rather than to the value from the line before.
               parseCommands(commandArray);
            }
         }
         
         // The readers are closed only after the last line; an error exits the program first,
         // leaving that to process exit.
         reader.close();
         fr.close();        
       }
      catch (IOException e) {
         e.printStackTrace(System.err);
         System.err.println(e.toString());
         System.exit(1);
      }
   }          

   /**
    * Parses one command's options and passes them to setCommands. The batch option is registered
    * so that a batch line containing it still parses, but its value is ignored here, so batch
    * files do not nest.
    */
   private static void parseCommands(String[] args) {

      CmdLineParser parser = new CmdLineParser();

      parser.addStringOption('b', "batch");
      CmdLineParser.Option format = parser.addStringOption('f', "format");
      CmdLineParser.Option height = parser.addIntegerOption('h', "height");   
      CmdLineParser.Option input = parser.addStringOption('i', "input");
      CmdLineParser.Option length = parser.addIntegerOption('l', "length");   
      CmdLineParser.Option map = parser.addStringOption('m', "map");
      CmdLineParser.Option output = parser.addStringOption('o', "output");
      CmdLineParser.Option start = parser.addIntegerOption('s', "start");   
      CmdLineParser.Option width = parser.addIntegerOption('w', "width");
      
      try {
         // A malformed option prints the parser message and the usage, then exits with status 1,
         // which also ends any batch run.
         parser.parse(args);
      }
      catch (CmdLineParser.OptionException e) {
         System.err.println(e.getMessage());
         printUsage();
         System.exit(1);
      }     
      
      // jargs returns null for options that were not given and Integer objects for the integer
      // options, hence the casts; setCommands turns the nulls into defaults.
      setCommands((String)parser.getOptionValue(format),
                  (Integer)parser.getOptionValue(height),
                  (String)parser.getOptionValue(input),
                  (Integer)parser.getOptionValue(length),
                  (String)parser.getOptionValue(map),
                  (String)parser.getOptionValue(output),
                  (Integer)parser.getOptionValue(start),
                  (Integer)parser.getOptionValue(width));
   }

   /**
    * Validates one command, builds its chart and writes every requested output. Each failed check
    * prints a message and exits with status 1, so nothing after a bad option runs, later batch
    * lines included.
    */
   private static void setCommands(String format,
                                   Integer height,
                                   String input,      
                                   Integer length,
                                   String map,
                                   String output,
                                   Integer start,
                                   Integer width) {

      // assign command values      
      formatValue = format;
      // Every field is overwritten, including with null, so values never leak from one batch
      // command to the next.
      heightValue = height;      
      inputValue = input;       
      lengthValue = length;
      mapValue = map;
      outputValue = output; 
      startValue = start;     
      widthValue = width;  
            
      // if no value for format is supplied, use the default
      if (formatValue == null) {
         // The default is applied before the format check, so a missing format always passes
         // validation as png.
         formatValue = DEFAULT_FORMAT;
      }
      // if no value for height is supplied, use the default
      if (heightValue == null) {
         // Default height 400 makes scaleGraph double the glyph size and halve the glyph
         // proportion.
         heightValue = new Integer(DEFAULT_HEIGHT);
      }
      // a value for the input file must be supplied
      if (inputValue == null) {
         System.err.println("Please specify an input file name");
         printUsage();
         System.exit(1);         
      }
      // a value for the output file must be supplied
      if (outputValue == null) {
         System.err.println("Please specify an output file name");
         printUsage();
         System.exit(1);  
      }
      // if no value for start is supplied, start from the first residue
      if (startValue == null) {
         // Start 1 means the first data line: the chart methods plot lines whose zero-based index
         // is at least start - 1 = 0.
         startValue = new Integer(1);
      }
      // if no value for width is supplied, use the default
      if (widthValue == null) {
         // After this point width, height and start are all non-null, which later drawing code
         // relies on when it unboxes them.
         widthValue = new Integer(DEFAULT_WIDTH);
      }
      // check whether the format value is recognized
      if (!formatValue.equalsIgnoreCase("png")
          && !formatValue.equalsIgnoreCase("jpg")
          && !formatValue.equalsIgnoreCase("svg")
          && !formatValue.equalsIgnoreCase("svgz")) {
         // the format is not recognized
         System.err.println("The format value is not recogized");
         // Format names are checked case-insensitively, so "PNG" and "png" are both accepted.
         System.exit(1);
      }
      // check whether the height value is acceptable
      if (heightValue.intValue() < 1) {
         System.err.println("The height value must be greater than or equal to 1");
         System.exit(1);
      }   
      // check whether the width value is acceptable
      if (widthValue.intValue() < 1) {
         System.err.println("The width value must be greater than or equal to 1");
         System.exit(1);
      }
      // check whether the value for start is acceptable
      if (startValue.intValue() < 1) {
         System.err.println("The start value must be greater than or equal to 1");
         System.exit(1);
      } 
      // check whether the length value is acceptable
      if (lengthValue != null && lengthValue.intValue() < 1) {
         // A length of zero or less is rejected; leaving it out means no limit.
         System.err.println("The length value must be greater than or equal to 1");
         System.exit(1);
      }     
      
      // A new ChartRenderingInfo per command keeps the data area and entities of an earlier
      // command out of this command's background and map.
      info = new ChartRenderingInfo();
      
      // Must run before createChart: the chart methods read proportionForGlyphs, and
      // SecondaryStructureRenderer copies glyphHeight and glyphPadding when it is constructed.
      scaleGraph();
      
      try {
         // Errors from reading or parsing the input file, malformed numbers included, all end the
         // program with a stack trace and status 1.
         createChart();
      }
      catch (FileNotFoundException e) {
         e.printStackTrace(System.err);
         System.err.println(e.toString());
         System.exit(1);
      }
      catch (IOException e) {
         e.printStackTrace(System.err);
         System.err.println(e.toString());
         System.exit(1);       
      }
      catch (Exception e) {
         e.printStackTrace(System.err);
         System.err.println(e.toString());
         System.exit(1);    
      } 
     
      // draw once into a scratch image so that the rendering info holds the plot's data area
      Graphics2D g2d = (new BufferedImage(widthValue.intValue(), heightValue.intValue(), BufferedImage.TYPE_INT_RGB)).createGraphics();
      
      if (chart != null) {
         // The guard covers runs where createChart built no JFreeChart, such as a rose diagram,
         // since createChart clears chart for each command.
         chart.draw(g2d, new Rectangle2D.Double(0, 0, widthValue.doubleValue(), heightValue.doubleValue()), info);
      }         

      // Each writer makes a fresh target of the same width and height as the scratch image, so the
      // data area measured by the scratch draw still matches when drawBackground reads it.
      if (formatValue.equalsIgnoreCase("png")) {
         try {
            // PNG and JPG differ only in the ImageIO format name; both draw background, chart and
            // rose diagram into an opaque RGB image.
            writeToPNGFile();
         }
         catch (IOException e) {
            System.err.println(e.toString());
            System.exit(1);
         }
      }
      else if (formatValue.equalsIgnoreCase("jpg")) {
         try {
            writeToJPGFile();
         }
         catch (IOException e) {
            System.err.println(e.toString());
            System.exit(1);
         }
      }
      else if (formatValue.equalsIgnoreCase("svg")) {
         try {
            // false writes plain SVG text; the svgz branch below passes true to gzip the same
            // document.
            writeToSVGFile(false);
         }
         catch (SVGGraphics2DIOException e) {
            System.err.println(e.toString());
            System.exit(1);         
         }
         catch (UnsupportedEncodingException e) {
            System.err.println(e.toString());
            System.exit(1);         
         }
         catch (IOException e) {
            System.err.println(e.toString());
            System.exit(1);       
         }
      }
      else if (formatValue.equalsIgnoreCase("svgz")) {
         try {
            writeToSVGFile(true);
         }
         catch (SVGGraphics2DIOException e) {
            System.err.println(e.toString());
            System.exit(1);         
         }
         catch (UnsupportedEncodingException e) {
            System.err.println(e.toString());
            System.exit(1);         
         }
         catch (IOException e) {
            System.err.println(e.toString());
            System.exit(1);       
         } 
      }

      // the image map is read from the info that the image writer's draw has just filled
      if (mapValue != null) {
         try {
            writeToMapFile();
         }
         catch (IOException e) {
            System.err.println(e.toString());
            System.exit(1);
         }
      }
   }
   
   /**
    * Fills the whole target with the background colour and then paints each BackgroundRegion of
    * the current GraphOptions as a filled polygon, in list order so later regions cover earlier
    * ones. Region points are in data units and are placed as offsets from the centre of the plot's
    * data area: x / xRange of the width to the right and y / yRange of the height upward. Example
    * with the ±180 ranges and a 360 px square data area: (90, 90) lands 90 px right of and 90 px
    * above the centre, and (180, -180) at the lower right corner.
    */
   private static void drawBackground(Graphics2D g2d) {
      
      // The data area comes from the last draw that used info; setCommands makes a scratch draw
      // before any writer runs, so it is set by the time the writers call this.
      Rectangle2D rect  = info.getPlotInfo().getDataArea();
      // fill the entire image with the background color first
      g2d.setPaint(backgroundColor);
      g2d.fill(new Rectangle2D.Double(0, 0, widthValue.doubleValue(), heightValue.doubleValue()));
      // graphOptions is null only before the first createChart has finished; chart types other
      // than the Ramachandran plot have an empty region list, so they get only the fill.
      if (graphOptions == null) {
         return;
      }  
      
      // draw background regions
      Iterator iterator = graphOptions.backgroundRegions.iterator();      
      while (iterator.hasNext()) {
         BackgroundRegion region = (BackgroundRegion)iterator.next();
         
         // get properties of the background region
         Point2D[] points = region.points;
         Color pointColor = region.color;
         float pointOpacity = region.opacity;

         Double xRange = null;
         Double yRange = null;
         
         // A range exists only when both bounds are set, and only the Ramachandran type sets minX
         // and maxX, so other types would map no region to a real shape.
         if (graphOptions.minX != null && graphOptions.maxX != null) {
            xRange = new Double(graphOptions.maxX.doubleValue() - graphOptions.minX.doubleValue());
         }         
         if (graphOptions.minY != null && graphOptions.maxY != null) {
            yRange = new Double(graphOptions.maxY.doubleValue() - graphOptions.minY.doubleValue());
         }         
         
         // add points to a path representing the background region
         GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
         boolean startPoint = true;
         for (int i = 0; i < points.length; i++) {            
            Point2D pt = points[i];

            float x = 0;
            float y = 0;
            // Without an x range every point gets offset 1, and the same holds for y, so all
            // points coincide and the region fills nothing visible.
            if (xRange == null) {
               x = 1;
            }
            else {
               x = (float)((pt.getX() / xRange) * rect.getWidth());
            }
            if (yRange == null) {
               y = 1;
            }
            else {
               // The y offset is subtracted below because Java2D y grows downward while data y
               // grows upward.
               y = (float)((pt.getY() / yRange) * rect.getHeight());
            }
            if (startPoint) {
               // The first point starts the subpath; every later point is joined to the one before
               // by a straight segment.
               path.moveTo((float)(rect.getX() + (rect.getWidth() / 2.0) + x),
                           (float)(rect.getY() + (rect.getHeight() / 2.0) - y));
               startPoint = false;
            }
            else {               
               path.lineTo((float)(rect.getX() + (rect.getWidth() / 2.0) + x),
                           (float)(rect.getY() + (rect.getHeight() / 2.0) - y));
            }
         }               
         // closePath joins the last point back to the first, so a point list does not need to
         // repeat its first point, though some lists do and that adds a zero-length edge.
         path.closePath();
                     
         // set the paint style
         g2d.setPaint(pointColor);          
         // set the background opacity
         g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pointOpacity));          
         // fill the path
         g2d.fill(path);                            
         // restore to the normal opacity
         g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)1.0));          
      }         
   }   

   /**
    * Parses the input file into header values and data lines, checks the required headers, builds
    * a fresh GraphOptions with per-type axis bounds, range colours or background regions, and
    * calls the chart method for the type, matched case-insensitively. A type that matches no
    * branch throws nothing and leaves chart and roseDiagram null, so the writers produce an image
    * with nothing drawn on it.
    */
   private static void createChart() throws FileNotFoundException, IOException, Exception {
      
      // Reset so that a batch run never inherits the previous input's chart type or drawings. The
      // other header values are locals and start empty.
      chartType = null;
      chart = null;
      roseDiagram = null;
      String chartTitle = null;
      String columnHeadings = null;
      Double upperLimit = null;
      Double lowerLimit = null;   
      Double averageDifference = null;     
      Color color = null;
      Integer bins = null;
      
      // hold the data lines that will be sent to the graphing method
      Collection plotData = new ArrayList();
      
      // open the file for reading
      FileReader fr = new FileReader(inputValue);
      BufferedReader reader = new BufferedReader(fr); 
      String line = null;    
      
      // parse the input file
      while ((line = reader.readLine()) != null)
      {     
         // lines beginning with % indicate the chart type
         if (line.startsWith("%")) {

            // A '%' line sets the chart type, for example "%RCI_vs_residue"; a later line with the
            // same prefix replaces an earlier one, and the same holds for the title and headings
            // lines.
            chartType = line.substring(1).trim();
            continue;
         }
         // lines beginning with ! indicate the chart title
         if (line.startsWith("!")) {

            // The title may stay null; the JFreeChart built later is then given a null title.
            chartTitle = line.substring(1).trim();
            continue;
         }        
         // lines beginning with # indicate the column headings
         if (line.startsWith("#")) {
         
            // Headings are tab-separated; each chart method decides how many fields it needs and
            // which of them become axis or series labels.
            columnHeadings = line.substring(1).trim();
            continue;
         }
         if (line.startsWith(":")) {
         
            // Key-value lines must split on runs of tabs into exactly two fields, for example
            // ":UpperLimit\t2.5"; spaces alone do not separate key and value.
            String[] fields = line.split("\\t+");
            if (fields.length != 2) {
               throw new Exception("Could not parse the line " + line);
            }
            
            // matches requires the whole field to equal the key, so a key with trailing spaces is
            // rejected as unknown.
            if (fields[0].matches(":UpperLimit")) {
               // A value that is not a number throws NumberFormatException, which setCommands
               // reports before exiting.
               upperLimit = new Double(fields[1]);
            }
            else if (fields[0].matches(":LowerLimit")) {
               lowerLimit = new Double(fields[1]);
            }
            else if (fields[0].matches(":AverageDifference")) {
               averageDifference = new Double(fields[1]);
            }  
            else if (fields[0].matches(":Color")) {
               // Accepts "r,g,b" with optional spaces and trailing commas, for example " 255, 128
               // ,0, ".
               Pattern pattern = Pattern.compile("\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,*\\s*");
               Matcher matcher = pattern.matcher(fields[1]);
               
               // A value that does not match leaves color null without an error; a component above
               // 255 makes the Color constructor throw, which setCommands reports before exiting.
               if (matcher.find()) {
                  int red = Integer.parseInt(matcher.group(1));
                  int green = Integer.parseInt(matcher.group(2));
                  int blue = Integer.parseInt(matcher.group(3));
                  color = new Color(red, green, blue);
               }
            }  
            else if (fields[0].matches(":Bins")) {
               // The bin count is stored unchecked and only roseDiagramPlot uses it.
               bins = new Integer(fields[1]);
            }         
            else {
               // Any other key after ':' fails the whole input.
               throw new Exception("Could not parse the line " + line);
            }
            continue;
         }
         
         // Every other line, blank ones included, is data. Each chart method throws on a line it
         // cannot parse.
         // add the data line to a collection, which will be sent
         // to the graphing method     
         plotData.add(line);
      }
      
      // The file is closed before any chart is built, so the chart methods work only from plotData
      // and the header values.
      reader.close();
      fr.close();
            
      // The type is checked only after the whole file is read, so a '%' line may appear anywhere
      // in it.
      if (chartType == null) {
         throw new Exception("A chart type was not specified in the data file.");      
      }
      
      // some charts do not need a list of column headings
      if ((columnHeadings == null) && !chartType.equalsIgnoreCase("chi_angle_variance")) {
         // Every type except chi_angle_variance splits the headings into labels, so they must be
         // present.
         throw new Exception("Column headings were not supplied in the data file.");        
      } 
      
      // An input holding only header lines fails here rather than producing an empty chart.
      if (plotData.size() == 0) {
         throw new Exception("There are no data points in the input file.");
      }
      
      // A new GraphOptions per input keeps range colours and background regions from piling up
      // across batch commands.
      graphOptions = new GraphOptions();
      // The three reference values are used only by scatterPlot, which draws a line for each one
      // that is set.
      graphOptions.upperLimit = upperLimit;
      graphOptions.lowerLimit = lowerLimit;      
      graphOptions.averageDifference = averageDifference;

      // use the method appropriate to the chart type
      if (chartType.equalsIgnoreCase("3D_profile_quality_vs_residue")) {         
         // minY and maxY seed the axis range; the chart methods only widen them to take in the
         // data and never narrow them.
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(9);

         // Renderers take the first range whose minY <= value < maxY, so list order settles
         // overlaps: 5 is Good, 4.9 falls in the first Possible Problem range and 9.5 in the
         // second. The legend shows each name once, so the two Possible Problem ranges share one
         // entry.
         graphOptions.rangeColors.add(new RangeColor("Good", new Double(5), new Double(9.1), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(-999), new Double(5), Color.red));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(9.1), new Double(999), Color.red));

         singleValueVsSequenceChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("fractional_asa_vs_residue")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(2);

         // A value of exactly 1.01 is already a Possible Problem, because each range excludes its
         // upper bound.
         graphOptions.rangeColors.add(new RangeColor("Good", new Double(-999), new Double(1.01), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(1.01), new Double(999), Color.red));

         singleValueVsSequenceChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("fractional_residue_volume_vs_residue")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(2);

         // Values from 0.8 up to but not including 1.21 are Efficiently Packed; both ends outside
         // that band share one legend entry.
         graphOptions.rangeColors.add(new RangeColor("Efficiently Packed", new Double(.8), new Double(1.21), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Packing Defect", new Double(-999), new Double(.8), Color.red));
         graphOptions.rangeColors.add(new RangeColor("Possible Packing Defect", new Double(1.21), new Double(999), Color.red));

         singleValueVsSequenceChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("chemical_shift_index_vs_residue")) {         
         // With these ranges 0.3 is Beta, 0.1 and -0.1 are Coil and -0.5 is Helix; a value at or
         // below -1.1 matches no range and is drawn black.
         graphOptions.minY = new Double(-1);
         graphOptions.maxY = new Double(1);

         // beta
         graphOptions.rangeColors.add(new RangeColor("Beta", new Double(.2), new Double(999), Color.green));
         // coil
         graphOptions.rangeColors.add(new RangeColor("Coil", new Double(0), new Double(.2), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Coil", new Double(-.2), new Double(0), Color.blue));
         // helix
         graphOptions.rangeColors.add(new RangeColor("Helix", new Double(-1.1), new Double(-.2), Color.red));

         singleValueVsSequenceChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("RCI_vs_residue")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(2);

         singleValueVsSequenceChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("average_3D_profile_quality_vs_residue")) {         
         // The averaged types reuse the per-residue ranges but plot a mean with a standard
         // deviation per line.
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(9);

         graphOptions.rangeColors.add(new RangeColor("Good", new Double(5), new Double(9.1), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(-999), new Double(5), Color.red));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(9.1), new Double(999), Color.red));

         meanValueVsItemChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("average_fractional_asa_vs_residue")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(2);

         graphOptions.rangeColors.add(new RangeColor("Good", new Double(-999), new Double(1.01), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(1.01), new Double(999), Color.red));

         meanValueVsItemChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("average_fractional_residue_volume_vs_residue")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(2);

         graphOptions.rangeColors.add(new RangeColor("Efficiently Packed", new Double(.8), new Double(1.21), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Packing Defect", new Double(-999), new Double(.8), Color.red));
         graphOptions.rangeColors.add(new RangeColor("Possible Packing Defect", new Double(1.21), new Double(999), Color.red));

         meanValueVsItemChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("average_3D_profile_quality_vs_structure")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(9);

         graphOptions.rangeColors.add(new RangeColor("Good", new Double(5), new Double(9.1), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(-999), new Double(5), Color.red));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(9.1), new Double(999), Color.red));

         meanValueVsItemChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("average_fractional_asa_vs_structure")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(2);

         graphOptions.rangeColors.add(new RangeColor("Good", new Double(-999), new Double(1.01), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(1.01), new Double(999), Color.red));

         meanValueVsItemChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("average_fractional_residue_volume_vs_structure")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(2);

         graphOptions.rangeColors.add(new RangeColor("Efficiently Packed", new Double(.8), new Double(1.21), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Packing Defect", new Double(-999), new Double(.8), Color.red));
         graphOptions.rangeColors.add(new RangeColor("Possible Packing Defect", new Double(1.21), new Double(999), Color.red));

         meanValueVsItemChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("average_stereo_packing_quality_vs_residue")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(10);

         // A value of 7.05 lies in both Good [7, 999) and Possible Problem [0, 7.1); Good comes
         // first in the list, so it wins.
         graphOptions.rangeColors.add(new RangeColor("Good", new Double(7), new Double(999), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(0), new Double(7.1), Color.red));

         meanValueVsItemChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("average_stereo_packing_quality_vs_structure")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(10);

         // Here only the fourth series is coloured by these ranges (see meanValuesVsItemsChart); a
         // value of 7 or more keeps series4Color, the same paint the fourth series has as its own.
         graphOptions.rangeColors.add(new RangeColor("Good Total", new Double(7), new Double(999), series4Color));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem Total", new Double(0), new Double(7.1), Color.red));

         meanValuesVsItemsChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("stereo_packing_quality_vs_residue")) {         
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(10);

         graphOptions.rangeColors.add(new RangeColor("Good", new Double(7), new Double(999), Color.blue));
         graphOptions.rangeColors.add(new RangeColor("Possible Problem", new Double(0), new Double(7.1), Color.red));

         singleValueVsSequenceChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }
      else if (chartType.equalsIgnoreCase("average_rmsd_vs_residue")) {         
         // No range colours are set, so every point and error bar in the line chart is drawn
         // black.
         graphOptions.minY = new Double(0);
         graphOptions.maxY = new Double(2);

         meanValueVsItemChartLine(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      }

      else if (chartType.equalsIgnoreCase("chemical_shift_scatter_plot")) {         

         // Both scatter types share one method and differ only in their title and data.
         scatterPlot(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      } 
      else if (chartType.equalsIgnoreCase("cumulative_chemical_shift_scatter_plot")) {         

         scatterPlot(chartType, chartTitle, columnHeadings, plotData, graphOptions);
      } 
      else if (chartType.equalsIgnoreCase("phi_plus_psi_rmsd_vs_residue")) {         
      
         // No axis bounds are set, so the stacked chart's range comes from its axis rather than
         // from GraphOptions.
         stackedValuesVsSequenceChart(chartType, chartTitle, columnHeadings, plotData, graphOptions);   
      }          
      else if (chartType.equalsIgnoreCase("chi_angle_variance")) {       
      
         // The rose diagram takes its colour and bin count from the ':' header values and ignores
         // the column headings and graphOptions.
         roseDiagramPlot(chartType, chartTitle, plotData, color, bins);         
      }          
      else if (chartType.equalsIgnoreCase("ramachandran_plot")) {         
         graphOptions.minY = new Double(-180);
         graphOptions.maxY = new Double(180);       
         graphOptions.minX = new Double(-180);
         // Data outside ±180 is rejected by ramachandran against these bounds. The regions added
         // below are painted by drawBackground in list order, so each later class covers the
         // earlier ones: the first region fills the whole square with the disallowed colour, then
         // the generous, allowed and core regions are laid over it. Points are (x, y) pairs in
         // degrees, and each list is closed automatically when filled.
         graphOptions.maxX = new Double(180);           

         // disallowed regions (drawn first for underlying areas)
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(-180, -180), 
                                                         new Point2D.Float(-180, 180),
                                                         new Point2D.Float(180, 180), 
                                                         new Point2D.Float(180, -180)}, 
                                                         disallowedBoundaryColor, (float)1));   

         // generously allowed regions 

         // 30 - 80, 170 - 180 
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(30, 180), 
                                                         new Point2D.Float(30, 170),
                                                         new Point2D.Float(80, 170), 
                                                         new Point2D.Float(80, 180)}, 
                                                         generousBoundaryColor, (float)1));  

         // 130 - 180, 180 to -90 
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(130, 180), 
                                                         new Point2D.Float(130, 130),
                                                         new Point2D.Float(140, 130),
                                                         new Point2D.Float(140, 120),
                                                         new Point2D.Float(150, 120),
                                                         new Point2D.Float(150, -90),
                                                         new Point2D.Float(180, -90), 
                                                         new Point2D.Float(180, 180)},
                                                         generousBoundaryColor, (float)1));  

         // 150 - 180, -180 to -150 
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(150, -180), 
                                                         new Point2D.Float(150, -150),
                                                         new Point2D.Float(180, -150),
                                                         new Point2D.Float(180, -180)},                                       
                                                         generousBoundaryColor, (float)1));  

         // 30 - 90, -180 to -120
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(30, -180), 
                                                         new Point2D.Float(30, -120),
                                                         new Point2D.Float(80, -120),
                                                         new Point2D.Float(80, -140),
                                                         new Point2D.Float(90, -140),
                                                         new Point2D.Float(90, -150),
                                                         new Point2D.Float(80, -150),
                                                         new Point2D.Float(80, -160),
                                                         new Point2D.Float(90, -160),
                                                         new Point2D.Float(90, -180)},                                       
                                                         generousBoundaryColor, (float)1)); 

         // large region on the left side of the plot
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(-180, -180), 
                                                         new Point2D.Float(-180, -120),
                                                         new Point2D.Float(-150, -120),
                                                         new Point2D.Float(-150, -100),
                                                         new Point2D.Float(-170, -100),
                                                         new Point2D.Float(-170, -90),
                                                         new Point2D.Float(-180, -90),                                                       
                                                         new Point2D.Float(-180, 180),
                                                         new Point2D.Float(-20, 180), 
                                                         new Point2D.Float(-20, 170),
                                                         new Point2D.Float(-10, 170), 
                                                         new Point2D.Float(-10, 160),    
                                                         new Point2D.Float(10, 160),
                                                         new Point2D.Float(10, 110),
                                                         new Point2D.Float(40, 110),
                                                         new Point2D.Float(40, 120),
                                                         new Point2D.Float(100, 120),
                                                         new Point2D.Float(100, 70),
                                                         new Point2D.Float(110, 70),
                                                         new Point2D.Float(110, -30),
                                                         new Point2D.Float(20, -30),
                                                         new Point2D.Float(20, 20), 
                                                         new Point2D.Float(10, 20), 
                                                         new Point2D.Float(10, 70),
                                                         new Point2D.Float(-30, 70),
                                                         new Point2D.Float(-30, 30), 
                                                         new Point2D.Float(-20, 30), 
                                                         new Point2D.Float(-20, 20), 
                                                         new Point2D.Float(-10, 20), 
                                                         new Point2D.Float(-10, 0), 
                                                         new Point2D.Float(0, 0), 
                                                         new Point2D.Float(0, -10), 
                                                         new Point2D.Float(10, -10), 
                                                         new Point2D.Float(10, -30), 
                                                         new Point2D.Float(20, -30), 
                                                         new Point2D.Float(20, -50), 
                                                         new Point2D.Float(30, -50), 
                                                         new Point2D.Float(30, -100), 
                                                         new Point2D.Float(20, -100), 
                                                         new Point2D.Float(20, -110), 
                                                         new Point2D.Float(-10, -110), 
                                                         new Point2D.Float(-10, -120), 
                                                         new Point2D.Float(-40, -120), 
                                                         new Point2D.Float(-40, -140), 
                                                         new Point2D.Float(-30, -140),                                                                                                                                                                                            
                                                         new Point2D.Float(-30, -180) },                                       
                                                         generousBoundaryColor, (float)1)); 

         // allowed regions

         // large region on the left side of the plot
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(-180, -70),
                                                         new Point2D.Float(-160, -70),                                                 
                                                         new Point2D.Float(-160, -60),
                                                         new Point2D.Float(-150, -60),
                                                         new Point2D.Float(-150, -80),
                                                         new Point2D.Float(-130, -80),
                                                         new Point2D.Float(-130, -100),
                                                         new Point2D.Float(-70, -100),
                                                         new Point2D.Float(-70, -110),
                                                         new Point2D.Float(-60, -110),
                                                         new Point2D.Float(-60, -100),
                                                         new Point2D.Float(-30, -100),
                                                         new Point2D.Float(-30, -90),
                                                         new Point2D.Float(0, -90),
                                                         new Point2D.Float(0, -80),
                                                         new Point2D.Float(10, -80),
                                                         new Point2D.Float(10, -70),
                                                         new Point2D.Float(0, -70),
                                                         new Point2D.Float(0, -50),
                                                         new Point2D.Float(-10, -50),
                                                         new Point2D.Float(-10, -30),
                                                         new Point2D.Float(-20, -30),
                                                         new Point2D.Float(-20, -20),
                                                         new Point2D.Float(-30, -20),
                                                         new Point2D.Float(-30, 0),
                                                         new Point2D.Float(-40, 0),
                                                         new Point2D.Float(-40, 10),
                                                         new Point2D.Float(-50, 10),
                                                         new Point2D.Float(-50, 30),
                                                         new Point2D.Float(-60, 30),
                                                         new Point2D.Float(-60, 50),
                                                         new Point2D.Float(-50, 50),
                                                         new Point2D.Float(-50, 70),
                                                         new Point2D.Float(-60, 70),
                                                         new Point2D.Float(-60, 80),
                                                         new Point2D.Float(-40, 80),
                                                         new Point2D.Float(-40, 90),
                                                         new Point2D.Float(-10, 90),
                                                         new Point2D.Float(-10, 110),
                                                         new Point2D.Float(-20, 110),
                                                         new Point2D.Float(-20, 140),
                                                         new Point2D.Float(-10, 140),
                                                         new Point2D.Float(-10, 150),
                                                         new Point2D.Float(-30, 150),
                                                         new Point2D.Float(-30, 170),
                                                         new Point2D.Float(-40, 170),
                                                         new Point2D.Float(-40, 180),

                                                         new Point2D.Float(-180, 180),
                                                         new Point2D.Float(-180, 70),
                                                         new Point2D.Float(-170, 70),
                                                         new Point2D.Float(-170, 60),
                                                         new Point2D.Float(-160, 60),
                                                         new Point2D.Float(-160, 40),
                                                         new Point2D.Float(-170, 40),
                                                         new Point2D.Float(-170, -20),
                                                         new Point2D.Float(-160, -20),
                                                         new Point2D.Float(-160, -40),
                                                         new Point2D.Float(-150, -40),
                                                         new Point2D.Float(-150, -50),
                                                         new Point2D.Float(-170, -50),
                                                         new Point2D.Float(-170, -60),
                                                         new Point2D.Float(-180, -60)},
                                                         allowedBoundaryColor, (float)1));   

         // 150 - 180, 90 to 180
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(170, 180),
                                                         new Point2D.Float(170, 170),                                                 
                                                         new Point2D.Float(160, 170),
                                                         new Point2D.Float(160, 160),
                                                         new Point2D.Float(150, 160),
                                                         new Point2D.Float(150, 150),
                                                         new Point2D.Float(160, 150),
                                                         new Point2D.Float(160, 140),
                                                         new Point2D.Float(170, 140),
                                                         new Point2D.Float(170, 90),
                                                         new Point2D.Float(180, 90),
                                                         new Point2D.Float(180, 180)},                                       
                                                         allowedBoundaryColor, (float)1));  

         // 170 - 180, -180 to -170 
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(170, -180), 
                                                         new Point2D.Float(170, -170),
                                                         new Point2D.Float(180, -170),
                                                         new Point2D.Float(180, -180)},                                       
                                                         allowedBoundaryColor, (float)1));    

         // 50 - 70, -170 to -140 
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(50, -170), 
                                                         new Point2D.Float(50, -140),
                                                         new Point2D.Float(60, -140),
                                                         new Point2D.Float(60, -160),
                                                         new Point2D.Float(70, -160),
                                                         new Point2D.Float(70, -170),
                                                         new Point2D.Float(50, -170)},                                       
                                                         allowedBoundaryColor, (float)1));    

         // -180 to -50, -180 to -120
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(-180, -170), 
                                                         new Point2D.Float(-170, -170),
                                                         new Point2D.Float(-170, -140),
                                                         new Point2D.Float(-140, -140),
                                                         new Point2D.Float(-140, -150),
                                                         new Point2D.Float(-130, -150),
                                                         new Point2D.Float(-130, -140),
                                                         new Point2D.Float(-120, -140),
                                                         new Point2D.Float(-120, -130),
                                                         new Point2D.Float(-130, -130),
                                                         new Point2D.Float(-130, -120),
                                                         new Point2D.Float(-110, -120),
                                                         new Point2D.Float(-110, -130),
                                                         new Point2D.Float(-80, -130),
                                                         new Point2D.Float(-80, -150),
                                                         new Point2D.Float(-70, -150),
                                                         new Point2D.Float(-70, -160),
                                                         new Point2D.Float(-50, -160),
                                                         new Point2D.Float(-50, -180),
                                                         new Point2D.Float(-180, -180)},                                       
                                                         allowedBoundaryColor, (float)1));    

         // -110 to -90, -120 to -110
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(-110, -120), 
                                                         new Point2D.Float(-110, -110),
                                                         new Point2D.Float(-90, -110),
                                                         new Point2D.Float(-90, -120)},                                       
                                                         allowedBoundaryColor, (float)1));    

         // 30 - 90, -10 to 100
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(60, 100),
                                                         new Point2D.Float(60, 90),                                                 
                                                         new Point2D.Float(30, 90),
                                                         new Point2D.Float(30, 70),
                                                         new Point2D.Float(40, 70),
                                                         new Point2D.Float(40, 60),
                                                         new Point2D.Float(30, 60),
                                                         new Point2D.Float(30, 40),
                                                         new Point2D.Float(40, 40),
                                                         new Point2D.Float(40, 20),
                                                         new Point2D.Float(50, 20),
                                                         new Point2D.Float(50, 10),
                                                         new Point2D.Float(60, 10),
                                                         new Point2D.Float(60, 0),
                                                         new Point2D.Float(70, 0),
                                                         new Point2D.Float(70, -10),
                                                         new Point2D.Float(90, -10),
                                                         new Point2D.Float(90, 10),
                                                         new Point2D.Float(80, 10),
                                                         new Point2D.Float(80, 20),
                                                         new Point2D.Float(90, 20),
                                                         new Point2D.Float(90, 30),
                                                         new Point2D.Float(80, 30),
                                                         new Point2D.Float(80, 50),
                                                         new Point2D.Float(90, 50),
                                                         new Point2D.Float(90, 60),
                                                         new Point2D.Float(70, 60),
                                                         new Point2D.Float(70, 90),
                                                         new Point2D.Float(80, 90),
                                                         new Point2D.Float(80, 100),
                                                         new Point2D.Float(60, 100)                                                     
                                                         }, 
                                                         allowedBoundaryColor, (float)1));      

         // 50 - 60, 0 to -10
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(50, 0),
                                                         new Point2D.Float(60, 0),                                                 
                                                         new Point2D.Float(60, -10),
                                                         new Point2D.Float(50, -10)},                                       
                                                         allowedBoundaryColor, (float)1));   

         // core regions

         // -170 to -40, 90 to 180 
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(-170, 180),
                                                         new Point2D.Float(-170, 150),                                                 
                                                         new Point2D.Float(-160, 150),
                                                         new Point2D.Float(-160, 120),
                                                         new Point2D.Float(-150, 120),
                                                         new Point2D.Float(-150, 110),
                                                         new Point2D.Float(-140, 110),
                                                         new Point2D.Float(-140, 100),
                                                         new Point2D.Float(-130, 100),
                                                         new Point2D.Float(-130, 90),
                                                         new Point2D.Float(-120, 90),
                                                         new Point2D.Float(-120, 100),
                                                         new Point2D.Float(-100, 100),
                                                         new Point2D.Float(-100, 90),
                                                         new Point2D.Float(-90, 90),
                                                         new Point2D.Float(-90, 100),
                                                         new Point2D.Float(-70, 100),
                                                         new Point2D.Float(-70, 110),
                                                         new Point2D.Float(-60, 110),
                                                         new Point2D.Float(-60, 120),
                                                         new Point2D.Float(-50, 120),
                                                         new Point2D.Float(-50, 130),
                                                         new Point2D.Float(-40, 130),
                                                         new Point2D.Float(-40, 140),
                                                         new Point2D.Float(-50, 140),
                                                         new Point2D.Float(-50, 150),
                                                         new Point2D.Float(-60, 150),
                                                         new Point2D.Float(-60, 170),
                                                         new Point2D.Float(-70, 170),
                                                         new Point2D.Float(-70, 180)},                                       
                                                         coreBoundaryColor, (float)1));  

         // 50 - 70, 30 to 50                                       
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(50, 50), 
                                                         new Point2D.Float(50, 30),
                                                         new Point2D.Float(70, 30),
                                                         new Point2D.Float(70, 40),
                                                         new Point2D.Float(60, 40),
                                                         new Point2D.Float(60, 50),
                                                         new Point2D.Float(50, 50)},                                     
                                                         coreBoundaryColor, (float)1));  

         // -130 to -30, -70 to 30
         graphOptions.backgroundRegions.add(new BackgroundRegion(new Point2D[] {new Point2D.Float(-110, 30), 
                                                         new Point2D.Float(-110, 20),
                                                         new Point2D.Float(-120, 20),
                                                         new Point2D.Float(-120, 0),
                                                         new Point2D.Float(-130, 0),
                                                         new Point2D.Float(-130, -10),
                                                         new Point2D.Float(-120, -10),
                                                         new Point2D.Float(-120, -30),
                                                         new Point2D.Float(-110, -30),
                                                         new Point2D.Float(-110, -40),
                                                         new Point2D.Float(-100, -40),
                                                         new Point2D.Float(-100, -50),
                                                         new Point2D.Float(-90, -50),
                                                         new Point2D.Float(-90, -60),
                                                         new Point2D.Float(-70, -60),
                                                         new Point2D.Float(-70, -70),
                                                         new Point2D.Float(-30, -70),
                                                         new Point2D.Float(-30, -40),
                                                         new Point2D.Float(-40, -40),
                                                         new Point2D.Float(-40, -20),
                                                         new Point2D.Float(-50, -20),
                                                         new Point2D.Float(-50, -10),
                                                         new Point2D.Float(-60, -10),
                                                         new Point2D.Float(-60, 0),
                                                         new Point2D.Float(-70, 0),
                                                         new Point2D.Float(-70, 10),
                                                         new Point2D.Float(-80, 10),
                                                         new Point2D.Float(-80, 20),
                                                         new Point2D.Float(-100, 20),
                                                         new Point2D.Float(-100, 30),                                                    
                                                         new Point2D.Float(-110, 30)},                                           
                                                         coreBoundaryColor, (float)1));  
                                                                                          
         // The regions are in place before the chart is built, but they are painted by
         // drawBackground in the writers, not by the chart itself.
         ramachandran(chartType, chartTitle, columnHeadings, plotData, graphOptions);    
      }        
   }    

   /**
    * Builds a single-series bar chart with one bar per data line of the form "A-12<tab>3.4",
    * optionally followed by a one-character secondary structure code. Bars are coloured by
    * graphOptions' ranges, and a SecondaryStructureRenderer draws glyphs above them in space
    * reserved at the top of the y axis.
    */
   private static void singleValueVsSequenceChart(String chartType,
                                                  String chartTitle,
                                                  String columnHeadings,  
                                                  Collection plotData,                                     
                                                  GraphOptions graphOptions)
      throws FileNotFoundException, IOException, Exception {

      // A single row named "first" holds all values; columns are keyed by the residue label.
      DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
      
      Double value = null;
      String xValue = null;
      
      // Only the first two tab-separated headings are used, as the x and y axis labels.
      String[] fields = columnHeadings.split("\\t+");
      String xAxisLabel = null;
      String yAxisLabel = null;  
      
      try {
         xAxisLabel = fields[0].trim();
         yAxisLabel = fields[1].trim();      
      }
      catch (ArrayIndexOutOfBoundsException e) {
         // Fewer than two headings leaves the y label unset, so the input is rejected.
         throw new Exception("There should be two column labels in the input file.");
      }
      
      Iterator iterator = plotData.iterator();
      // Matches a letter, a hyphen and a number, then whitespace and a value such as "-0.35"; the
      // value part also accepts strings like "1.2.3", which new Double then rejects with an
      // exception.
      Pattern pattern = Pattern.compile("([A-Za-z]-\\d+)[\\t\\s]+(-*[\\d\\.]+)");
      // The same layout followed by one word character as the secondary structure code, for
      // example "A-12\t3.4\tH".
      Pattern secondaryStructurePattern = Pattern.compile("([A-Za-z]-\\d+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+(\\w)");

      // Holds one entry per parsed line, null when no code was given, so the entry for line i sits
      // at index i whether or not that line is plotted.
      ArrayList secondaryStructureList = new ArrayList();      
      // lineCount counts every parsed line and decides the start/length window; addCount counts
      // only the lines inside it and becomes the number of plotted columns.
      int lineCount = 0;
      int addCount = 0;
      while (iterator.hasNext()) {

         // The row key is the same on every line, so all values land in one series and the legend
         // comes from range colours instead of series names.
         String category = "first";      
         String line = (String)iterator.next(); 
         Matcher matcher = pattern.matcher(line);        
         Matcher matcher2 = secondaryStructurePattern.matcher(line);                  
         
         // The longer pattern is tried first because the plain pattern also matches the start of a
         // line that carries a code and would drop it.
         if (matcher2.find()) {

            xValue = matcher2.group(1);      
            value = new Double(matcher2.group(2));
            // Any single word character is stored; codes other than B, C and H are treated as no
            // structure when the glyphs are drawn.
            secondaryStructureList.add(matcher2.group(3));
         }
         else if (matcher.find()) {

            xValue = matcher.group(1);      
            value = new Double(matcher.group(2));            
            // assume no secondary structure information was provided
            secondaryStructureList.add(null);
         }                  
         else {
            // A line such as "12 3.4" without the letter and hyphen prefix fails here and ends the
            // whole command.
            throw new Exception("The following line could not be parsed: " + line);            
         }

         // get the highest Y value         
         if (graphOptions.maxY != null && (value.doubleValue() > graphOptions.maxY.doubleValue())) {
            // Bounds grow only when one was set; every parsed line counts, including lines outside
            // the start/length window, so the axis may cover values that are not plotted.
            graphOptions.maxY = new Double(value.doubleValue());
         }
         // get the lowest Y value         
         if (graphOptions.minY != null && (value.doubleValue() < graphOptions.minY.doubleValue())) {
            graphOptions.minY = new Double(value.doubleValue());
         }     
         // check that the line count is less than the specified length
         if ((lengthValue == null)
             || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
            // check that the line count is equal to the specified start residue 
            if (lineCount >= startValue.intValue() - 1) {
            
               dataSet.addValue(value, category, xValue);
               addCount++;               
            }
         }
         // The counter advances for every parsed line, plotted or not, so it always indexes the
         // line's position in the file's data.
         lineCount++;         
      }
      
      final CategoryAxis domainAxis = new CategoryAxis(xAxisLabel);
      final NumberAxis rangeAxis = new NumberAxis(yAxisLabel);

      // Gets the full code list with an offset of start - 1, so glyph column i reads entry offset
      // + i and the codes stay aligned with the plotted bars, while neighbours just outside the
      // window still shape the glyph ends.
      SecondaryStructureRenderer secondaryStructureRenderer = new SecondaryStructureRenderer(secondaryStructureList, startValue.intValue() - 1, addCount);
      NmrQBarRenderer barRenderer = new NmrQBarRenderer();
      barRenderer.setSecondaryStructureRenderer(secondaryStructureRenderer);
      barRenderer.setGraphOptions(graphOptions);
      // The tool tip generator supplies the text stored with each bar's entity, which ends up in
      // the HTML image map.
      barRenderer.setToolTipGenerator(new StandardCategoryToolTipGenerator());
      
      if (chartType.equalsIgnoreCase("chemical_shift_index_vs_residue")) {
         // Chemical shift index values near zero would leave almost no bar, so this chart has the
         // renderer widen them to a visible size.
         barRenderer.setExpandZero(true);
      }
      NmrQCategoryPlot plot = new NmrQCategoryPlot(dataSet, domainAxis, rangeAxis, barRenderer);

      plot.setGraphOptions(graphOptions);
      plot.setDomainGridlinePaint(Color.black);
      plot.setRangeGridlinePaint(Color.black);

      // The legend, title and border are added by the JFreeChart constructor and adjusted below.
      chart = new JFreeChart(chartTitle, plot);
      chart.setBorderVisible(true);
      chart.setBorderPaint(Color.gray);
      chart.setBorderStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
      chart.setBackgroundPaint(backgroundColor);
      chart.getTitle().setFont(titleFont);

      CategoryAxis xAxis = plot.getDomainAxis();
      // Residue labels are turned 45 degrees so long sequences stay readable along the axis.
      xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
      // Fixes the category margins so bar widths and grid lines depend on the requested length
      // rather than only on how many bars were added.
      adjustCategoryAxisSpacing(xAxis, lengthValue, addCount);

      NumberAxis yAxis = (NumberAxis)plot.getRangeAxis();
      
      // set upper limit, leaving space for the secondary structure glyphs        
      double space = 0;
      // The list gains an entry for every parsed line, nulls included, so this holds whenever
      // there is data and glyph space is always reserved.
      if (secondaryStructureList.size() > 0) {
         if (chartType.equalsIgnoreCase("chemical_shift_index_vs_residue")) {
            // This chart uses a larger share of 0.3, reduced by the square root of the multiplier:
            // at height 800 the multiplier is 4 and the share becomes 0.15.
            proportionForGlyphs = .3;
            double heightMultiplier = getHeightMultiplier();
            if (heightMultiplier > 1) {
               proportionForGlyphs = proportionForGlyphs / Math.sqrt(heightMultiplier);
            }            
         }         
         if (graphOptions.maxY != null) {
            // The reserved space scales with the axis maximum: maxY 9 at the default height (share
            // 0.075) adds 0.675, so the axis ends at 9.675.
            space = graphOptions.maxY.doubleValue() * proportionForGlyphs;
         }
         else {
            // Falls back to the axis's current upper bound when no maximum was set; every type
            // routed here sets one.
            space = yAxis.getUpperBound() * proportionForGlyphs;         
         }
      }         
      
      if (graphOptions.maxY != null) {
         // The extra space sits above the highest bar, where the glyphs are drawn from the top of
         // the data area downward.
         yAxis.setUpperBound(graphOptions.maxY.doubleValue() + space);
      }
      else {
         yAxis.setUpperBound(yAxis.getUpperBound() + space);
      }

      // set lower limit
      if (graphOptions.minY != null) {
         // The lower bound comes from minY, already widened to the lowest value seen in the file.
         yAxis.setLowerBound(graphOptions.minY.doubleValue());
      }        

      // Auto-ranging is turned off so the bounds set above are kept when the plot is drawn.
      yAxis.setAutoRange(false);
      yAxis.setAutoRangeIncludesZero(true);

      // The cast relies on the chart's default legend being a StandardLegend; the legend is moved
      // below the plot and its outline painted in the background colour so no visible border
      // shows.
      StandardLegend legend = (StandardLegend)chart.getLegend();
      legend.setAnchor(Legend.SOUTH);  
      legend.setOutlinePaint(backgroundColor);        
   }

   /**
    * Builds a bar chart of mean values with standard deviation error bars, one bar per data line
    * of the form "label<tab>4.2 (0.5)". Bars are coloured by graphOptions' ranges through
    * StatisticalNmrQBarRenderer; no glyph space is reserved because this chart draws no secondary
    * structure.
    */
   private static void meanValueVsItemChart(String chartType,
                                            String chartTitle,
                                            String columnHeadings,  
                                            Collection plotData,                                     
                                            GraphOptions graphOptions)
      throws FileNotFoundException, IOException, Exception {

      DefaultStatisticalCategoryDataset dataSet = new DefaultStatisticalCategoryDataset();
      
      String xValue = null;
      
      String[] fields = columnHeadings.split("\\t+");
      String xAxisLabel = null;
      String yAxisLabel = null;  
      
      try {
         xAxisLabel = fields[0].trim();
         yAxisLabel = fields[1].trim();      
      }
      catch (ArrayIndexOutOfBoundsException e) {
         throw new Exception("There should be two column labels in the input file.");
      }
      
      Iterator iterator = plotData.iterator();
      // The label is any text without tabs, then a mean and a bracketed standard deviation
      // separated by a single whitespace character; neither number may carry a minus sign.
      Pattern pattern = Pattern.compile("([^\\t]+)[\\t\\s]+([\\d\\.]+)\\s\\(([\\d\\.]+)\\)");
      
      int lineCount = 0;
      int addCount = 0;
      while (iterator.hasNext()) {

         String category = "first";      
         String line = (String)iterator.next(); 
         Matcher matcher = pattern.matcher(line);        
         
         if (matcher.find()) {
            xValue = matcher.group(1);      
            Double value = new Double(matcher.group(2));
            Double deviation = new Double(matcher.group(3));
            
            // get the highest Y value         
            if (graphOptions.maxY != null && 
               (value.doubleValue() + deviation.doubleValue() > graphOptions.maxY.doubleValue())) {
               // The maximum takes mean plus deviation so the top of each error bar fits on the
               // axis; the minimum below uses the mean alone.
               graphOptions.maxY = new Double((value.doubleValue() + deviation.doubleValue()));
            }
            // get the lowest Y value         
            if (graphOptions.minY != null && (value.doubleValue() < graphOptions.minY.doubleValue())) {
               graphOptions.minY = new Double(value.doubleValue());
            }  
            
            // check that the line count is less than the specified length
            if ((lengthValue == null)
                || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
               // check that the line count is equal to the specified start residue 
               if (lineCount >= startValue.intValue() - 1) {

                  // Each entry stores the mean and the deviation under the single "first" row and
                  // the line's label as column.
                  dataSet.add(value.doubleValue(), deviation.doubleValue(), category, xValue);
                  addCount++;
               }
            }
            
            lineCount++;          
         }
         else {
            // A line without a bracketed deviation does not match and ends the whole command.
            throw new Exception("The following line could not be parsed: " + line);
         }
      }
      
      final CategoryAxis domainAxis = new CategoryAxis(xAxisLabel);
      final NumberAxis rangeAxis = new NumberAxis(yAxisLabel);

      // The renderer reads the same graphOptions object, so it colours bars with the ranges set in
      // createChart.
      StatisticalNmrQBarRenderer renderer = new StatisticalNmrQBarRenderer();      
      renderer.setGraphOptions(graphOptions);            
      // NmrQCategoryPlot builds the legend from the range colour names instead of series names.
      NmrQCategoryPlot plot = new NmrQCategoryPlot(dataSet, domainAxis, rangeAxis, renderer);
      plot.setGraphOptions(graphOptions);
      plot.setDomainGridlinePaint(Color.black);
      plot.setRangeGridlinePaint(Color.black);
   
      chart = new JFreeChart(chartTitle, plot);
      chart.setBorderVisible(true);
      chart.setBorderPaint(Color.gray);
      chart.setBorderStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
      chart.setBackgroundPaint(backgroundColor);
      chart.getTitle().setFont(titleFont);

      CategoryAxis xAxis = plot.getDomainAxis();
      xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
      adjustCategoryAxisSpacing(xAxis, lengthValue, addCount);
            
      NumberAxis yAxis = (NumberAxis)plot.getRangeAxis();
      
      // set upper limit        
      if (graphOptions.maxY != null) {
         // The upper bound is the widened maximum with no extra space, unlike the charts that draw
         // glyphs.
         yAxis.setUpperBound(graphOptions.maxY.doubleValue());
      }         
      // set lower limit        
      if (graphOptions.minY != null) {
         yAxis.setLowerBound(graphOptions.minY.doubleValue());
      }         
        
      yAxis.setAutoRange(false);
      yAxis.setAutoRangeIncludesZero(true);

      StandardLegend legend = (StandardLegend)chart.getLegend();
      legend.setAnchor(Legend.SOUTH);  
      legend.setOutlinePaint(backgroundColor);    
   }
   
   /**
    * Create a line chart for mean values with standard deviations.
    */
    private static void meanValueVsItemChartLine(String chartType,
                                            String chartTitle,
                                            String columnHeadings,  
                                            Collection plotData,                                     
                                            GraphOptions graphOptions)
      throws FileNotFoundException, IOException, Exception {

      // Parses "label<tab>mean (sd)" lines, optionally followed by a secondary structure code,
      // into a statistical dataset; StatisticalNmrQLineRenderer draws each mean as a point joined
      // to its neighbour, and glyph space is reserved on the y axis as in
      // singleValueVsSequenceChart.
      DefaultStatisticalCategoryDataset dataSet = new DefaultStatisticalCategoryDataset();
      
      String xValue = null;
      
      String[] fields = columnHeadings.split("\\t+");
      String xAxisLabel = null;
      String yAxisLabel = null;  
      
      try {
         xAxisLabel = fields[0].trim();
         yAxisLabel = fields[1].trim();      
      }
      catch (ArrayIndexOutOfBoundsException e) {
         throw new Exception("There should be two column labels in the input file.");
      }
      
      Iterator iterator = plotData.iterator();
      
      // The plain form, for example "A-3\t1.2 (0.3)".
      Pattern pattern = Pattern.compile("([^\\t]+)[\\t\\s]+([\\d\\.]+)\\s\\(([\\d\\.]+)\\)");
      // The same form followed by a code after the closing bracket, for example "A-3\t1.2
      // (0.3)\tB"; this pattern is tried first so the code is not lost.
      Pattern secondaryStructurePattern = Pattern.compile("([^\\t]+)[\\t\\s]+([\\d\\.]+)\\s\\(([\\d\\.]+)\\)[\\t\\s]+(\\w)");                  
      ArrayList secondaryStructureList = new ArrayList();
      
      int lineCount = 0;
      int addCount = 0;
      while (iterator.hasNext()) {

         String category = "first";      
         String line = (String)iterator.next(); 
         Matcher matcher = pattern.matcher(line);                
         Matcher matcher2 = secondaryStructurePattern.matcher(line);

         
         // The two branches below differ only in whether a code is stored; both widen the bounds,
         // apply the window and count lines the same way.
         if (matcher2.find()) {
            xValue = matcher2.group(1);      
            Double value = new Double(matcher2.group(2));
            Double deviation = new Double(matcher2.group(3));
            secondaryStructureList.add(matcher2.group(4));

            // get the highest Y value         
            if (graphOptions.maxY != null 
               && (value.doubleValue() + deviation.doubleValue() > graphOptions.maxY.doubleValue())) {
               graphOptions.maxY = new Double((value.doubleValue() + deviation.doubleValue()));
            }
            // get the lowest Y value         
            if (graphOptions.minY != null 
                && (value.doubleValue() < graphOptions.minY.doubleValue())) {
               graphOptions.minY = new Double(value.doubleValue());
            }  

            // check that the line count is less than the specified length
            if ((lengthValue == null)
                || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
               // check that the line count is equal to the specified start residue 
               if (lineCount >= startValue.intValue() - 1) {

                  dataSet.add(value.doubleValue(), deviation.doubleValue(), category, xValue);
                  addCount++;
               }
            }
            
            lineCount++;         
         }
         else if (matcher.find()) {

            // No code was given, so a null entry keeps the code list aligned with the line index.
            xValue = matcher.group(1);                  
            Double value = new Double(matcher.group(2));
            Double deviation = new Double(matcher.group(3));
            // assume no secondary structure information was supplied
            secondaryStructureList.add(null);
            
            // get the highest Y value         
            if (graphOptions.maxY != null && 
               (value.doubleValue() + deviation.doubleValue() > graphOptions.maxY.doubleValue())) {
               graphOptions.maxY = new Double((value.doubleValue() + deviation.doubleValue()));
            }
            // get the lowest Y value         
            if (graphOptions.minY != null && (value.doubleValue() < graphOptions.minY.doubleValue())) {
               graphOptions.minY = new Double(value.doubleValue());
            }  
            
            // check that the line count is less than the specified length
            if ((lengthValue == null)
                || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
               // check that the line count is equal to the specified start residue 
               if (lineCount >= startValue.intValue() - 1) {

                  dataSet.add(value.doubleValue(), deviation.doubleValue(), category, xValue);
                  addCount++;
               }
            }
            
            lineCount++;          
         }
         else {     
            throw new Exception("The following line could not be parsed: " + line);
         }
      }
      
      final CategoryAxis domainAxis = new CategoryAxis(xAxisLabel);
      final NumberAxis rangeAxis = new NumberAxis(yAxisLabel);

      // As in the bar chart, the glyph renderer gets the full code list, offset start - 1 and the
      // number of plotted columns.
      SecondaryStructureRenderer secondaryStructureRenderer = new SecondaryStructureRenderer(secondaryStructureList, startValue.intValue() - 1, addCount);      
      // Draws points and error bars instead of bars and calls the glyph renderer for row 0.
      StatisticalNmrQLineRenderer renderer = new StatisticalNmrQLineRenderer();      
      renderer.setSecondaryStructureRenderer(secondaryStructureRenderer);
      renderer.setGraphOptions(graphOptions);
      
      NmrQCategoryPlot plot = new NmrQCategoryPlot(dataSet, domainAxis, rangeAxis, renderer);
      plot.setGraphOptions(graphOptions);
      plot.setDomainGridlinePaint(Color.black);
      plot.setRangeGridlinePaint(Color.black);
   
      chart = new JFreeChart(chartTitle, plot);
      chart.setBorderVisible(true);
      chart.setBorderPaint(Color.gray);
      chart.setBorderStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
      chart.setBackgroundPaint(backgroundColor);
      chart.getTitle().setFont(titleFont);

      CategoryAxis xAxis = plot.getDomainAxis();
      xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
      adjustCategoryAxisSpacing(xAxis, lengthValue, addCount);
            
      NumberAxis yAxis = (NumberAxis)plot.getRangeAxis();

      // set upper limit, leaving space for the secondary structure glyphs        
      double space = 0;
      // Unlike the chemical shift index chart, the share used here is the one set by scaleGraph.
      if (secondaryStructureList.size() > 0) {
         if (graphOptions.maxY != null) {
            space = graphOptions.maxY.doubleValue() * proportionForGlyphs;
         }
         else {
            space = yAxis.getUpperBound() * proportionForGlyphs;         
         }
      }         
      if (graphOptions.maxY != null) {
         yAxis.setUpperBound(graphOptions.maxY.doubleValue() + space);
      }
      else {
         yAxis.setUpperBound(yAxis.getUpperBound() + space);
      }

      // set lower limit        
      if (graphOptions.minY != null) {
         yAxis.setLowerBound(graphOptions.minY.doubleValue());
      }         
        
      yAxis.setAutoRange(false);
      yAxis.setAutoRangeIncludesZero(true);

      StandardLegend legend = (StandardLegend)chart.getLegend();
      legend.setAnchor(Legend.SOUTH);  
      legend.setOutlinePaint(backgroundColor);    
   }
      
   /**
    * Create a bar chart for four series of mean values with standard deviations.
    */
    private static void meanValuesVsItemsChart(String chartType,
                                               String chartTitle,
                                               String columnHeadings,  
                                               Collection plotData,                                     
                                               GraphOptions graphOptions)
      throws FileNotFoundException, IOException, Exception {
     
      // Builds a grouped bar chart with four mean-and-deviation series per item. Each line holds a
      // label and four "mean (sd)" pairs, such as "Model 1\t6.1 (0.4)\t5.8 (0.3)\t6.0 (0.5)\t7.2
      // (0.2)". The first three series use fixed colours and the fourth is coloured by value
      // range.
      DefaultStatisticalCategoryDataset dataSet = new DefaultStatisticalCategoryDataset();
      
      String xValue = null;
      
      String[] fields = columnHeadings.split("\\t+");
      String xAxisLabel = null;
      String firstValue = null;
      String secondValue = null;         
      String thirdValue = null; 
      String fourthValue = null;     
      String yAxisLabel = null;  
      
      // The first heading labels the x axis and the next four name the series; the y axis label
      // stays null.
      try {
         xAxisLabel = fields[0].trim();
         firstValue = fields[1].trim();
         secondValue = fields[2].trim();
         thirdValue = fields[3].trim();
         fourthValue = fields[4].trim();
      }
      catch (ArrayIndexOutOfBoundsException e) {
         throw new Exception("There should be five column labels in the input file.");
      }
      
      Iterator iterator = plotData.iterator();
      
      // Means may carry a leading minus, deviations may not, and each pair needs exactly one
      // whitespace character before its opening bracket.
      Pattern pattern = Pattern.compile("([^\\t]+)[\\t\\s]+(-*[\\d\\.]+)\\s\\(([\\d\\.]+)\\)[\\t\\s]+(-*[\\d\\.]+)\\s\\(([\\d\\.]+)\\)[\\t\\s]+(-*[\\d\\.]+)\\s\\(([\\d\\.]+)\\)[\\t\\s]+(-*[\\d\\.]+)\\s\\(([\\d\\.]+)\\)");
      
      int lineCount = 0;
      int addCount = 0;
      while (iterator.hasNext()) {
      
         String line = (String)iterator.next();         
         Matcher matcher = pattern.matcher(line);                
         
         if (matcher.find()) {
            xValue = matcher.group(1);                  
            Double firstSeriesValue = new Double(matcher.group(2));
            Double firstSeriesDeviation = new Double(matcher.group(3));
            Double secondSeriesValue = new Double(matcher.group(4));
            Double secondSeriesDeviation = new Double(matcher.group(5));            
            Double thirdSeriesValue = new Double(matcher.group(6));
            Double thirdSeriesDeviation = new Double(matcher.group(7));               
            Double fourthSeriesValue = new Double(matcher.group(8));
            Double fourthSeriesDeviation = new Double(matcher.group(9));
            
            // get the highest Y value         
            if (graphOptions.maxY != null) {
               // Each series can raise the maximum with its mean plus deviation, so the tallest
               // error bar across all four fits on the axis.
               if (firstSeriesValue.doubleValue() + firstSeriesDeviation.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(firstSeriesValue.doubleValue() + firstSeriesDeviation.doubleValue());
               }
               if (secondSeriesValue.doubleValue() + secondSeriesDeviation.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(secondSeriesValue.doubleValue() + secondSeriesDeviation.doubleValue());
               }
               if (thirdSeriesValue.doubleValue() + thirdSeriesDeviation.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(thirdSeriesValue.doubleValue() + thirdSeriesDeviation.doubleValue());
               }   
               if (fourthSeriesValue.doubleValue() + fourthSeriesDeviation.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(fourthSeriesValue.doubleValue() + fourthSeriesDeviation.doubleValue());
               }                              
            }
            if (graphOptions.minY != null) {
               if (firstSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(firstSeriesValue.doubleValue());
               }
               if (secondSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(secondSeriesValue.doubleValue());
               }
               if (thirdSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(thirdSeriesValue.doubleValue());
               }   
               if (fourthSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(fourthSeriesValue.doubleValue());
               }                                             
            }           

            // check that the line count is less than the specified length
            if ((lengthValue == null)
                || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
               // check that the line count is equal to the specified start residue 
               if (lineCount >= startValue.intValue() - 1) {

                  // Rows are created in this order on the first plotted line, so the first to
                  // fourth headings become rows 0 to 3, the indices the colour settings below
                  // refer to.
                  dataSet.add(firstSeriesValue.doubleValue(), firstSeriesDeviation.doubleValue(), firstValue, xValue);
                  dataSet.add(secondSeriesValue.doubleValue(), secondSeriesDeviation.doubleValue(), secondValue, xValue);     
                  dataSet.add(thirdSeriesValue.doubleValue(), thirdSeriesDeviation.doubleValue(), thirdValue, xValue);
                  dataSet.add(fourthSeriesValue.doubleValue(), fourthSeriesDeviation.doubleValue(), fourthValue, xValue);
                  // addCount counts items, not values, so four entries per line still count as one
                  // column.
                  addCount++;
               }
            }
            
            lineCount++;          
         }
         else {          
            throw new Exception("The following line could not be parsed: " + line);
         }
      }

      final CategoryAxis domainAxis = new CategoryAxis(xAxisLabel);
      final NumberAxis rangeAxis = new NumberAxis(yAxisLabel);

      StatisticalNmrQBarRenderer renderer = new StatisticalNmrQBarRenderer();      
      renderer.setGraphOptions(graphOptions); 
      // Custom colours are off for all rows except row 3, which customColorRow switches back on;
      // rows 0 to 2 keep their series paint.
      renderer.setUseCustomColors(false);
      renderer.setCustomColorRow(3);
      renderer.setSeriesPaint(0, series1Color);
      renderer.setSeriesPaint(1, series2Color);      
      renderer.setSeriesPaint(2, series3Color);
      renderer.setSeriesPaint(3, series4Color);            
      // NmrQCategoryPlotII lists the series legend items, then adds range colour items.
      NmrQCategoryPlotII plot = new NmrQCategoryPlotII(dataSet, domainAxis, rangeAxis, renderer);
      // Row 3's own series item is dropped from the legend because its bars are keyed by the range
      // colour entries instead.
      plot.setExcludedRow(3);
      plot.setGraphOptions(graphOptions);
      plot.setDomainGridlinePaint(Color.black);
      plot.setRangeGridlinePaint(Color.black);
   
      chart = new JFreeChart(chartTitle, plot);
      chart.setBorderVisible(true);
      chart.setBorderPaint(Color.gray);
      chart.setBorderStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
      chart.setBackgroundPaint(backgroundColor);
      chart.getTitle().setFont(titleFont);

      CategoryAxis xAxis = plot.getDomainAxis();
      xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
      adjustCategoryAxisSpacing(xAxis, lengthValue, addCount);
            
      NumberAxis yAxis = (NumberAxis)plot.getRangeAxis();
      
      // set upper limit        
      if (graphOptions.maxY != null) {
         yAxis.setUpperBound(graphOptions.maxY.doubleValue());
      }         
      // set lower limit        
      if (graphOptions.minY != null) {
         yAxis.setLowerBound(graphOptions.minY.doubleValue());
      }         
        
      yAxis.setAutoRange(false);
      yAxis.setAutoRangeIncludesZero(true);

      StandardLegend legend = (StandardLegend)chart.getLegend();
      legend.setAnchor(Legend.SOUTH);  
      legend.setOutlinePaint(backgroundColor);    
   }

   private static void valuesVsSequenceChart(String chartType,
                                             String chartTitle,
                                             String columnHeadings,  
                                             Collection plotData,                                     
                                             GraphOptions graphOptions)
      throws FileNotFoundException, IOException, Exception {
        
      // hold the data points             
      DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
      
      String xValue = null;
      
      String[] fields = columnHeadings.split("\\t+");
      String xAxisLabel = null;
      String firstSeriesLabel = null;
      String secondSeriesLabel = null;         
      String thirdSeriesLabel = null; 
      String fourthSeriesLabel = null;     
      String yAxisLabel = null;  
      
      try {
         xAxisLabel = fields[0].trim();
         firstSeriesLabel = fields[1].trim();
         secondSeriesLabel = fields[2].trim();
         thirdSeriesLabel = fields[3].trim();
         fourthSeriesLabel = fields[4].trim();
      }
      catch (ArrayIndexOutOfBoundsException e) {
         throw new Exception("There should be five column labels in the input file.");
      }

      Iterator iterator = plotData.iterator();
      
      Pattern pattern = Pattern.compile("([^\\t]+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+(-*[\\d\\.]+)");
      
      int lineCount = 0;
      int addCount = 0;
      while (iterator.hasNext()) {

         String line = (String)iterator.next();  
         Matcher matcher = pattern.matcher(line);               
         
         if (matcher.find()) {

            xValue = matcher.group(1);                  
            Double firstSeriesValue = new Double(matcher.group(2));            
            Double secondSeriesValue = new Double(matcher.group(3));            
            Double thirdSeriesValue = new Double(matcher.group(4));               
            Double fourthSeriesValue = new Double(matcher.group(5)); 

            // get the highest Y value         
            if (graphOptions.maxY != null) {
               if (firstSeriesValue.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(firstSeriesValue.doubleValue());
               }
               if (secondSeriesValue.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(secondSeriesValue.doubleValue());
               }
               if (thirdSeriesValue.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(thirdSeriesValue.doubleValue());
               }   
               if (fourthSeriesValue.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(fourthSeriesValue.doubleValue());
               }                              
            }
            if (graphOptions.minY != null) {
               if (firstSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(firstSeriesValue.doubleValue());
               }
               if (secondSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(secondSeriesValue.doubleValue());
               }
               if (thirdSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(thirdSeriesValue.doubleValue());
               }   
               if (fourthSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(fourthSeriesValue.doubleValue());
               }                                             
            }            
            
            // check that the line count is less than the specified length
            if ((lengthValue == null)
                || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
               // check that the line count is equal to the specified start residue 
               if (lineCount >= startValue.intValue() - 1) {

                  dataSet.addValue(firstSeriesValue.doubleValue(), firstSeriesLabel, xValue);
                  dataSet.addValue(secondSeriesValue.doubleValue(), secondSeriesLabel, xValue);     
                  dataSet.addValue(thirdSeriesValue.doubleValue(), thirdSeriesLabel, xValue);
                  dataSet.addValue(fourthSeriesValue.doubleValue(), fourthSeriesLabel, xValue);
                  addCount++;
               }
            }            
            
            lineCount++;          
         }
         else {          
            throw new Exception("The following line could not be parsed: " + line);
         }         
      }
     
      final CategoryAxis domainAxis = new CategoryAxis(xAxisLabel);
      final NumberAxis rangeAxis = new NumberAxis(yAxisLabel);

      NmrQBarRenderer barRenderer = new NmrQBarRenderer();      
      barRenderer.setGraphOptions(graphOptions);
      barRenderer.setUseCustomColors(false);
      barRenderer.setSeriesPaint(0, series1Color);
      barRenderer.setSeriesPaint(1, series2Color);      
      barRenderer.setSeriesPaint(2, series3Color);
      barRenderer.setSeriesPaint(3, series4Color);            
            
      CategoryPlot plot = new CategoryPlot(dataSet, domainAxis, rangeAxis, barRenderer);
      plot.setDomainGridlinePaint(Color.black);
      plot.setRangeGridlinePaint(Color.black);
   
      chart = new JFreeChart(chartTitle, plot);
      chart.setBorderVisible(true);
      chart.setBorderPaint(Color.gray);
      chart.setBorderStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
      chart.setBackgroundPaint(backgroundColor);
      chart.getTitle().setFont(titleFont);

      CategoryAxis xAxis = plot.getDomainAxis();
      xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
      adjustCategoryAxisSpacing(xAxis, lengthValue, addCount);
            
      NumberAxis yAxis = (NumberAxis)plot.getRangeAxis();      
      // set upper limit        
      if (graphOptions.maxY != null) {
         yAxis.setUpperBound(graphOptions.maxY.doubleValue());
      }         
      // set lower limit        
      if (graphOptions.minY != null) {
         yAxis.setLowerBound(graphOptions.minY.doubleValue());
      }         
        
      yAxis.setAutoRange(false);
      yAxis.setAutoRangeIncludesZero(true);
      
      StandardLegend legend = (StandardLegend)chart.getLegend();
      legend.setAnchor(Legend.SOUTH);  
      legend.setOutlinePaint(backgroundColor);            
   }
   /**
    * Creates a stacked bar chart 
    */
   private static void stackedValuesVsSequenceChart(String chartType,
                                                    String chartTitle,
                                                    String columnHeadings,  
                                                    Collection plotData,                                     
                                                    GraphOptions graphOptions)
      throws FileNotFoundException, IOException, Exception {
   
      // Builds a stacked bar chart of two values per residue, the second drawn on top of the
      // first, with optional secondary structure glyphs drawn above. Each line holds a label and
      // two values, optionally followed by a one-character code.
      DefaultCategoryDataset dataSet = new DefaultCategoryDataset();
      
      String xValue = null;
      
      // create labels from column headings
      String[] fields = columnHeadings.split("\\t+");
      String xAxisLabel = null;
      String firstSeriesLabel = null;
      String secondSeriesLabel = null;   
      String yAxisLabel = null;  
      
      try {
         xAxisLabel = fields[0].trim();
         firstSeriesLabel = fields[1].trim();
         secondSeriesLabel = fields[2].trim();    
         // combine the series names to form the label for the y-axis
         yAxisLabel = firstSeriesLabel + " + " + secondSeriesLabel;              
      }
      catch (ArrayIndexOutOfBoundsException e) {
         // The first heading labels the x axis and the next two name the series; the y axis label
         // joins them, for example "phi + psi".
         throw new Exception("There should be three column labels in the input file.");
      }      

      Iterator iterator = plotData.iterator();
      
      // try to get values with or without secondary structure information         
      Pattern pattern = Pattern.compile("([^\\t]+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+(-*[\\d\\.]+)");      
      // Tried before the plain two-value pattern, for example "A-7\t12.5\t30.1\tC", so the
      // trailing code is kept.
      Pattern secondaryStructurePattern = Pattern.compile("([^\\t]+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+(\\w)");
      ArrayList secondaryStructureList = new ArrayList();
      
      int lineCount = 0;
      int addCount = 0;
      while (iterator.hasNext()) {

         String line = (String)iterator.next();  
         Matcher matcher = pattern.matcher(line);                
         Matcher matcher2 = secondaryStructurePattern.matcher(line);
         
         // Both branches below add the same pair of values and differ only in whether a code is
         // stored.
         if (matcher2.find()) {
         
            xValue = matcher2.group(1);                  
            Double firstSeriesValue = new Double(matcher2.group(2));            
            Double secondSeriesValue = new Double(matcher2.group(3));  
            
            // The code goes into the list at the same index as the line, matching the offset
            // scheme used by the glyph renderer.
            secondaryStructureList.add(matcher2.group(4));  

            // get the highest Y value         
            if (graphOptions.maxY != null) {
               // createChart sets no bounds for this type, so these checks never change anything
               // and the axis keeps its own range.
               if (firstSeriesValue.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(firstSeriesValue.doubleValue());
               }
               if (secondSeriesValue.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(secondSeriesValue.doubleValue());
               }
            }
            if (graphOptions.minY != null) {
               if (firstSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(firstSeriesValue.doubleValue());
               }
               if (secondSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(secondSeriesValue.doubleValue());
               }
            }
 
            // check that the line count is less than the specified length
            if ((lengthValue == null)
                || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
               // check that the line count is equal to the specified start residue 
               if (lineCount >= startValue.intValue() - 1) {

                  // The two rows are keyed by the series headings, giving row 0 for the first
                  // value and row 1 for the second; the stacked renderer draws glyphs when it
                  // reaches row 1.
                  dataSet.addValue(firstSeriesValue.doubleValue(), firstSeriesLabel, xValue);
                  dataSet.addValue(secondSeriesValue.doubleValue(), secondSeriesLabel, xValue);     
                  addCount++;
               }
            }            
            
            lineCount++;          
         }
         else if (matcher.find()) {
         
            xValue = matcher.group(1);                  
            Double firstSeriesValue = new Double(matcher.group(2));            
            Double secondSeriesValue = new Double(matcher.group(3));  
            // No code was given, so a null entry keeps the code list aligned with the line index.
            secondaryStructureList.add(null);  

            // get the highest Y value         
            if (graphOptions.maxY != null) {
               if (firstSeriesValue.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(firstSeriesValue.doubleValue());
               }
               if (secondSeriesValue.doubleValue() > graphOptions.maxY.doubleValue()) {
                  graphOptions.maxY = new Double(secondSeriesValue.doubleValue());
               }
            }
            if (graphOptions.minY != null) {
               if (firstSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(firstSeriesValue.doubleValue());
               }
               if (secondSeriesValue.doubleValue() < graphOptions.minY.doubleValue()) {
                  graphOptions.minY = new Double(secondSeriesValue.doubleValue());
               }
            }            
            
            // check that the line count is less than the specified length
            if ((lengthValue == null)
                || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
               // check that the line count is equal to the specified start residue 
               if (lineCount >= startValue.intValue() - 1) {

                  dataSet.addValue(firstSeriesValue.doubleValue(), firstSeriesLabel, xValue);
                  dataSet.addValue(secondSeriesValue.doubleValue(), secondSeriesLabel, xValue);     
                  addCount++;
               }
            }            
            
            lineCount++;          
         }
         else {          
            throw new Exception("The following line could not be parsed: " + line);
         }         
      }
     
      final CategoryAxis domainAxis = new CategoryAxis(xAxisLabel);
      final NumberAxis rangeAxis = new NumberAxis(yAxisLabel);
                
      // Same arguments as in the other glyph charts: full code list, offset start - 1, and the
      // number of plotted columns that triggers the final glyph draw.
      SecondaryStructureRenderer secondaryStructureRenderer = new SecondaryStructureRenderer(secondaryStructureList, startValue.intValue() - 1, addCount);
      // This renderer is given no GraphOptions; it colours segments by series paint only.
      NmrQStackedBarRenderer barRenderer = new NmrQStackedBarRenderer();
      barRenderer.setSecondaryStructureRenderer(secondaryStructureRenderer);    
      barRenderer.setToolTipGenerator(new StandardCategoryToolTipGenerator());
      // Only two series exist here, so only the first two series colours are used.
      barRenderer.setSeriesPaint(0, series1Color);
      barRenderer.setSeriesPaint(1, series2Color);
      
      // A plain CategoryPlot builds the legend from the two series names.
      CategoryPlot plot = new CategoryPlot(dataSet, domainAxis, rangeAxis, barRenderer);
      plot.setDomainGridlinePaint(Color.black);
      plot.setRangeGridlinePaint(Color.black);
   
      chart = new JFreeChart(chartTitle, plot);
      chart.setBorderVisible(true);
      chart.setBorderPaint(Color.gray);
      chart.setBorderStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
      chart.setBackgroundPaint(backgroundColor);
      chart.getTitle().setFont(titleFont);

      CategoryAxis xAxis = plot.getDomainAxis();
      xAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
      adjustCategoryAxisSpacing(xAxis, lengthValue, addCount);
            
      NumberAxis yAxis = (NumberAxis)plot.getRangeAxis();

      // set upper limit, leaving space for the secondary structure glyphs        
      double space = 0;
      // With no maxY for this type, the reserved space is a share of the axis's current upper
      // bound, which is then raised by that amount.
      if (secondaryStructureList.size() > 0) {
         if (graphOptions.maxY != null) {
            space = graphOptions.maxY.doubleValue() * proportionForGlyphs;
         }
         else {
            space = yAxis.getUpperBound() * proportionForGlyphs;         
         }
      }       
      if (graphOptions.maxY != null) {
         yAxis.setUpperBound(graphOptions.maxY.doubleValue() + space);
      }
      else {
         yAxis.setUpperBound(yAxis.getUpperBound() + space);
      }

      // set lower limit        
      if (graphOptions.minY != null) {
         yAxis.setLowerBound(graphOptions.minY.doubleValue());
      }         
        
      yAxis.setAutoRange(false);
      yAxis.setAutoRangeIncludesZero(true);
      
      StandardLegend legend = (StandardLegend)chart.getLegend();
      legend.setAnchor(Legend.SOUTH);  
      legend.setOutlinePaint(backgroundColor);           
   }

/**
 * Create a scatter plot.
 */
private static void scatterPlot(String chartType,
                                String chartTitle,
                                String columnHeadings,  
                                Collection plotData,                                     
                                GraphOptions graphOptions)
   throws FileNotFoundException, IOException, Exception {

    // Builds an XY scatter plot of points labelled outlier or nonoutlier, with a unit-slope
    // reference line and optional offset lines from the UpperLimit, LowerLimit and
    // AverageDifference header values. Both axes share one range from the lowest to the highest
    // value seen in either column, so the unit-slope line runs corner to corner.
    XYSeriesCollection dataSet = new XYSeriesCollection();
    
    // Six series are created but only those added to dataSet below are shown; the limit and
    // average series are added only when their header value was given.
    XYSeries series1 = new XYSeries("Upper Limit");
    XYSeries series2 = new XYSeries("Lower Limit");
    XYSeries series3 = new XYSeries("Unit Slope");
    XYSeries series4 = new XYSeries("Average Difference");    
    XYSeries series5 = new XYSeries("Outlier");
    XYSeries series6 = new XYSeries("NonOutlier");
   
    // At least three tab-separated headings are needed; the first is ignored and the second and
    // third label the x and y axes.
    String[] fields = columnHeadings.split("\\t+");
    String xAxisLabel;
    String yAxisLabel;  
    
    try {
       xAxisLabel = fields[1].trim();
       yAxisLabel = fields[2].trim();      
    }
    catch (ArrayIndexOutOfBoundsException e) {
         throw new Exception("There should be 4 column labels in the input file.");
    }
   
   
   Iterator iterator = plotData.iterator();
   // Expects "label x y attribute", for example "A-5\t3.1\t3.4\tOutlier"; the attribute is any run
   // of non-space characters and is checked below.
   Pattern pattern = Pattern.compile("([^\\t]+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+([\\S]+)");
   
   int lineCount = 0;
   Double lowestValue = null;
   Double highestValue = null;   
   while (iterator.hasNext()) {

      String line = (String)iterator.next();
      Matcher matcher = pattern.matcher(line);                   
       
      if (matcher.find()) {

         // The label group is matched but not used; only the two numbers and the attribute matter.
         Double xDoubleValue = new Double(matcher.group(2));
         Double yDoubleValue = new Double(matcher.group(3));
         String attribute = matcher.group(4);               
                  
         // The lowest and highest values are taken over x and y together and over every parsed
         // line, including lines outside the window: points (1, 3) and (2, 5) give 1 and 5.
         if (lowestValue == null || xDoubleValue.doubleValue() < lowestValue.doubleValue()) {
            lowestValue = new Double(xDoubleValue.doubleValue());
         }
         if (lowestValue == null || yDoubleValue.doubleValue() < lowestValue.doubleValue()) {
            lowestValue = new Double(yDoubleValue.doubleValue());
         }
         if (highestValue == null || xDoubleValue.doubleValue() > highestValue.doubleValue()) {
            highestValue = new Double(xDoubleValue.doubleValue());
         }
         if (highestValue == null || yDoubleValue.doubleValue() > highestValue.doubleValue()) {
            highestValue = new Double(yDoubleValue.doubleValue());
         }         

         // check that the line count is less than the specified length
         if ((lengthValue == null)
             || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
            // check that the line count is equal to the specified start residue 
            if (lineCount >= startValue.intValue() - 1) {
               
               // The attribute is compared case-insensitively, so "Outlier" and "OUTLIER" both
               // select the outlier series.
               if (attribute.equalsIgnoreCase("outlier")) {
                 series5.add(xDoubleValue.doubleValue(), yDoubleValue.doubleValue());
               }
               else if (attribute.equalsIgnoreCase("nonoutlier")) {
                 series6.add(xDoubleValue.doubleValue(), yDoubleValue.doubleValue());            
               }
               else {
                  // An unknown attribute fails only for lines inside the window; lines outside it
                  // are not checked.
                  throw new Exception("Could not determine type (outlier or nonOutlier) for: " + line);
               }
            }
         }         
         
         lineCount++;          
      }
      else {
         throw new Exception("The following line could not be parsed: " + line);
      }      
   }
     
   // Series indices on the renderer must follow the order in which series are added to dataSet:
   // outliers 0, non-outliers 1, unit slope 2, then the optional lines from 3 on.
   XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
   renderer.setToolTipGenerator(new StandardXYToolTipGenerator());
   double shapeSize = 6;
   double shapeHalfSize = shapeSize / 2.0;   
   Shape line;
   
   // Point shapes are 6 pixels across and centred on the data point.
   Shape square = new Rectangle2D.Double(-shapeHalfSize, -shapeHalfSize, shapeSize, shapeSize);
   Shape circle = new Ellipse2D.Double(-shapeHalfSize, -shapeHalfSize, shapeSize, shapeSize);
       
   // A flat rectangle used as the legend key for the line series, which draw no shapes on the
   // plot.
   line = new Rectangle2D.Double(-shapeHalfSize, -(shapeHalfSize / 2.0), shapeSize, (shapeSize / 2.0));  
   // for the outlier series
   dataSet.addSeries(series5);   
   // show each point as a shape
   renderer.setSeriesLinesVisible(0, false);
   // The outlier series shows red squares and no connecting lines.
   renderer.setSeriesShapesVisible(0, true);
   renderer.setSeriesPaint(0, Color.red);
   renderer.setSeriesShape(0, square);

   // for the non-outlier series   
   dataSet.addSeries(series6);
   renderer.setSeriesLinesVisible(1, false);
   renderer.setSeriesShapesVisible(1, true);
   renderer.setSeriesPaint(1, Color.blue);
   renderer.setSeriesShape(1, circle);

   // for the unit slope series         
   series3.add(lowestValue, lowestValue);
   series3.add(highestValue, highestValue);
   dataSet.addSeries(series3);
   renderer.setSeriesLinesVisible(2, true);
   renderer.setSeriesShapesVisible(2, false);
   renderer.setSeriesPaint(2, Color.black);
   renderer.setSeriesShape(2, line);   

   // seriesIndex tracks the last index used, so each optional line takes the next free index and a
   // missing one leaves no gap.
   int seriesIndex = 2;
   
   // for the upper limit series       
   if (graphOptions.upperLimit != null) {
   
      seriesIndex++;
      // The upper limit is an offset above the unit slope: with values from 1 to 5 and an
      // UpperLimit of 0.5, the line runs from (1, 1.5) to (5, 5.5).
      series1.add(lowestValue.doubleValue(), lowestValue.doubleValue() + graphOptions.upperLimit.doubleValue());
      series1.add(highestValue.doubleValue(), highestValue.doubleValue() + graphOptions.upperLimit.doubleValue());
      dataSet.addSeries(series1);
      renderer.setSeriesLinesVisible(seriesIndex, true);
      renderer.setSeriesShapesVisible(seriesIndex, false);
      renderer.setSeriesPaint(seriesIndex, Color.green);
      renderer.setSeriesShape(seriesIndex, line);         
   }

   // for the lower limit series      
   if (graphOptions.lowerLimit != null) {      
   
      seriesIndex++;
      // The lower limit is also added, not subtracted, so it must be negative in the file to put
      // the line below the unit slope.
      series2.add(lowestValue.doubleValue(), lowestValue.doubleValue() + graphOptions.lowerLimit.doubleValue());
      series2.add(highestValue.doubleValue(), highestValue.doubleValue() + graphOptions.lowerLimit.doubleValue());
      dataSet.addSeries(series2);
      renderer.setSeriesLinesVisible(seriesIndex, true);      
      renderer.setSeriesShapesVisible(seriesIndex, false);
      renderer.setSeriesPaint(seriesIndex, Color.magenta);
      renderer.setSeriesShape(seriesIndex, line);         
   }

   // for the average difference series   
   if (graphOptions.averageDifference != null) {      
   
      seriesIndex++;
      // The average difference line is offset the same way and drawn in blue, the same colour as
      // the non-outlier points.
      series4.add(lowestValue.doubleValue(), lowestValue.doubleValue() + graphOptions.averageDifference.doubleValue());
      series4.add(highestValue.doubleValue(), highestValue.doubleValue() + graphOptions.averageDifference.doubleValue());
      dataSet.addSeries(series4);
      renderer.setSeriesLinesVisible(seriesIndex, true);      
      renderer.setSeriesShapesVisible(seriesIndex, false);
      renderer.setSeriesPaint(seriesIndex, Color.blue);
      renderer.setSeriesShape(seriesIndex, line);         
   }
   
   // Both axes take the same bounds, so the plot area is square in data units and the reference
   // lines run diagonally across it.
   NumberAxis xAxis = new NumberAxis(xAxisLabel);
   // set upper limit        
   xAxis.setUpperBound(highestValue);         
   // set lower limit        
   xAxis.setLowerBound(lowestValue);

   NumberAxis yAxis = new NumberAxis(yAxisLabel);
   // set upper limit        
   yAxis.setUpperBound(highestValue);         
   // set lower limit        
   yAxis.setLowerBound(lowestValue);      
   
   // The XYPlot takes its legend from the series names, so only the series added above appear in
   // it.
   XYPlot plot = new XYPlot(dataSet, xAxis, yAxis, renderer);

   plot.setDomainGridlinePaint(Color.black);
   plot.setRangeGridlinePaint(Color.black);    
   
   chart = new JFreeChart(chartTitle, plot);
   chart.setBorderVisible(true);
   chart.setBorderPaint(Color.gray);
   chart.setBorderStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
   chart.setBackgroundPaint(backgroundColor);
   chart.getTitle().setFont(titleFont);           

   StandardLegend legend = (StandardLegend)chart.getLegend();
   legend.setAnchor(Legend.SOUTH);  
   legend.setOutlinePaint(backgroundColor);
   // Series shapes are shown in the legend, so the point series show their squares and circles and
   // the line series show the flat rectangle.
   legend.setDisplaySeriesShapes(true);      
}
      
/**
 * Create a Rose diagram.
 */
private static void roseDiagramPlot(String chartType,
                            String chartTitle,
                            Collection plotData,                                     
                            Color color,   
                            Integer bins)
   throws FileNotFoundException, IOException, Exception {

   // Collects one angle per data line into a new RoseDiagram sized to the current width and
   // height; no JFreeChart is built, so the scratch draw is skipped, drawBackground is not called
   // and info receives no entities for a map.
   roseDiagram = new RoseDiagram();
   // The size is taken from the current command's options, which setCommands has already
   // validated.
   roseDiagram.setWidth(widthValue);
   roseDiagram.setHeight(heightValue);
   
   // Without a :Color header value the diagram keeps its own fill colour, and without :Bins its
   // own bin count.
   if (color != null) {
      roseDiagram.setBackboneFillColor(color);
   }
   if (bins != null) {
      roseDiagram.setBinNumber(bins);
   }
     
   // The chart title is passed as the diagram's legend text rather than as a title.
   if (chartTitle != null) {     
      roseDiagram.setLegend(chartTitle);
   }
   
   Iterator iterator = plotData.iterator();
   // Takes the first signed number found anywhere in the line, so "chi1 -65.2" yields -65.2; a
   // line with no digit or dot fails.
   Pattern pattern = Pattern.compile("(-*[\\d\\.]+)");
   
   int lineCount = 0;
   while (iterator.hasNext()) {

      String line = (String)iterator.next();
      Matcher matcher = pattern.matcher(line);                   
       
      if (matcher.find()) {

         // A match such as "--5" or "1.2.3" passes the pattern but makes new Double throw.
         Double doubleValue = new Double(matcher.group(1));
                  
         // check that the line count is less than the specified length
         if ((lengthValue == null)
             || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
            // check that the line count is equal to the specified start residue 
            if (lineCount >= startValue.intValue() - 1) {
               
               // Only lines inside the start/length window are added, counted the same way as in
               // the other chart methods.
               roseDiagram.addAngle(doubleValue.doubleValue());
            }
         }         
         
         lineCount++;          
      }
      else {
         throw new Exception("The following line could not be parsed: " + line);
      }      
   }
       
}

/**
 * Create a scatter plot of angles (Ramachandran plot)
 */
private static void ramachandran(String chartType,
                                 String chartTitle,
                                 String columnHeadings,  
                                 Collection plotData,                                     
                                 GraphOptions graphOptions)
   throws FileNotFoundException, IOException, Exception {

    // Builds the Ramachandran plot: each data line gives a residue's two angles and its class,
    // which choose one of three point series. Four empty series carry the region colours into the
    // legend, and the plot background is left transparent so the regions drawn by drawBackground
    // show behind the points.
    XYSeriesCollection dataSet = new XYSeriesCollection();

    // Series for plotted points by class; their names appear in the legend next to the region
    // entries.
    XYSeries series0 = new XYSeries("Allowed");
    XYSeries series0b = new XYSeries("Glycine");
    XYSeries series0d = new XYSeries("Disallowed");    
    // These four series never receive data and serve only as legend keys for the background
    // regions.
    XYSeries series1 = new XYSeries("Core");
    XYSeries series2 = new XYSeries("Allowed");
    XYSeries series3 = new XYSeries("Generous");    
    XYSeries series4 = new XYSeries("Disallowed");
        
    String xLabel = null;
    String yLabel = null;  
    
    // At least three tab-separated headings are needed; the first is ignored and the second and
    // third label the axes.
    String[] fields = columnHeadings.split("\\t+");
    try {
       xLabel = fields[1].trim();
       yLabel = fields[2].trim();      
    }
    catch (ArrayIndexOutOfBoundsException e) {
         throw new Exception("There should be four column labels in the input file.");
    }
   
   Iterator iterator = plotData.iterator();
   
   // Expects a letter, a hyphen and a residue number, two angles and a class word, for example
   // "A-12\t-63.5\t-41.0\tallowed".
   Pattern pattern = Pattern.compile("[A-Za-z]-(\\d+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+(-*[\\d\\.]+)[\\t\\s]+([A-Za-z]+)"); 
   
   int lineCount = 0;
   while (iterator.hasNext()) {

      String line = (String)iterator.next();
      Matcher matcher = pattern.matcher(line);                   
       
      if (matcher.find()) {

         Integer residueAxis = new Integer(matcher.group(1));
         Double firstDoubleValue = new Double(matcher.group(2));
         Double secondDoubleValue = new Double(matcher.group(3));
         
         // Values outside the ±180 bounds fail the whole command, even for lines outside the
         // start/length window.
         if (graphOptions.minX != null && firstDoubleValue.doubleValue() < graphOptions.minX.doubleValue()) {
            throw new Exception("The X value of " + firstDoubleValue.doubleValue() + " is less than the expected minimum " + graphOptions.minX.doubleValue());
         }
         if (graphOptions.maxX != null && firstDoubleValue.doubleValue() > graphOptions.maxX.doubleValue()) {
            throw new Exception("The X value of " + firstDoubleValue.doubleValue() + " is greater than the expected maximum " + graphOptions.maxX.doubleValue());
         }   
         if (graphOptions.minY != null && secondDoubleValue.doubleValue() < graphOptions.minY.doubleValue()) {
            throw new Exception("The Y value of " + secondDoubleValue.doubleValue() + " is less than the expected minimum " + graphOptions.minY.doubleValue());
         }          
         if (graphOptions.maxY != null && secondDoubleValue.doubleValue() > graphOptions.maxY.doubleValue()) {
            throw new Exception("The Y value of " + secondDoubleValue.doubleValue() + " is greater than the expected maximum " + graphOptions.maxY.doubleValue());
         }           

         // check that the line count is less than the specified length
         if ((lengthValue == null)
             || (lineCount < (lengthValue.intValue() + startValue.intValue() - 1))) {
            // check that the line count is equal to the specified start residue 
            if (lineCount >= startValue.intValue() - 1) {
                         
               // add the value to the series matching its type
               if (matcher.group(4).equalsIgnoreCase("allowed")) {
                  // Classes are matched case-insensitively; any other word fails, but only for
                  // lines inside the window.
                  series0.add(firstDoubleValue.doubleValue(), secondDoubleValue.doubleValue());                  
               }
               else if (matcher.group(4).equalsIgnoreCase("glycine")) {
                  series0b.add(firstDoubleValue.doubleValue(), secondDoubleValue.doubleValue());                  
               }               
               else if (matcher.group(4).equalsIgnoreCase("disallowed")) {
                  series0d.add(firstDoubleValue.doubleValue(), secondDoubleValue.doubleValue());                  
               }               
               else {
                  throw new Exception("Unrecognized type in Ramachandram plot: " + matcher.group(4));
               }
            }
         }         
         
         lineCount++;          
      }
      else {
         throw new Exception("The following line could not be parsed: " + line);
      }      
   }
   
   // Adding the empty region series first gives them indices 0 to 3 and the point series 4 to 6,
   // the indices the renderer settings below use.
   dataSet.addSeries(series1);
   dataSet.addSeries(series2);
   dataSet.addSeries(series3);
   dataSet.addSeries(series4);
   dataSet.addSeries(series0);   
   dataSet.addSeries(series0b);      
   dataSet.addSeries(series0d);      
   
   // Creates a chart with legend and tool tips; its default renderer is replaced below.
   chart = ChartFactory.createXYLineChart(chartTitle, // Title
         xLabel,
         yLabel, dataSet,
         PlotOrientation.VERTICAL,
         true,    // Show legend?
         true,    // Use tooltips?
         false);  // Not URLs

   // Unlike the other charts, no background paint is set here; the background is cleared further
   // down instead.
   chart.setBorderVisible(true);
   chart.setBorderPaint(Color.gray);
   chart.setBorderStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
   chart.getTitle().setFont(titleFont); 

   final XYPlot plot = chart.getXYPlot();
   plot.setDomainGridlinePaint(Color.black);
   plot.setRangeGridlinePaint(Color.black);    
   
   // A new renderer with a tool tip generator, so each point's entity carries text for the image
   // map.
   XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
   renderer.setToolTipGenerator(new StandardXYToolTipGenerator());
   double shapeSize = 6;
   double shapeHalfSize = shapeSize / 2.0;   
   Shape up;
   Shape line;
   Shape cross;
   // Squares mark allowed residues.
   Shape square = new Rectangle2D.Double(-shapeHalfSize, -shapeHalfSize, shapeSize, shapeSize);
   // for glycines
   // left, above, right (x values) 
   int[] upXArray = intArray(0, shapeHalfSize, -shapeHalfSize);      
   // left, above, right (y values)
   int[] upYArray = intArray(-shapeHalfSize, shapeHalfSize, shapeHalfSize);
   // With y values -3, 3 and 3 the triangle has its apex at (0, -3), above the centre since Java2D
   // y grows downward, so glycines show as upward triangles.
   up = new Polygon(upXArray, upYArray, 3);   

   line = new Rectangle2D.Double(-shapeHalfSize, -(shapeHalfSize / 2.0), shapeSize, (shapeSize / 2.0));   
   
   // X-shaped cross with twelve corners, used for disallowed residues
   int outsideBig = 3;
   int outsideSmall = 2;   
   // Walks round the outline of an X: for example (-2, -3), (-3, -2), (-1, 0), (-3, 2) traces the
   // upper-left arm and the side notch, and the remaining points mirror it through the centre.
   int[] baseXArray = {-outsideSmall, -outsideBig, -outsideBig + outsideSmall, -outsideBig, -outsideSmall, 0,
                       outsideSmall, outsideBig, outsideBig - outsideSmall, outsideBig, outsideSmall, 0};      
   int[] baseYArray = {-outsideBig, -outsideSmall, 0, outsideSmall, outsideBig, outsideBig - outsideSmall, 
                       outsideBig, outsideSmall, 0, -outsideSmall, -outsideBig, -outsideBig + outsideSmall};                       
   cross = new Polygon(baseXArray, baseYArray, 12);   
   
   // for the core series   
   renderer.setSeriesLinesVisible(0, false);
   // Neither lines nor shapes are drawn for the region series, so they appear only in the legend,
   // keyed by their paint and the flat rectangle shape.
   renderer.setSeriesShapesVisible(0, false);
   renderer.setSeriesPaint(0, coreBoundaryColor);
   renderer.setSeriesShape(0, line);    

   // for the allowed series   
   renderer.setSeriesLinesVisible(1, false);
   renderer.setSeriesShapesVisible(1, false);
   renderer.setSeriesPaint(1, allowedBoundaryColor);
   renderer.setSeriesShape(1, line); 

   // for the generous series   
   renderer.setSeriesLinesVisible(2, false);
   renderer.setSeriesShapesVisible(2, false);
   renderer.setSeriesPaint(2, generousBoundaryColor);
   renderer.setSeriesShape(2, line);    

   // for the disallowed series   
   renderer.setSeriesLinesVisible(3, false);
   renderer.setSeriesShapesVisible(3, false);
   renderer.setSeriesPaint(3, disallowedBoundaryColor);
   renderer.setSeriesShape(3, line);    
      
   // for the allowed residues
   renderer.setSeriesLinesVisible(4, false);
   // The point series show only shapes, with no lines joining points from one residue to the next.
   renderer.setSeriesShapesVisible(4, true);
   renderer.setSeriesPaint(4, allowedColor);
   renderer.setSeriesShape(4, square);    

   // for the glycine residues   
   renderer.setSeriesLinesVisible(5, false);
   renderer.setSeriesShapesVisible(5, true);
   renderer.setSeriesPaint(5, glycineColor);
   renderer.setSeriesShape(5, up);
    
   // for the disallowed residues   
   renderer.setSeriesLinesVisible(6, false);
   renderer.setSeriesShapesVisible(6, true);
   renderer.setSeriesPaint(6, disallowedColor);
   renderer.setSeriesShape(6, cross);
   
   // Installing the renderer replaces the factory's default one together with its series settings.
   plot.setRenderer(renderer);
   
   // keep the chart transparent so the background regions show through
   chart.setBackgroundPaint(null);
   // A zero plot alpha keeps the plot from filling its area, so nothing covers the regions that
   // drawBackground painted before chart.draw.
   plot.setBackgroundAlpha(0f);

   // resize axes
   final NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
   // The axes are pinned to ±180 to match the bounds in graphOptions; drawBackground places
   // regions relative to the centre of the data area, which lines up with these axes because the
   // range is symmetric about zero.
   rangeAxis.setUpperBound(180);
   rangeAxis.setLowerBound(-180);
   rangeAxis.setAutoRange(false);
   rangeAxis.setAutoRangeIncludesZero(true);
   // The domain axis is fixed the same way; auto-ranging is turned off so sparse data cannot
   // shrink the axes away from the regions.
   final ValueAxis domainAxis = plot.getDomainAxis();
   domainAxis.setUpperBound(180);
   domainAxis.setLowerBound(-180);
   domainAxis.setAutoRange(false);
      
   StandardLegend legend = (StandardLegend)chart.getLegend();
   legend.setAnchor(Legend.SOUTH);  
   legend.setOutlinePaint(backgroundColor);
   // Series shapes are shown in the legend so the region keys show their flat rectangles and the
   // point series their symbols.
   legend.setDisplaySeriesShapes(true);      
}

/**
 * Packs three doubles into an int array for Polygon, truncating each toward zero: 3.0 gives 3 and
 * -2.7 gives -2.
 */
private static int[] intArray(double x, double y, double z) {

   int[] array = {(int)x, (int)y, (int)z};
   return array;
}

private static int[] intArray(double v, double w, double x, double y) {

   int[] array = {(int)v, (int)w, (int)x, (int)y};
   return array;
}
           
/**
 * Prints the command usage to standard error.
 */
private static void printUsage() {
    
   // Printed to standard error before the program exits on a bad or missing option.
   System.err.println("usage: java -jar nmrqplot.jar [{-b,--batch} batch file]"
                      + " [{-f,--format} output format]"
                      + " [{-h,--height} height of graph]"
                      + " [{-i,--input} file to parse]"  
                      + " [{-l,--length} the number of residues to plot]"                        
                      + " [{-m,--map} HTML image map to create]"                      
                      + " [{-o,--output} file to create]"                 
                      + " [{-s,--start} first residue to plot]"                                                                 
                      + " [{-w,--width} width of graph]");
                     
   System.err.println("-b <string> A file containing multiple commands." 
                      + " All other commands are ignored when a batch file is supplied." 
                      + " Optional. Default value is null."); 
   System.err.println("-f <string> The format of the output: png, jpg, svg, or svgz."
                      + " Optional. Default value is png.");
   System.err.println("-h <integer>. The height of the graph. Optional. Default value is " + DEFAULT_HEIGHT + "."); 
   System.err.println("-i < file> The data file to be parsed. Required.");
   System.err.println("-l <integer>. The number of residues to plot. Optional. Default value is all residues."); 
   System.err.println("-m < file> The HTML image map file to create. Optional. Default value is null."); 
   System.err.println("-o < file> The image file to create. Required."); 
   System.err.println("-s <integer>. The first residue to plot. Optional. Default value is 0."); 
   System.err.println("-w <integer>. The width of the graph. Optional. Default value is " + DEFAULT_WIDTH + ".");

   System.err.println("Example usage: java -jar nmrqplot.jar"
                      + " -f png"  
                      + " -i data.txt"  
                      + " -o graph.png"                      
                      + " -h 500"
                      + " -w 500"  
                      + " -m map_data.txt");         
}

/**
 * Writes the chart to a JPG file. 
 */
public static void writeToJPGFile()
   throws IOException {

    // Renders one image in memory and writes it as JPG: background regions and the chart when a
    // chart exists, the rose diagram when one exists, then the file.
    BufferedImage outputImage = new BufferedImage(widthValue.intValue(), heightValue.intValue(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = outputImage.createGraphics();
    try {
      if (chart != null) {
         // Background and regions are painted before the chart, so the chart's grid and data lie
         // on top of them.
         drawBackground(g2d);    
         // Drawing with info again overwrites the data area and fills the entities that
         // writeToMapFile reads afterward.
         chart.draw(g2d, new Rectangle2D.Double(0, 0, widthValue.doubleValue(),
                    heightValue.doubleValue()), info);
      }
      // The rose diagram draws straight onto the image with nothing painted first; TYPE_INT_RGB
      // starts out black.
      if (roseDiagram != null) {
         roseDiagram.draw(g2d);
      }
      // The file name is taken as given; its extension does not affect the encoding.
      ImageIO.write(outputImage, "JPG", new File(outputValue));
    } finally {
        // The graphics context is released even when writing fails.
        g2d.dispose();
    }
}

/**
 * Writes the chart to a PNG file. 
 */
public static void writeToPNGFile()
   throws IOException {

    // Same drawing steps as the JPG writer, encoded as PNG.
    BufferedImage outputImage = new BufferedImage(widthValue.intValue(), heightValue.intValue(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = outputImage.createGraphics();
    try {
      // A chart and a rose diagram are never both set for one command, so only one of the two
      // blocks draws.
      if (chart != null) {
         drawBackground(g2d);    
         chart.draw(g2d, new Rectangle2D.Double(0, 0, widthValue.doubleValue(),
                    heightValue.doubleValue()), info);
      }
      if (roseDiagram != null) {
         roseDiagram.draw(g2d);
      }
      // The image is opaque RGB, so the PNG has no transparent pixels even where the chart
      // background was cleared.
      ImageIO.write(outputImage, "PNG", new File(outputValue));
    } finally {
        g2d.dispose();
    }
}
    
/**
 * Writes the HTML image map of the chart to the map file, named after the image file. 
 */
private static void writeToMapFile()
   throws IOException {

    // Writes with the platform's default character encoding.
    PrintWriter writer = new PrintWriter(new FileWriter(mapValue));
    try {
      // The map is named after the image file's bare name, so "out/graph.png" gives a map named
      // "graph.png"; its areas come from the entities collected during the writer's draw.
      ChartUtilities.writeImageMap(writer, new File(outputValue).getName(), info);
    } finally {
        writer.close();
    }
}

/**
 * Writes the chart to an SVG file using the SVG Generator. 
 */
private static void writeToSVGFile(boolean compress)
   throws FileNotFoundException, IOException, UnsupportedEncodingException, SVGGraphics2DIOException {
  
   // Get a DOMImplementation and create an XML document   
   DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
   // The generator needs a DOM document to build elements in; the document's own root is not used,
   // since the generator's getRoot supplies the element that is written.
   Document document = domImpl.createDocument(null, "svg", null);
   
   // create an SVG context and set the precision
   SVGGeneratorContext ctx = SVGGeneratorContext.createDefault(document);   
   ctx.setComment("Generated by NmrQPlot (written by Sam Sample, Example Institute) using JFreeChart and the Batik SVG Generator");
   // Coordinates are written with up to 12 significant digits.
   ctx.setPrecision(12);
   
   // draw fonts as shapes
   SVGGraphics2D svgGenerator = new SVGGraphics2D(ctx, EMBED_FONTS);

   try {
     // Background regions are drawn before the chart, as in the raster writers, so they end up
     // earlier in the SVG and are painted underneath.
     if (chart != null) {
        drawBackground(svgGenerator);    
        chart.draw(svgGenerator, new Rectangle2D.Double(0, 0, widthValue.doubleValue(),
                   heightValue.doubleValue()), info);
     }
     if (roseDiagram != null) {
        roseDiagram.draw(svgGenerator);
     }
     
     // getRoot gathers everything drawn so far under one svg element.
     Element root = svgGenerator.getRoot();
                
     // set the height and width
     root.setAttributeNS(null, "width", widthValue.toString());
     // Width and height come from the command's options, so the SVG's size matches the raster
     // outputs.
     root.setAttributeNS(null, "height", heightValue.toString());

     // The file stream is wrapped in a gzip stream for svgz, then in a UTF-8 writer in both cases.
     FileOutputStream fosSvg = new FileOutputStream(new File(outputValue));
     GZIPOutputStream zipSvg = null;
     Writer out = null;
     if (compress) {
        zipSvg = new GZIPOutputStream(fosSvg);
        out = new OutputStreamWriter(zipSvg, "UTF-8");
     }
     else {
        out = new OutputStreamWriter(fosSvg, "UTF-8");
     }
     // write to the output stream, using CSS style attributes
     svgGenerator.stream(root, out, true);

     // Flushing the writer and then the gzip stream before closing pushes every buffered byte into
     // the file.
     out.flush();
     if (compress) {     
       zipSvg.flush();
     }
     // Closing the writer closes the streams beneath it, which finishes the gzip data.
     out.close();
     if (compress) {     
       zipSvg.close();
     }
   } finally {
      // release the resources held by the generator
      svgGenerator.dispose();
   }
}


/**
 * Make sure categories are adjusted so that all bars are the appropriate
 * size, and grid lines fall in appropriate positions.
 */
private static void adjustCategoryAxisSpacing(CategoryAxis xAxis, Integer maximumItems, int itemsAdded) {
  
   // Two cases: when every requested item was added, or no length was given, the outer margins are
   // made equal to one inter-category gap; when fewer items than the requested length were added,
   // the margins are sized from what the full count would need, so a short run does not stretch
   // its bars across the whole axis. Callers count only lines inside the window, so itemsAdded
   // never exceeds maximumItems.
   if ((maximumItems == null) || (maximumItems.intValue() == itemsAdded)) {
      // With one item or none there are no gaps to split, so the axis keeps its default margins.
      if (itemsAdded > 1) {
         // reset appropriate category and inter-category margins
         xAxis.setLowerMargin(xAxis.getCategoryMargin() / (itemsAdded - 1));
         // The category margin is spread over itemsAdded - 1 gaps; with the axis default of 0.2
         // and 11 items each gap is 0.02, and both outer margins become 0.02 as well.
         xAxis.setUpperMargin(xAxis.getLowerMargin());
      }
   }
   else if (maximumItems != null && (maximumItems.intValue() > itemsAdded)) {
      // A fifth of the axis is set aside for spacing and the rest for the bars of the full
      // requested count.
      double categoryMarginPercent = .2;
      // Share of one bar when all requested items are present: for 10 items, 0.8 / 10 = 0.08.
      double categoryPercent = (1 - categoryMarginPercent) / maximumItems.intValue();
      // Share of one gap: 10 items have 11 gaps, so 0.2 / 11 ≈ 0.018.
      double interCategoryPercent = categoryMarginPercent / (maximumItems.intValue() + 1);
          
      // Space taken by the added items and their gaps: for 4 of 10 items, 0.08 × 4 + 0.018 × 5 ≈
      // 0.41.
      double usedSpace = (categoryPercent * itemsAdded) + 
                         (interCategoryPercent * (itemsAdded + 1)); 

      xAxis.setLowerMargin(interCategoryPercent);
      // With 4 items there are 3 inner gaps, so the category margin becomes about 0.055.
      xAxis.setCategoryMargin(interCategoryPercent * (itemsAdded - 1));
      // The rest goes into the upper margin, so the bars stay at the left: with 4 of 10 items the
      // upper margin is 1 - 0.018 - 0.41 ≈ 0.57.
      xAxis.setUpperMargin(1 - interCategoryPercent - usedSpace);
  }
}

// classes used in plotting ---------------------------------------------------------------------------------------
private static class SecondaryStructureRenderer {

   /**
    * Copied from the static glyph size when the renderer is constructed, so it reflects the
    * scaling done by scaleGraph for this command.
    */
   private Double height = new Double(glyphHeight);
   private double padding = glyphPadding;
   /**
    * Index into structureList of the first plotted column, which is start - 1.
    */
   private int offset = 0;  
   /**
    * Number of plotted columns; when columnCount reaches it, the collected glyphs are drawn.
    */
   private int plotted = 0;
   /**
    * Columns handled so far in the current drawing pass; reset when column 0 is drawn.
    */
   private int columnCount = 0;
   /**
    * Thin outline for the joined glyph shapes.
    */
   private BasicStroke outlineStroke = new BasicStroke((float).5, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
   private Double lastStartX = null;
   private Double lastEndX = null;   
   private ArrayList structureList = null;  
   /**
    * All glyph colours have alpha 100 of 255, so bars and grid lines show through them.
    */
   private Color fillColor = new Color(255, 0, 255, 100); 
   private Color outlineColor = new Color(0, 0, 0, 100); 
   private Color shadowColor = new Color(0, 0, 0, 100); 
   private Color highlightColor = new Color(255, 255, 255, 100);    
   
   /**
    * Parallel lists: entry k of each holds the body, shadow and highlight of the k-th run of
    * adjacent recognised residues.
    */
   private ArrayList areaList = null;
   private ArrayList shadowList = null;
   private ArrayList highlightList = null;  
  
   /** 
    * @param structureList the secondary structure data.
    * @param offset the offset value of the first residue in the chart
    * @param plotted the number of residues in the chart
    */ 
   public SecondaryStructureRenderer(ArrayList structureList, int offset, int plotted) {
   
      // The list is kept by reference and read later through offset + column index.
      this.structureList = structureList;
      this.offset = offset;
      this.plotted = plotted;
      areaList = new ArrayList();
      shadowList = new ArrayList();
      highlightList = new ArrayList();
   }

   /**
    * This method draws secondary structure glyphs at the appropriate location.
    *
    * @param g2d the graphics device.   
    * @param xPosition0 the leftmost edge of the bar in user space.   
    * @param xPosition1 the rightmost edge of the bar in user space.   
    * @param yPosition the topmost edge of the bar in user space.      
    * @param index the index of the glyph that should be drawn.
    */ 
   public void drawGlyph(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, int index) {

      // start a new set of glyphs when the first column is drawn;
      // the glyphs are collected and drawn once all columns are processed
      if (index == 0) {
         // A call for column 0 starts a new set, so each chart.draw, the scratch draw and then the
         // writer's draw, collects glyphs afresh instead of adding to the last pass's lists and
         // count.
         lastStartX = null;
         lastEndX = null; 
         columnCount = 0;
         areaList = new ArrayList();
         shadowList = new ArrayList();
         highlightList = new ArrayList();
      }   

      // Codes for the previous, current and next residue; a missing or unrecognised code becomes
      // null, and null is treated as the end of a run.
      String priorStructure = null;
      String currentStructure = null;     
      String postStructure = null;      
      
      try {
         // Index offset + index - 1 is -1 for the first residue of the file, which throws and is
         // caught below as no neighbour.
         priorStructure = (String)structureList.get(offset + index - 1);
         if (!recognizedStructure(priorStructure)) {
            priorStructure = null;
         }
      }
      catch (IndexOutOfBoundsException e) {
         // Reading past either end of the list is the usual way a run start or run end is detected
         // at the edges of the data.
         priorStructure = null;
      }
      try {
         currentStructure = (String)structureList.get(offset + index);
         if (!recognizedStructure(currentStructure)) {
            currentStructure = null;
         }
      }
      catch (IndexOutOfBoundsException e) {
         currentStructure = null;
      }     
      try {
         postStructure = (String)structureList.get(offset + index + 1);
         if (!recognizedStructure(postStructure)) {
            postStructure = null;
         }
      }
      catch (IndexOutOfBoundsException e) {
         postStructure = null;
      }      
      
      // the heights are a proportion of the glyph height
      Area area = null;
      Area highlight = null;
      Area shadow =null; 
      
      // for beta strands
      if ((currentStructure != null) && currentStructure.equalsIgnoreCase("B")) {

         // the strand continues into the next residue
         if ((postStructure != null) && postStructure.equalsIgnoreCase("B")) {
            
            // A strand that continues right ends at 0.6 of the glyph height so it meets the next
            // residue's block at the same height.
            double currentProportion = 0.6;
            double priorProportion = 0.6;
            
            // prior structure is a beta strand
            if ((priorStructure != null) && priorStructure.equalsIgnoreCase("B")) {
               // The left end matches a preceding strand at 0.6; after a helix or coil it narrows
               // to a point, and with no neighbour it stays at 0.6.
               priorProportion = 0.6;
            }
            // prior structure is a helix
            else if ((priorStructure != null) && priorStructure.equalsIgnoreCase("H")) {
               priorProportion = 0.0;
            }
            // prior structure is a coil
            else if ((priorStructure != null) && priorStructure.equalsIgnoreCase("C")) {
               priorProportion = 0.0;
            }

            // The block spans the whole column, widened by half the bar gap on each side, so
            // neighbouring blocks touch.
            area = getBlock(g2d, xPosition0, xPosition1, yPosition, currentProportion, priorProportion, currentProportion);        
            highlight = getBlockHighlight(g2d, xPosition0, xPosition1, yPosition, currentProportion, priorProportion, currentProportion); 
            shadow = getBlockShadow(g2d, xPosition0, xPosition1, yPosition, currentProportion, priorProportion, currentProportion);     
         }
         // the strand ends here after a preceding strand residue, so draw only the arrow head
         else if ((postStructure != null) && !postStructure.equalsIgnoreCase("B")
                  && (priorStructure != null) && priorStructure.equalsIgnoreCase("B")) {

            // The last residue of a strand of two or more gets a full-height arrow head across its
            // whole column.
            area = getArrow(g2d, xPosition0, xPosition1, yPosition, 1.0);        
            highlight = getArrowHighlight(g2d, xPosition0, xPosition1, yPosition, 1.0); 
            shadow = getArrowShadow(g2d, xPosition0, xPosition1, yPosition, 1.0);               
         }
         // otherwise draw a short block followed by an arrow head
         else {
         
            // This branch covers a strand residue followed by nothing or by a different structure
            // without a strand before it, for example a single-residue strand.
            double priorProportion = 0.6;            
            
            // prior structure is a beta strand
            if ((priorStructure != null) && priorStructure.equalsIgnoreCase("B")) {
               priorProportion = 0.6;
            }
            // prior structure is a helix
            else if ((priorStructure != null) && priorStructure.equalsIgnoreCase("H")) {
               priorProportion = 0.0;
            }
            // prior structure is a coil
            else if ((priorStructure != null) && priorStructure.equalsIgnoreCase("C")) {
               priorProportion = 0.0;
            }
              
            // The short block takes the first sixth of the column and the arrow head the rest; a
            // column 18 pixels wide gives a 3-pixel block and a 15-pixel arrow.
            double angledX = xPosition0 + ((xPosition1 - xPosition0) / 6.0);
           
            // The block's right end stays at 0.6 so it joins the base of the arrow, whose full
            // height stands out above and below.
            area = getBlock(g2d, xPosition0, angledX, yPosition, 0.6, priorProportion, 0.6);
            area.add(getArrow(g2d, angledX, xPosition1, yPosition, 1.0));
           
            highlight = getBlockHighlight(g2d, xPosition0, angledX, yPosition, 0.6, priorProportion, 0.6);
            highlight.add(getArrowHighlight(g2d, angledX, xPosition1, yPosition, 1.0));

            shadow = getBlockShadow(g2d, xPosition0, angledX, yPosition, 0.6, priorProportion, 0.6);
            shadow.add(getArrowShadow(g2d, angledX, xPosition1, yPosition, 1.0));
         }
      }
      // for coil
      else if ((currentStructure != null) && currentStructure.equalsIgnoreCase("C")) {

         // A coil is a thin block at 0.2 of the glyph height; each end keeps that height only when
         // the neighbour on that side is also a coil.
         double leftExtension = 0.2;
         double rightExtension = 0.2;         
         
         // prior structure is a beta strand
         if ((priorStructure != null) && priorStructure.equalsIgnoreCase("B")) {
            // Next to a strand, a helix or no structure the coil end narrows to a point at
            // mid-height.
            leftExtension = 0.0;
         }
         // prior structure is a helix
         else if ((priorStructure != null) && priorStructure.equalsIgnoreCase("H")) {
            leftExtension = 0.0;
         }
         // if this is the first structure 
         else if (priorStructure == null) {
            leftExtension = 0.0;
         }
            
         // next structure is a beta strand
         if ((postStructure != null) && postStructure.equalsIgnoreCase("B")) {
            rightExtension = 0.0;
         }
         // next structure is a helix
         else if ((postStructure != null) && postStructure.equalsIgnoreCase("H")) {
            rightExtension = 0.0;
         }
         // if this is the last structure 
         else if (postStructure == null) {
            rightExtension = 0.0;
         }         
            
         // The end heights are passed as the block's side proportions: 0.2 means full coil
         // thickness and 0 a pointed end.
         area  = getBlock(g2d, xPosition0, xPosition1, yPosition, 0.2, leftExtension, rightExtension);
         shadow = getBlockShadow(g2d, xPosition0, xPosition1, yPosition, 0.2, leftExtension, rightExtension);
         highlight = getBlockHighlight(g2d, xPosition0, xPosition1, yPosition, 0.2, leftExtension, rightExtension); 
      }
      // for helices
      else if ((currentStructure != null) && currentStructure.equalsIgnoreCase("H")) {

         // A helix ribbon is 0.3 of the glyph height thick; its ends keep that thickness only
         // toward another helix residue.
         double leftExtension = 0.3;
         double rightExtension = 0.3;  
 
         // prior structure is a coil
         if ((priorStructure != null) && priorStructure.equalsIgnoreCase("C")) {
            leftExtension = 0.0;
         }            
         // prior structure is a beta strand
         else if ((priorStructure != null) && priorStructure.equalsIgnoreCase("B")) {
            leftExtension = 0.0;
         }
         // if this is the first structure 
         else if (priorStructure == null) {
            leftExtension = 0.0;
         }            
         
         // next structure is a coil
         if ((postStructure != null) && postStructure.equalsIgnoreCase("C")) {
            rightExtension = 0.0;
         }
         // next structure is a beta strand
         else if ((postStructure != null) && postStructure.equalsIgnoreCase("B")) {
            rightExtension = 0.0;
         }
         // if this is the last structure 
         else if (postStructure == null) {
            rightExtension = 0.0;
         }            
         
         // Each helix residue draws one slanted ribbon segment; consecutive residues join at the
         // column edges where their end heights match.
         area = getHelix(g2d, xPosition0, xPosition1, yPosition, 0.3, leftExtension, rightExtension);
         shadow = getHelixShadow(g2d, xPosition0, xPosition1, yPosition, 0.3, leftExtension, rightExtension);         
         highlight = getHelixHighlight(g2d, xPosition0, xPosition1, yPosition, 0.3, leftExtension, rightExtension);  
      }  
      
      // add the region to an area list (joins areas)
      if (area != null) {
         // The first glyph of a pass always starts a new entry.
         if (areaList.size() == 0) {
            areaList.add(area);
            shadowList.add(shadow);
            highlightList.add(highlight);
         }
         else {
            Area priorArea = (Area)areaList.get(areaList.size() - 1);
            Area priorShadow = (Area)shadowList.get(shadowList.size() - 1);
            Area priorHighlight = (Area)highlightList.get(highlightList.size() - 1);            
            
            // When the previous residue had a recognised code, this glyph is merged into the last
            // shape, so a run of adjacent structures becomes one outlined outline with no seams
            // between columns.
            if (priorStructure != null && columnCount > 0) {
               priorArea.add(area);
               priorShadow.add(shadow);
               priorHighlight.add(highlight);               
            }
            else { 
               areaList.add(area);
               shadowList.add(shadow);
               highlightList.add(highlight);               
            }
         }
      }
      
      // Every call counts, including columns whose code gave no glyph, so the count reaches
      // plotted even when some residues have none.
      columnCount++;
      // Glyphs are drawn only after the last column, so they are painted once, over every bar of
      // the pass.
      if (columnCount == plotted) {
         draw(g2d);
      }            
      
      // update the last xPositions      
      lastStartX = new Double(xPosition0);
      lastEndX = new Double(xPosition1);
   }
   
   /**
    * Returns true if the structure is a recognized type (B, C or H).
    */    
   public boolean recognizedStructure(String structure) {
   
      // Codes are compared case-insensitively; null and anything other than B, C or H are
      // rejected.
      if (structure == null) {
         return false;
      }
      if (structure.equalsIgnoreCase("B")
         || structure.equalsIgnoreCase("C")
         || structure.equalsIgnoreCase("H")) {
         return true;
      }
      return false;
   }
   
   /**
    * Draws all secondary structures after all residues have been processed.
    * @param g2d the graphics device.
    */ 
   private void draw(Graphics2D g2d) {
   
      // Fills and outlines each joined body first, then lays all shadows and then all highlights
      // over them, so the translucent shading always sits on top of the body colour. The stroke
      // and paint are left changed on the graphics context.
      Area area = null;
   
      for (Iterator iterator = areaList.iterator(); iterator.hasNext(); ) {
      
         area = (Area)iterator.next();                         
         g2d.setPaint(fillColor);
         g2d.fill(area);
         
         g2d.setPaint(outlineColor);
         g2d.setStroke(outlineStroke);
         g2d.draw(area);                      
      }
      for (Iterator iterator = shadowList.iterator(); iterator.hasNext(); ) {
      
         area = (Area)iterator.next();   
         g2d.setPaint(shadowColor);
         g2d.fill(area);                      
      }      
      for (Iterator iterator = highlightList.iterator(); iterator.hasNext(); ) {
        
         area  = (Area)iterator.next();                                 
         g2d.setPaint(highlightColor);
         g2d.fill(area);
      } 
   }

   /**
    * Returns a triangle pointing right: from the top-left of the band to the right edge at
    * mid-height and back to the bottom-left, centred vertically in the glyph band. With height 10,
    * padding 1, yPosition 50 and proportion 1, the band runs from 51 to 61 and the tip sits at
    * (xPosition1, 56).
    */
   private Area getArrow(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, double proportion) {
   
      // Glyphs hang below the given y, the top of the data area, by the padding.
      double yPositionAdjusted = yPosition + padding;
      double actualHeight = height * proportion;
      // Centres the shape in the glyph band: at proportion 0.6 and height 10 the shape is 6 tall
      // and starts 2 below the band top.
      double yAdjustment = (height - actualHeight) / 2.0;      
      
      Area area = new Area();
      GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
      path.moveTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + yAdjustment));
   
      path.lineTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + yAdjustment + (actualHeight / 2.0)));                  
      
      path.lineTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + yAdjustment + actualHeight));  
                
      // connect path            
      path.closePath();
      area.add(new Area(path));
         
      return area;
   }
   
   private Area getArrowShadow(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, double proportion) {
   
      // Builds the lower part of the arrow head: a sliver between the bottom-left corner, a point
      // 85% of the way down the left edge, and the tip.
      double yPositionAdjusted = yPosition + padding;
      double actualHeight = height * proportion;
      double yAdjustment = (height - actualHeight) / 2.0;      
      // 0.85 puts the sliver's left end at 85% of the arrow height: at height 10 it spans 8.5 to
      // 10 below the top of the arrow.
      double scale = 0.85;
      
      Area area = new Area();
      GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
   
      // Starts at the tip so the sliver narrows to a point there, matching the arrow's slope.
      path.moveTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + yAdjustment + (actualHeight / 2.0))); 
          
      path.lineTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + yAdjustment + actualHeight));                                       

      path.lineTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + yAdjustment + (actualHeight * scale)));
                                                 
      // connect path            
      path.closePath();
      area.add(new Area(path));

      return area;
   }

   /**
    * Builds the upper counterpart of the shadow: a sliver from the top-left corner to a point 15%
    * down the left edge, narrowing to the tip.
    */
   private Area getArrowHighlight(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, double proportion) {
   
      double yPositionAdjusted = yPosition + padding;
      double actualHeight = height * proportion;
      double yAdjustment = (height - actualHeight) / 2.0;      
      // At height 10 the highlight's left end spans 0 to 1.5 below the top of the arrow.
      double scale = 0.15;
   
      Area area = new Area();
      GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
   
      path.moveTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + yAdjustment));
      path.lineTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + yAdjustment + (actualHeight / 2.0))); 
      path.lineTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + yAdjustment + (actualHeight * scale)));
                                                       
      // connect path            
      path.closePath();
      area.add(new Area(path));

      return area;
   }   

   /**
    * Returns an eight-sided block: the left edge is priorProportion of the glyph height, the right
    * edge currentProportion, and the top and bottom run at proportion, joined by short slants of
    * width interval. A side proportion of 0 makes that end a point at mid-height, which is how
    * runs taper at their ends.
    */
   private Area getBlock(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, double proportion, double priorProportion, double currentProportion) {

      double yPositionAdjusted = yPosition + padding;
      double actualHeight = height * proportion;
      double yAdjustment = (height - actualHeight) / 2.0;    

      // The slant width is 15% of the glyph height, 1.5 pixels at height 10.
      double interval = height * 0.15;      
      
      // limit the slanted edges to part of the glyph width
      if (interval > (xPosition1 - xPosition0) * 0.4) {
         // Narrow columns cap it at 40% of the width, so a 3-pixel column gets slants of 1.2
         // pixels and the two slants never cross.
         interval = (xPosition1 - xPosition0) * 0.4;       
      }
      
      // Offsets that centre each end vertically: an end at 0.6 of height 10 starts 2 below the
      // band top, an end at 0 sits at 5, the middle.
      double priorYAdjustment = (height - (height * priorProportion)) / 2.0;  
      double currentYAdjustment = (height - (height * currentProportion)) / 2.0;          
   
      Area area = new Area();
      GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
   
      // The path runs clockwise from the top of the left end along the top edge, down the right
      // end and back along the bottom.
      path.moveTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + priorYAdjustment));

      path.lineTo((float)(xPosition0 + interval), 
                  (float)(yPositionAdjusted + yAdjustment)); 
                                 
      path.lineTo((float)(xPosition1 - interval), 
                  (float)(yPositionAdjusted + yAdjustment));          
    
      path.lineTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + currentYAdjustment));                
                  
      path.lineTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + currentYAdjustment + (height * currentProportion))); 
                                  
      path.lineTo((float)(xPosition1 - interval), 
                  (float)(yPositionAdjusted + yAdjustment + actualHeight));
    
      path.lineTo((float)(xPosition0 + interval), 
                  (float)(yPositionAdjusted + yAdjustment + actualHeight));
                        
      path.lineTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + priorYAdjustment + (height * priorProportion)));   
                                                       
      // connect path            
      path.closePath();
      area.add(new Area(path));

      return area;
   }
   
   /**
    * Builds the lower fifth of the block, from 80% of each height down to its bottom edge,
    * following the same slants; it is laid over the body as a translucent shadow.
    */
   private Area getBlockShadow(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, double proportion, double priorProportion, double currentProportion) {
   
      double yPositionAdjusted = yPosition + padding;
      double actualHeight = height * proportion;
      double yAdjustment = (height - actualHeight) / 2.0;  
      
      double interval = height * 0.15;      
      
      // limit the slanted edges to part of the glyph width
      if (interval > (xPosition1 - xPosition0) * 0.4) {
         interval = (xPosition1 - xPosition0) * 0.4;       
      }
      
      double priorYAdjustment = (height - (height * priorProportion)) / 2.0;  
      double currentYAdjustment = (height - (height * currentProportion)) / 2.0;          
      // 0.8 places the shadow's upper edge at 80% of each height below that part's top, leaving
      // the bottom fifth shaded.
      double scale = 0.8;

      Area area = new Area();
      GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);      

      // Starts at the bottom of the right end and walks the bottom edge leftward, then returns
      // along the 80% line.
      path.moveTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + currentYAdjustment + (height * currentProportion)));     
                                                                                       
      path.lineTo((float)(xPosition1 - interval), 
                  (float)(yPositionAdjusted + yAdjustment + actualHeight));
    
      path.lineTo((float)(xPosition0 + interval), 
                  (float)(yPositionAdjusted + yAdjustment + actualHeight));    
                                                                  
      path.lineTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + priorYAdjustment + (height * priorProportion)));     
                                      
      path.lineTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + priorYAdjustment + (height * priorProportion * scale)));
                                                                   
      path.lineTo((float)(xPosition0 + interval), 
                  (float)(yPositionAdjusted + yAdjustment + (actualHeight * scale)));
    
      path.lineTo((float)(xPosition1 - interval), 
                  (float)(yPositionAdjusted + yAdjustment + (actualHeight * scale)));                         
     
      path.lineTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + currentYAdjustment + (height * currentProportion * scale))); 

                                    
      // connect path            
      path.closePath();
      area.add(new Area(path));

      return area;
   }   

   /**
    * Builds the upper fifth of the block, from each part's top edge down to 20% of its height, as
    * the translucent highlight.
    */
   private Area getBlockHighlight(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, double proportion, double priorProportion, double currentProportion) {
   
      double yPositionAdjusted = yPosition + padding;
      double actualHeight = height * proportion;
      double yAdjustment = (height - actualHeight) / 2.0;  
      double interval = height * 0.15;      
      
      // limit the slanted edges to part of the glyph width
      if (interval > (xPosition1 - xPosition0) * 0.4) {
         interval = (xPosition1 - xPosition0) * 0.4;       
      }
      
      double priorYAdjustment = (height - (height * priorProportion)) / 2.0;  
      double currentYAdjustment = (height - (height * currentProportion)) / 2.0;          
      // 0.2 places the highlight's lower edge at 20% of each height below the top.
      double scale = 0.2;

      Area area = new Area();
      GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);

      path.moveTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + priorYAdjustment));

      path.lineTo((float)(xPosition0 + interval), 
                  (float)(yPositionAdjusted + yAdjustment));        
                  
      path.lineTo((float)(xPosition1 - interval), 
                  (float)(yPositionAdjusted + yAdjustment));          
    
      path.lineTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + currentYAdjustment));                
                  
      path.lineTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + currentYAdjustment + (height * currentProportion * scale))); 
    
      path.lineTo((float)(xPosition1 - interval), 
                  (float)(yPositionAdjusted + yAdjustment + (actualHeight * scale)));
    
      path.lineTo((float)(xPosition0 + interval), 
                  (float)(yPositionAdjusted + yAdjustment + (actualHeight * scale)));                  
    
      path.lineTo((float)(xPosition0), 
                  (float)(yPositionAdjusted + priorYAdjustment + (height * priorProportion * scale)));      
                      
      // connect path            
      path.closePath();
      area.add(new Area(path));

      return area;
   }
        
   /**
    * Returns one slanted ribbon segment: a band of thickness proportion × height running from the
    * top near the first quarter of the column down to the bottom near the third quarter, joined at
    * mid-height to the left and right column edges with end heights priorProportion and
    * currentProportion. With height 10 and proportion 0.3 the band's top edge sits 1.5 below the
    * glyph top and its bottom edge 1.5 above the glyph bottom.
    */
   private Area getHelix(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, double proportion, double priorProportion, double currentProportion) {  
   
      // The vertical placement follows the same padding as the blocks and arrows.
      double yPositionAdjusted = yPosition + padding;
      double actualHeight = height * proportion;
      
      double actualHeightOver2 = actualHeight / 2.0;
      double priorRatioOver2 = (height * priorProportion) / 2.0;
      double currentRatioOver2 = (height * currentProportion) / 2.0;      
      double heightOver2 = height / 2.0;
      // A quarter of the column width: the ribbon's top is centred at x0 plus this amount and its
      // bottom at x1 minus it.
      double xPLengthOver4 = (xPosition1 - xPosition0) / 4.0;
      
      // Equals quarter × (ribbon half-thickness) / (half glyph height - ribbon half-thickness),
      // the horizontal half-width of the slanted stroke; with height 10, proportion 0.3 and a
      // quarter of 2 pixels it is 2 × 1.5 / 3.5 ≈ 0.86.
      double slantOffset = Math.tan(Math.PI / 2.0 - Math.asin((heightOver2 - actualHeightOver2) / 
           Math.sqrt((heightOver2 - actualHeightOver2) * (heightOver2 - actualHeightOver2) + xPLengthOver4 * xPLengthOver4))) * (actualHeightOver2);
   
      Area area = new Area();
      GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
   
      // start at the left edge
      path.moveTo((float)xPosition0, 
                  (float)(yPositionAdjusted + heightOver2 - priorRatioOver2));
      // first slant, top edge
      path.lineTo((float)(xPosition0 + xPLengthOver4 - slantOffset), 
                  (float)(yPositionAdjusted + actualHeightOver2));
      // move right
      path.lineTo((float)(xPosition0 + xPLengthOver4 + slantOffset), 
                  (float)(yPositionAdjusted + actualHeightOver2));
      // down to the second slant
      path.lineTo((float)(xPosition1 - xPLengthOver4), 
                  (float)(yPositionAdjusted + height - actualHeight));
      // right edge, top
      path.lineTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + heightOver2 - currentRatioOver2));
      // right edge, bottom
      path.lineTo((float)(xPosition1), 
                  (float)(yPositionAdjusted + heightOver2 + currentRatioOver2));
      // second slant, bottom edge
      path.lineTo((float)(xPosition1 - xPLengthOver4 + slantOffset), 
                  (float)(yPositionAdjusted + height - actualHeightOver2));
      // move left
      path.lineTo((float)(xPosition1 - xPLengthOver4 - slantOffset), 
                  (float)(yPositionAdjusted + height - actualHeightOver2));
      // back up to the first slant
      path.lineTo((float)(xPosition0 + xPLengthOver4 - 0), 
                  (float)(yPositionAdjusted + actualHeight));
      // left edge, bottom
      path.lineTo((float)xPosition0, 
                  (float)(yPositionAdjusted + heightOver2 + priorRatioOver2));
      // The ten points run clockwise: left edge, top cap, down the slant to the right edge, the
      // bottom cap, and back up to the left edge.
      path.closePath();                  
      area.add(new Area(path));
         
      return area;
   }
    
   /**
    * Builds a parallelogram along the left half of the ribbon's slant, from the top cap at x0 +
    * quarter - slantOffset to the bottom near x1 - quarter, drawn as the translucent shadow.
    */
   private Area getHelixShadow(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, double proportion, double priorProportion, double currentProportion) {
  
      double yPositionAdjusted = yPosition + padding;
      double actualHeight = height * proportion;
      
      double actualHeightOver2 = actualHeight / 2.0;
      double heightOver2 = height / 2.0;
      double xPLengthOver4 = (xPosition1 - xPosition0) / 4.0;
      
      // Same slant half-width as getHelix, so the shadow lines up with the ribbon it shades.
      double slantOffset = Math.tan(Math.PI / 2.0 - Math.asin((heightOver2 - actualHeightOver2) / 
           Math.sqrt((heightOver2 - actualHeightOver2) * (heightOver2 - actualHeightOver2) + xPLengthOver4 * xPLengthOver4))) * (actualHeightOver2);
          
      Area area = new Area();
      GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);

      // first slant, top edge
      path.moveTo((float)(xPosition0 + xPLengthOver4 - slantOffset), 
                  (float)(yPositionAdjusted + actualHeightOver2));
      // move right
      path.lineTo((float)(xPosition0 + xPLengthOver4), 
                  (float)(yPositionAdjusted + actualHeightOver2));               
      // down to the second slant
      path.lineTo((float)(xPosition1 - xPLengthOver4), 
                  (float)(yPositionAdjusted + height - actualHeightOver2));                 
      // move left
      path.lineTo((float)(xPosition1 - xPLengthOver4 - slantOffset), 
                  (float)(yPositionAdjusted + height - actualHeightOver2));
      // connect path  
      path.closePath();                        
      area.add(new Area(path));
         
      return area;
   }

   /**
    * Builds the mirror of the shadow along the right half of the slant, from x0 + quarter to x0 +
    * quarter + slantOffset at the top and the matching points at the bottom, drawn as the
    * translucent highlight.
    */
   private Area getHelixHighlight(Graphics2D g2d, double xPosition0, double xPosition1, double yPosition, double proportion, double priorProportion, double currentProportion) {
   
      double yPositionAdjusted = yPosition + padding;
      double actualHeight = height * proportion;
      
      double actualHeightOver2 = actualHeight / 2.0;
      double heightOver2 = height / 2.0;
      double xPLengthOver4 = (xPosition1 - xPosition0) / 4.0;
      
      double slantOffset = Math.tan(Math.PI / 2.0 - Math.asin((heightOver2 - actualHeightOver2) / 
           Math.sqrt((heightOver2 - actualHeightOver2) * (heightOver2 - actualHeightOver2) + xPLengthOver4 * xPLengthOver4))) * (actualHeightOver2);
   
      Area area = new Area();
      GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);

      // first slant, top edge
      path.moveTo((float)(xPosition0 + xPLengthOver4), 
                  (float)(yPositionAdjusted + actualHeightOver2));
      // move right
      path.lineTo((float)(xPosition0 + xPLengthOver4 + slantOffset), 
                  (float)(yPositionAdjusted + actualHeightOver2));                  
      // down to the second slant
      path.lineTo((float)(xPosition1 - xPLengthOver4 + slantOffset), 
                  (float)(yPositionAdjusted + height - actualHeightOver2));         
      // move left
      path.lineTo((float)(xPosition1 - xPLengthOver4), 
                  (float)(yPositionAdjusted + height - actualHeightOver2));                
      // connect path 
      path.closePath();                 
      area.add(new Area(path));
         
      return area;
   }
}

/**
 * Draws one bar per item, coloured by the first RangeColor that holds its value unless custom
 * colours are turned off, optionally enlarges near-zero bars, records an image map entity, and for
 * series 0 asks the secondary structure renderer for the column's glyph.
 */
public static class NmrQBarRenderer extends BarRenderer {

   private GraphOptions graphOptions;   
   /**
    * On by default, so every bar takes its colour from graphOptions' ranges.
    */
   private boolean useCustomColors = true; 

   /**
    * Off by default; singleValueVsSequenceChart turns it on for the chemical shift index chart.
    */
   private boolean expandZero = false; 
   /**
    * Pixels added to a near-zero bar, half above and half below its position.
    */
   private double expansionAmount = 3.0;
   /**
    * Must be set before drawing, because series 0 calls it for every column.
    */
   private SecondaryStructureRenderer secondaryStructureRenderer;
   
   public void setUseCustomColors(boolean useCustomColors) {
   
      this.useCustomColors = useCustomColors;
   }
   
   public void setExpandZero(boolean expandZero) {
   
      this.expandZero = expandZero;
   }
   
   public void setGraphOptions(GraphOptions graphOptions) {
      
      this.graphOptions = graphOptions;
   } 

   public void setSecondaryStructureRenderer(SecondaryStructureRenderer secondaryStructureRenderer) {
   
      this.secondaryStructureRenderer = secondaryStructureRenderer;
   }
       
   /**
    * Draw a single data item.
    *
    * @param g2d           the graphics device.
    * @param state         the renderer state.
    * @param dataArea      the area within which the plot is being drawn.
    * @param plot          the plot (can be used to obtain standard color
    *                      information etc).
    * @param domainAxis    the domain (horizontal) axis.
    * @param rangeAxis     the range (vertical) axis.
    * @param dataset       the dataset.
    * @param series        the row index (zero-based).
    * @param category      the column index (zero-based).
    */
   public void drawItem(Graphics2D g2d, CategoryItemRendererState state, Rectangle2D dataArea,
                        CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int series, int category) {

      // do not attempt to draw a bar if the value is null
      Number value = dataset.getValue(series, category);
      // A missing value draws nothing and also calls no glyph for that column.
      if (value == null) {
         return;
      }

      RectangleEdge domainAxisLocation = plot.getDomainAxisEdge();

      double yValue = value.doubleValue();

      // the gap between neighbouring bars, used to size the secondary structure glyphs
      int columnCount = getColumnCount();
      // The gap between neighbouring bars is measured from the starts of categories 0 and 1; with
      // one column there is no neighbour, and the gap stays 0.
      double barGap = 0;
      try {
         if (columnCount > 1) {
            double d1 = domainAxis.getCategoryStart(0, getColumnCount(), dataArea, domainAxisLocation);
            double d2 = domainAxis.getCategoryStart(1, getColumnCount(), dataArea, domainAxisLocation);
            // Example: categories starting 20 px apart with 16 px bars give a 4 px gap.
            barGap = (d2 - d1) - state.getBarWidth();
          }
      }
      catch (Exception e) {
         // Any failure while measuring leaves a gap of 0, so the glyphs span only the bar width.
         barGap = 0;
      }

      PlotOrientation orientation = plot.getOrientation();
      // Left edge of the bar in pixels, from the inherited BarRenderer calculation.
      double xPosition0 = calculateBarW0(plot, orientation, dataArea, domainAxis, state, series, category);
      // Start and end values of the bar along the range axis; a null result means nothing is drawn
      // for the item.
      double[] barL0L1 = calculateBarL0L1(yValue);
      if (barL0L1 == null) {
         return;
      }

      RectangleEdge rangeEdge = plot.getRangeAxisEdge();
      // Converts both ends to pixels along the range axis edge.
      double transL0 = rangeAxis.valueToJava2D(barL0L1[0], dataArea, rangeEdge);
      double transL1 = rangeAxis.valueToJava2D(barL0L1[1], dataArea, rangeEdge);
      
      // The smaller pixel value is the bar's top, since pixel y grows downward.
      double barL0 = Math.min(transL0, transL1);
      // The bar is never shorter than the renderer's minimum bar length.
      double barLength = Math.max(Math.abs(transL1 - transL0), getMinimumBarLength());
      Rectangle2D bar2D = null;
      // Horizontal plots swap the roles of length and width; every chart built here is vertical.
      if (orientation == PlotOrientation.HORIZONTAL) {
         bar2D = new Rectangle2D.Double(barL0, xPosition0, barLength, state.getBarWidth());
      }
      else {
         bar2D = new Rectangle2D.Double(xPosition0, barL0, state.getBarWidth(), barLength);
      }
   
      // very small values have the bars expanded so that they are evident
      if (expandZero && yValue < .1 && yValue > -.1) {
         // Values strictly between -0.1 and 0.1 gain 3 pixels of height, centred on the original
         // bar, so a 0 shows as a 3-pixel bar across the zero line.
         bar2D.setRect(bar2D.getX(), bar2D.getY() - (expansionAmount / 2), bar2D.getWidth(), bar2D.getHeight() + expansionAmount);
      }
      
      // determine color
      Paint barPaint = null;
      
      // The first range with minY <= value < maxY wins; a value in no range leaves barPaint null.
      if (useCustomColors) {
         Iterator iterator = graphOptions.rangeColors.iterator();      
         while (iterator.hasNext()) {
            RangeColor range = (RangeColor)iterator.next();
            // The comparison uses the unclipped value, so a bar above the axis maximum is still
            // coloured by its true value.
            if (yValue >= range.minY && yValue < range.maxY) {
               barPaint = range.color;
               break; 
            }
         }         
      }
      else {
         // With custom colours off, the series paint set on the renderer is used instead.
         barPaint = getItemPaint(series, category);
      }
      
      // use black by default (prevents no-stroke)
      if (barPaint == null) {
         // Black stands in when no range held the value or no paint was set.
         barPaint = Color.black;
      }
      
      // handle gradient paints specially
      if (getGradientPaintTransformer() != null && barPaint instanceof GradientPaint) {
         GradientPaint gp = (GradientPaint) barPaint;
         // A gradient paint is stretched to this bar's rectangle before filling.
         barPaint = getGradientPaintTransformer().transform(gp, bar2D);
      }
      
      g2d.setPaint(barPaint);

      g2d.fill(bar2D);

      // draw the outline      
      if (isDrawBarOutline() && state.getBarWidth() > 3) {
         // Outlines are drawn only when the renderer's outline flag is on and bars are wider than
         // 3 pixels, so thin bars are not buried under their outlines.
         Stroke stroke = getItemOutlineStroke(series, category);
         // The outline paint is always the half-transparent black, not the series outline paint.
         Paint paint = outlineColor;
         if (stroke != null && paint != null) {
            g2d.setStroke(stroke);
            g2d.setPaint(paint);
            g2d.draw(bar2D);
          }
      }

      // Draw the item label if there is one
      CategoryLabelGenerator generator = getLabelGenerator(series, category);
      // Item labels are drawn only when a generator is set and labels are visible for the item.
      if (generator != null && isItemLabelVisible(series, category)) {
        drawItemLabel(g2d, dataset, series, category, plot, generator, bar2D, (yValue < 0.0));
      }   
      // add an item entity, if this information is being collected
      if (state.getInfo() != null) {
         // Entities are collected only when the draw was given a ChartRenderingInfo, as every draw
         // in this program is; they become the areas of the HTML image map.
         EntityCollection entities = state.getInfo().getOwner().getEntityCollection();
         if (entities != null) {
            String tip = null;
            CategoryToolTipGenerator tipster = getToolTipGenerator(series, category);
            if (tipster != null) {
               tip = tipster.generateToolTip(dataset, series, category);
            }
            String url = null;
            if (getItemURLGenerator(series, category) != null) {
               url = getItemURLGenerator(series, category).generateURL(dataset, series, category);
            }
            // The entity covers the drawn bar, including any near-zero expansion.
            CategoryItemEntity entity = new CategoryItemEntity(bar2D, tip, url, dataset, series, dataset.getColumnKey(category), category);
            entities.addEntity(entity);
         }
      }

      // draw the secondary structure glyph for the first series
      if (series == 0) {
         // One glyph per column: its span is widened by half the bar gap on each side so adjacent
         // glyphs meet. Example: a bar at 100 pixels, 16 wide, with a 4-pixel gap gives a glyph
         // from 98 to 118, and the next one starts at 118.
         secondaryStructureRenderer.drawGlyph(g2d, xPosition0 - (barGap / 2.0), xPosition0 + state.getBarWidth() + (barGap / 2.0), dataArea.getY(), category);
      }   
   }    
}

/**
 * Draws a mean bar with a standard deviation error bar for each item, coloured by value range for
 * every row or for one chosen row, and outlined in half-transparent black when bars are wider than
 * 3 pixels.
 */
public static class StatisticalNmrQBarRenderer extends StatisticalBarRenderer {

   private GraphOptions graphOptions;   
   private boolean useCustomColors = true;   
   /**
    * When set, this row is coloured by range even while useCustomColors is off;
    * meanValuesVsItemsChart uses row 3.
    */
   private Integer customColorRow = null; 

   public void setUseCustomColors(boolean useCustomColors) {
   
      this.useCustomColors = useCustomColors;
   }   
   /**
    * Stores the row as an Integer, so null means no row is singled out.
    */
   public void setCustomColorRow(int customColorRow) {
   
      this.customColorRow = new Integer(customColorRow);
   }     
   public void setGraphOptions(GraphOptions graphOptions) {
      
      this.graphOptions = graphOptions;
   }       
   
   /**
    * Draw a single data item.
    *
    * @param g2d           the graphics device.
    * @param state         the renderer state.
    * @param dataArea      the area within which the plot is being drawn.
    * @param plot          the plot (can be used to obtain standard color
    *                      information etc).
    * @param domainAxis    the domain axis.
    * @param rangeAxis     the range axis.
    * @param dataset       the dataset.
    * @param row           the row index (zero-based).
    * @param column        the column index (zero-based).
    */
   protected void drawVerticalItem(Graphics2D g2d, CategoryItemRendererState state, Rectangle2D dataArea,
                                   CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
                                   StatisticalCategoryDataset dataset, int row, int column) {

      // Left edge of the item's category in pixels.
      RectangleEdge domainAxisLocation = plot.getDomainAxisEdge();
      double rectX = domainAxis.getCategoryStart(column, getColumnCount(),
                                                 dataArea, domainAxisLocation);

      // offset the bar within its category according to its row
      int rowCount = getRowCount();
      int columnCount = getColumnCount();
      double xOffset = 0;
      if (rowCount > 1) {
         // Spacing between bars of one category: the item margin's share of the data width spread
         // over all gaps. Example: 600 pixels, margin 0.2, 10 columns and 4 rows give 120 / 30 = 4
         // pixels.
         xOffset = ((dataArea.getWidth() * getItemMargin()) / (columnCount * (rowCount - 1)));
      }
      double rectWidth = state.getBarWidth();

      // Row r sits r bar-widths plus r gaps to the right, so the four rows of a group stand side
      // by side.
      rectX = rectX + (row * (state.getBarWidth() + xOffset)); 
     
      // The mean is the bar height; the dataset must hold a mean for every item drawn.
      Number dataValue = dataset.getMeanValue(row, column);
      double value = dataValue.doubleValue();

      double base = 0.0;
      double lclip = getLowerClip();
      double uclip = getUpperClip();

      // The three cases clip the value to the axis range and choose the bar base: the upper clip
      // for an all-negative axis, 0 for an axis that includes 0, and the lower clip for an
      // all-positive axis.
      if (uclip <= 0.0) {  // the axis range is entirely negative
         if (value >= uclip) {
            return;   // bar is not visible
         }
         base = uclip;
         if (value <= lclip) {
            value = lclip;
         }
      }
      else {
         // With 0 inside the axis range, bars grow from 0 and the value is only clamped to the
         // visible ends.
         if (lclip <= 0.0) { // the axis range includes zero
            if (value >= uclip) {
               value = uclip;
            }
            else {
               if (value <= lclip) {
                   value = lclip;
               }
            }
          }
          else {   // the axis range is entirely positive
             // A value at or below the lower end of an all-positive axis is not drawn at all.
             if (value <= lclip) {
                return;  // bar is not visible
             }
             // Bars on an all-positive axis grow from its lower bound rather than from 0.
             base = getLowerClip();
             if (value >= uclip) {
                value = uclip;
             }
         }
      }

      RectangleEdge edge = plot.getRangeAxisEdge();
      
      // Both the base and the clipped value are converted to pixels; the bar spans between them.
      double transY1 = rangeAxis.valueToJava2D(base, dataArea, edge);
      double transY2 = rangeAxis.valueToJava2D(value, dataArea, edge);
      double rectY = Math.min(transY2, transY1);
     
      // A value equal to the base gives a zero-height bar, but the error bar is still drawn.
      double rectHeight = Math.abs(transY2 - transY1);
      Rectangle2D bar = new Rectangle2D.Double(rectX, rectY, rectWidth, rectHeight);
      
      // determine color
      Paint barPaint = null;
      
      // The range test uses the clipped value; rows that fail the test keep their series paint
      // below.
      if (useCustomColors || (customColorRow != null && customColorRow.intValue() == row)) {
         Iterator iterator = graphOptions.rangeColors.iterator();      
         while (iterator.hasNext()) {
            RangeColor range = (RangeColor)iterator.next();
            if (value >= range.minY && value < range.maxY) {
               barPaint = range.color;
               break; 
            }
         }         
      }
      else {
         // Uses the paint set for the row, such as series1Color to series3Color in the four-series
         // chart.
         barPaint = getItemPaint(row, column);
      }
      
      // use black by default (prevents no-stroke)
      if (barPaint == null) {
         barPaint = Color.black;
      }      
      
      g2d.setPaint(barPaint);
      g2d.fill(bar);
      
      // draw the outline
     if (state.getBarWidth() > 3) {
        // Outlines are skipped for bars 3 pixels wide or less.
        g2d.setStroke(getItemStroke(row, column));
        g2d.setPaint(outlineColor);
        g2d.draw(bar);
      }

      // The deviation is applied to the unclipped mean, so the error bar may reach beyond a
      // clipped bar.
      Number n = dataset.getStdDevValue(row, column);
      double valueDelta = n.doubleValue();
      // Mean plus and minus one deviation, converted to pixels: highVal is the upper end on
      // screen.
      double highVal = rangeAxis.valueToJava2D(dataValue.doubleValue() + valueDelta, dataArea, edge);
      double lowVal = rangeAxis.valueToJava2D(dataValue.doubleValue() - valueDelta, dataArea, edge);

      // Error bars use a fixed 1.5-pixel stroke in the bar's colour.
      g2d.setStroke(new BasicStroke(1.5f));
      g2d.setPaint(barPaint);
            
      // top half of error bar
      g2d.draw(new Line2D.Double(rectX + rectWidth / 2.0, highVal, rectX + rectWidth / 2.0, (lowVal + (highVal - lowVal) / 2.0)));
      
      // bottom half of error bar
      g2d.setPaint(backgroundColor);
      // The lower half runs inside the bar, so it is drawn in the background colour to stay
      // visible against the bar fill.
      g2d.draw(new Line2D.Double(rectX + rectWidth / 2.0, lowVal, rectX + rectWidth / 2.0, (lowVal + (highVal - lowVal) / 2.0)));

      g2d.setPaint(barPaint);
      
      // top end of error bar
      g2d.draw(new Line2D.Double(rectX + rectWidth / 2.0 - (rectWidth * .5 * .7), highVal,
                                 rectX + rectWidth / 2.0 + (rectWidth * .5 * .7), highVal));
      
      // The bottom cap, which lies inside the bar for a deviation smaller than the mean, is also
      // drawn in the background colour; caps span 70% of the bar width.
      g2d.setPaint(backgroundColor);
      // bottom end of error bar
      g2d.draw(new Line2D.Double(rectX + rectWidth / 2.0 - (rectWidth * .5 * .7), lowVal,
                                 rectX + rectWidth / 2.0 + (rectWidth * .5 * .7), lowVal));

   }
}

/**
 * Draws each mean as a 5-pixel point at the top of where its bar would be, with an error bar in
 * the same colour, joins it to the previous column's point, and for row 0 asks the secondary
 * structure renderer for the column's glyph.
 */
public static class StatisticalNmrQLineRenderer extends StatisticalBarRenderer {

   private GraphOptions graphOptions;   
   private boolean useCustomColors = true;   
   private Integer customColorRow = null; 
   /**
    * Centre of the last point drawn; kept between calls so the next column can draw its connecting
    * line.
    */
   private Point2D lastPlot = null;
   /**
    * Column of the last point drawn; a line is drawn only when the new column follows it directly.
    */
   private int lastColIndex = 0;
   /**
    * One ellipse reused for every point; its frame is moved before each fill.
    */
   private Ellipse2D point = new Ellipse2D.Double(0, 0, 5, 5); 
   /**
    * 1.5-pixel stroke for the lines joining consecutive points.
    */
   private BasicStroke lineStroke = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
   private SecondaryStructureRenderer secondaryStructureRenderer;   


   public void setUseCustomColors(boolean useCustomColors) {
   
      this.useCustomColors = useCustomColors;
   }   

   public void setCustomColorRow(int customColorRow) {
   
      this.customColorRow = new Integer(customColorRow);
   }     

   public void setGraphOptions(GraphOptions graphOptions) {
      
      this.graphOptions = graphOptions;
   }       

   public void setSecondaryStructureRenderer(SecondaryStructureRenderer secondaryStructureRenderer) {
      
      this.secondaryStructureRenderer = secondaryStructureRenderer;
   }       
   
   /**
    * Draw a single data item.
    *
    * @param g2d           the graphics device.
    * @param state         the renderer state.
    * @param dataArea      the area within which the plot is being drawn.
    * @param plot          the plot (can be used to obtain standard color
    *                      information etc).
    * @param domainAxis    the domain axis.
    * @param rangeAxis     the range axis.
    * @param dataset       the dataset.
    * @param row           the row index (zero-based).
    * @param column        the column index (zero-based).
    */
   protected void drawVerticalItem(Graphics2D g2d, CategoryItemRendererState state, Rectangle2D dataArea,
                                   CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis,
                                   StatisticalCategoryDataset dataset, int row, int column) {

      RectangleEdge domainAxisLocation = plot.getDomainAxisEdge();
      double rectX = domainAxis.getCategoryStart(column, getColumnCount(),
                                                 dataArea, domainAxisLocation);

      // offset the item within its category according to its row
      int rowCount = getRowCount();
      int columnCount = getColumnCount();
      double xOffset = 0;
      if (rowCount > 1) {
         xOffset = ((dataArea.getWidth() * getItemMargin()) / (columnCount * (rowCount - 1)));
      }
      double rectWidth = state.getBarWidth();

      // Rows are offset within a category the same way as in StatisticalNmrQBarRenderer.
      rectX = rectX + (row * (state.getBarWidth() + xOffset)); 
      // the gap between neighbouring items, used to size the secondary structure glyphs
      double barGap = 0;      
      try {
         if (columnCount > 1) {
            double d1 = domainAxis.getCategoryStart(0, getColumnCount(), dataArea, domainAxisLocation);
            double d2 = domainAxis.getCategoryStart(1, getColumnCount(), dataArea, domainAxisLocation);
            // Same gap measure as NmrQBarRenderer, used to widen the glyph span so neighbouring
            // glyphs touch.
            barGap = (d2 - d1) - state.getBarWidth();
          }
      }
      catch (Exception e) {
         barGap = 0;
      } 
      Number dataValue = dataset.getMeanValue(row, column);
      double value = dataValue.doubleValue();

      double base = 0.0;
      double lclip = getLowerClip();
      double uclip = getUpperClip();

      if (uclip <= 0.0) {  // the axis range is entirely negative
         if (value >= uclip) {
            return;   // item is not visible
         }
         base = uclip;
         if (value <= lclip) {
            value = lclip;
         }
      }
      else {
         if (lclip <= 0.0) { // the axis range includes zero
            if (value >= uclip) {
               value = uclip;
            }
            else {
               if (value <= lclip) {
                   value = lclip;
               }
            }
          }
          else {   // the axis range is entirely positive
             if (value <= lclip) {
                return;  // item is not visible
             }
             base = getLowerClip();
             if (value >= uclip) {
                value = uclip;
             }
         }
      }

      RectangleEdge edge = plot.getRangeAxisEdge();
      
      double transY1 = rangeAxis.valueToJava2D(base, dataArea, edge);
      double transY2 = rangeAxis.valueToJava2D(value, dataArea, edge);
      double rectY = Math.min(transY2, transY1);
     
      double rectHeight = Math.abs(transY2 - transY1);
      // The bar is only computed to place the point at its top; it is never filled.
      Rectangle2D bar = new Rectangle2D.Double(rectX, rectY, rectWidth, rectHeight);
      // center the point on the top of the bar
      point.setFrame(bar.getX() - point.getWidth() / 2.0 + bar.getWidth() / 2.0, bar.getY() - point.getHeight() / 2.0,
                     point.getWidth(), point.getHeight());
      
      // determine color
      Paint barPaint = null;
      
      // The colour rule matches the bar renderer and uses the clipped value; this chart has no
      // range colours, so its points fall back to black.
      if (useCustomColors || (customColorRow != null && customColorRow.intValue() == row)) {
         Iterator iterator = graphOptions.rangeColors.iterator();      
         while (iterator.hasNext()) {
            RangeColor range = (RangeColor)iterator.next();
            if (value >= range.minY && value < range.maxY) {
               barPaint = range.color;
               break; 
            }
         }         
      }
      else {
         barPaint = getItemPaint(row, column);
      }
      
      // use black by default (prevents no-stroke)
      if (barPaint == null) {
         barPaint = Color.black;
      } 
           
      g2d.setPaint(barPaint);
      // The point is filled in the chosen colour and outlined only when items are wider than 3
      // pixels.
      g2d.fill(point);
      
      // draw the outline
     if (state.getBarWidth() > 3) {
        g2d.setStroke(getItemStroke(row, column));
        g2d.setPaint(outlineColor);
        g2d.draw(point);
      }

      Number n = dataset.getStdDevValue(row, column);
      double valueDelta = n.doubleValue();
      double highVal = rangeAxis.valueToJava2D(dataValue.doubleValue() + valueDelta, dataArea, edge);
      double lowVal = rangeAxis.valueToJava2D(dataValue.doubleValue() - valueDelta, dataArea, edge);

      // Both halves and both caps of the error bar are drawn in the point's colour.
      g2d.setStroke(new BasicStroke(1.5f));
      g2d.setPaint(barPaint);
      
      // top half of error bar
      g2d.draw(new Line2D.Double(rectX + rectWidth / 2.0, highVal, rectX + rectWidth / 2.0, (lowVal + (highVal - lowVal) / 2.0)));
      
      // bottom half of error bar
      g2d.setPaint(barPaint);
      g2d.draw(new Line2D.Double(rectX + rectWidth / 2.0, lowVal, rectX + rectWidth / 2.0, (lowVal + (highVal - lowVal) / 2.0)));

      g2d.setPaint(barPaint);
      
      // top end of error bar
      g2d.draw(new Line2D.Double(rectX + rectWidth / 2.0 - (rectWidth * .5 * .7), highVal,
                                 rectX + rectWidth / 2.0 + (rectWidth * .5 * .7), highVal));
      
      g2d.setPaint(barPaint);
      
      // bottom end of error bar
      g2d.draw(new Line2D.Double(rectX + rectWidth / 2.0 - (rectWidth * .5 * .7), lowVal,
                                 rectX + rectWidth / 2.0 + (rectWidth * .5 * .7), lowVal));

      // connect to the previous point when the columns are adjacent
      Line2D.Double connectingLine = null;   
      // Joins only directly adjacent columns; at column 0 of a new pass the previous pass's last
      // column is not one below, so no line crosses from one draw to the next.
      if (lastPlot != null && column - lastColIndex == 1) {
         connectingLine = new Line2D.Double(point.getX() + point.getWidth() / 2.0, point.getY() + point.getHeight() / 2.0, 
                                            lastPlot.getX(),  lastPlot.getY());
         g2d.setStroke(lineStroke);
         g2d.draw(connectingLine); 
      }
      // The current centre becomes the start point for the next column's line.
      lastPlot = new Point2D.Double(point.getX() + point.getWidth() / 2.0, point.getY() + point.getHeight() / 2.0);
      lastColIndex = column;

      // draw the secondary structure glyph for the first row
      if (row == 0) {
         // One glyph per column, spanning the item plus half the gap on each side.
         secondaryStructureRenderer.drawGlyph(g2d, rectX - (barGap / 2.0), rectX + state.getBarWidth() + (barGap / 2.0), dataArea.getY(), column);
      }        
   }
}

/**
 * Draws stacked bars where each series starts where the earlier series of the same category ended,
 * positive values stacking up and negative ones down, and for series 1 asks the secondary
 * structure renderer for the column's glyph.
 */
public static class NmrQStackedBarRenderer extends StackedBarRenderer {

   private SecondaryStructureRenderer secondaryStructureRenderer;
   
   /**
    * Must be set before drawing, because series 1 calls it for every column.
    */
   public void setSecondaryStructureRenderer(SecondaryStructureRenderer secondaryStructureRenderer) {
   
      this.secondaryStructureRenderer = secondaryStructureRenderer;
   }
  
/**
 * Draws the visual representation of a single data item.
 *
 * @param g2d  the graphics device (<code>null</code> not permitted).
 * @param state  the renderer state (<code>null</code> not permitted).
 * @param dataArea  the plot area (<code>null</code> not permitted).
 * @param plot  the plot (can be <code>null</code>).
 * @param domainAxis  the domain axis (<code>null</code> not permitted).
 * @param rangeAxis  the range axis (<code>null</code> not permitted).
 * @param dataset  the dataset (<code>null</code> not permitted).
 * @param series  the row index (zero-based).
 * @param category  the column index (zero-based).
 */
public void drawItem(Graphics2D g2d,
                     CategoryItemRendererState state,
                     Rectangle2D dataArea,
                     CategoryPlot plot,
                     CategoryAxis domainAxis,
                     ValueAxis rangeAxis,
                     CategoryDataset dataset,
                     int series, int category) {

      // do not attempt to draw a shape if the value is null
      Number value = dataset.getValue(series, category);
      // A missing value draws nothing, and for series 1 also calls no glyph for that column.
      if (value == null) {
         return;
      }

      RectangleEdge domainAxisLocation = plot.getDomainAxisEdge();

      double yValue = value.doubleValue();
    
      PlotOrientation orientation = plot.getOrientation();
      // The bar is centred in its category.
      double xPosition0 = domainAxis.getCategoryMiddle(category, getColumnCount(), dataArea, plot.getDomainAxisEdge()) - (state.getBarWidth() / 2.0);

      // the gap between neighbouring bars, used to size the secondary structure glyphs
      int columnCount = getColumnCount();
      double barGap = 0;
      try {
         if (columnCount > 1) {
            double d1 = domainAxis.getCategoryStart(0, getColumnCount(), dataArea, domainAxisLocation);
            double d2 = domainAxis.getCategoryStart(1, getColumnCount(), dataArea, domainAxisLocation);
            barGap = (d2 - d1) - state.getBarWidth();
          }
      }
      catch (Exception e) {
         barGap = 0;
      }

      // find out the accumulated values
      double accumulatedPositiveValue = 0.0;
      double accumulatedNegativeValue = 0.0;      
      // Adds up earlier series in the same category: with series 0 at 2.0 and series 1 at 1.5,
      // series 1 is drawn from 2.0 to 3.5.
      for (int i = 0; i < series; i++) {
         Number n = dataset.getValue(i, category);
         if (n != null) {
            double v = n.doubleValue();
            if (v > 0) {
               accumulatedPositiveValue = accumulatedPositiveValue + v;
            }
            else {
               accumulatedNegativeValue = accumulatedNegativeValue + v;
            }
         }
      }

    
      // the part of the value to be plotted now
      RectangleEdge rangeEdge = plot.getRangeAxisEdge();
      
      double valueH = 0;
      double baseH = 0;
      // Positive values stack on the positive total; zero and negative values extend the negative
      // total downward from 0.
      if (yValue > 0) {
         baseH = rangeAxis.valueToJava2D(accumulatedPositiveValue, dataArea, rangeEdge);
         valueH = rangeAxis.valueToJava2D(accumulatedPositiveValue + yValue, dataArea, rangeEdge);         
      }
      else {
         baseH = rangeAxis.valueToJava2D(accumulatedNegativeValue, dataArea, rangeEdge);
         valueH = rangeAxis.valueToJava2D(accumulatedNegativeValue + yValue, dataArea, rangeEdge);         
      }
      
      double barL0 = Math.min(baseH, valueH);
      // The bar is never shorter than the renderer's minimum bar length.
      double barLength = Math.max(Math.abs(valueH - baseH), getMinimumBarLength());
      Rectangle2D bar = null;
      if (orientation == PlotOrientation.HORIZONTAL) {
         bar = new Rectangle2D.Double(barL0, xPosition0, barLength, state.getBarWidth());
      }
      else {
         bar = new Rectangle2D.Double(xPosition0, barL0, state.getBarWidth(), barLength);
      }
      // Segments take the series paint, series1Color and series2Color here, not range colours.
      g2d.setPaint(getItemPaint(series, category));
      g2d.fill(bar);
      
      // Outlines use the series stroke and outline paint and are skipped for bars 3 pixels wide or
      // less.
      if (isDrawBarOutline() && state.getBarWidth() > 3) {
         g2d.setStroke(getItemStroke(series, category));
         g2d.setPaint(getItemOutlinePaint(series, category));
         g2d.draw(bar);
      }
      
      // draw the secondary structure glyph on top of the second series
      if (series == 1) {          
          // One glyph per column, drawn from the second series so each column triggers it exactly
          // once; the span includes half the gap on each side.
          secondaryStructureRenderer.drawGlyph(g2d, xPosition0 - (barGap / 2.0), xPosition0 + state.getBarWidth() + (barGap / 2.0), dataArea.getY(), category);
      } 
       
      // draw the item label if there is one
      CategoryLabelGenerator generator = getLabelGenerator(series, category);
      if (generator != null && isItemLabelVisible(series, category)) {
         drawItemLabel(g2d, dataset, series, category, plot, generator, bar, (yValue < 0.0));
      }

      // add an item entity, if this information is being collected
      if (state.getInfo() != null) {
         // Each segment becomes its own image map entity with the tool tip text from the
         // generator.
         EntityCollection entities = state.getInfo().getOwner().getEntityCollection();
         if (entities != null) {
            String tip = null;
            CategoryToolTipGenerator generator2 = getToolTipGenerator(series, category);
            if (generator2 != null) {
               tip = generator2.generateToolTip(dataset, series, category);
            }
            String url = null;
            if (getItemURLGenerator(series, category) != null) {
               url = getItemURLGenerator(series, category).generateURL(dataset, series, category);
            }
            CategoryItemEntity entity = new CategoryItemEntity(bar, tip, url, dataset, series, dataset.getColumnKey(category), category);
            entities.addEntity(entity);
         }
      } 
            
   }
}


/**
 * A CategoryPlot whose legend lists the range colour names from GraphOptions instead of the
 * dataset's series.
 */
public static class NmrQCategoryPlot extends CategoryPlot {

   // contains the data ranges
   private GraphOptions graphOptions;    

   public NmrQCategoryPlot(CategoryDataset dataset, CategoryAxis domainAxis,
                           ValueAxis rangeAxis, CategoryItemRenderer renderer) {
                           
      // setGraphOptions must be called before the chart is drawn, because getLegendItems reads it.
      super(dataset, domainAxis, rangeAxis, renderer);
   }

   /**
    * Takes the shared GraphOptions object, so its range colours are the ones the renderer uses.
    */
   public void setGraphOptions(GraphOptions graphOptions) {
      
      this.graphOptions = graphOptions;
   }
    
   /**
    * Returns a collection of legend items for the plot.
    *
    * @return The legend items.
    */
   public LegendItemCollection getLegendItems() {

      // A fresh drawing supplier yields its first shape and strokes, so every legend entry has the
      // same key shape.
      DefaultDrawingSupplier s = new DefaultDrawingSupplier();
      Shape currentShape = s.getNextShape();
      Stroke currentStroke = s.getNextStroke();
      Stroke currentOutlineStroke = s.getNextOutlineStroke();   
      
      LegendItemCollection result = new LegendItemCollection();      
      // Names seen so far; a name repeated in the range list, such as Possible Problem for both
      // ends of a band, gets one entry in the colour of its first occurrence.
      HashSet names = new HashSet();
      Iterator iterator = graphOptions.rangeColors.iterator();      
      while (iterator.hasNext()) {
         RangeColor range = (RangeColor)iterator.next();
         if (names.contains(range.name)) {
            // range color has already been represented
            continue;
         }
         else {
            // Each entry shows the range's colour with the half-transparent black outline, in
            // range-list order.
            LegendItem item = new LegendItem(
                range.name, // String label
                "",  // String description
                currentShape, // Shape shape
                true, // boolean shapeVisible
                range.color, 
                currentStroke, 
                outlineColor, 
                currentOutlineStroke);
         
            result.add(item);       
            names.add(range.name);
         }          
      }           
      // An empty range list gives an empty legend, as for the RCI chart.
      return result;
   }   
}    

/**
 * A CategoryPlot whose legend lists the series of its datasets except one excluded row, followed
 * by one entry per distinct range colour name.
 */
public static class NmrQCategoryPlotII extends CategoryPlot {

   // contains the data ranges
   private GraphOptions graphOptions;   
   /**
    * Set from the first dataset's row count at construction and used as the upper bound for
    * dataset indices in getLegendItems.
    */
   private int datasetsSize = 0;  
   /**
    * Row whose series entry is left out because range colour entries represent it instead; null
    * keeps every series.
    */
   private Integer excludedRow = null;    


   public void setGraphOptions(GraphOptions graphOptions) {
      
      this.graphOptions = graphOptions;
   }
   
   public void setExcludedRow(int excludedRow) {
   
      this.excludedRow = new Integer(excludedRow);
   }      

   public NmrQCategoryPlotII(CategoryDataset dataset, CategoryAxis domainAxis,
                             ValueAxis rangeAxis, CategoryItemRenderer renderer) {

      super(dataset, domainAxis, rangeAxis, renderer);
            
      // The dataset passed in must be non-null here, since its row keys are counted.
      datasetsSize = dataset.getRowKeys().size();      
   }

   public LegendItemCollection getLegendItems() {
  
      DefaultDrawingSupplier s = new DefaultDrawingSupplier();
      Shape currentShape = s.getNextShape();
      Stroke currentStroke = s.getNextStroke();
      Stroke currentOutlineStroke = s.getNextOutlineStroke();
           
      LegendItemCollection result = new LegendItemCollection();
      CategoryDataset dataset = null;

      // Indices without a dataset or renderer are skipped, so only series that exist produce
      // entries.
      for (int i = 0; i < datasetsSize; i++) {
         dataset = getDataset(i);
         if (dataset != null) {
            CategoryItemRenderer renderer = getRenderer(i);
            if (renderer != null) {
               int seriesCount = dataset.getRowCount();
               for (int s1 = 0; s1 < seriesCount; s1++) {
                  LegendItem item = renderer.getLegendItem(i, s1);
                  if (item != null) {
                     // skip the row that is represented by the range colors
                     if (excludedRow == null || excludedRow.intValue() != s1) {
                        // Series entries come first, in row order, before the range colour
                        // entries.
                        result.add(item);
                     }
                  }
               }
            }
         }
      }
      
      // Range colour entries follow, one per distinct name, in range-list order.
      HashSet names = new HashSet();
      Iterator iterator = graphOptions.rangeColors.iterator();      
      while (iterator.hasNext()) {
         RangeColor range = (RangeColor)iterator.next();
         if (names.contains(range.name)) {
            // range color has already been represented
            continue;
         }
         else {
            LegendItem item = new LegendItem(
                range.name, // String label
                "",  // String description
                currentShape, // Shape shape
                true, // boolean shapeVisible
                range.color, 
                currentStroke, 
                outlineColor, 
                currentOutlineStroke);
         
            result.add(item);       
            names.add(range.name);
         }          
      }           
      
      return result;
   }          
}

/**
 * A half-open value band [minY, maxY) with the colour for bars inside it and the legend name it is
 * listed under; bands sharing a name share one legend entry.
 */
private static class RangeColor {

   private String name;
   private Double minY;
   private Double maxY;
   private Color color;
      
   /**
    * Bounds are Double objects and are unboxed in the renderers' comparisons, so both must be
    * non-null.
    */
   public RangeColor(String name, Double minY, Double maxY, Color color) {   
      
      this.name = name;
      this.minY = minY;
      this.maxY = maxY;
      this.color = color;
   }
}

/**
 * A polygon in data units, as (x, y) points, with the colour and opacity drawBackground fills it
 * with.
 */
private static class BackgroundRegion {

   private Point2D[] points;
   private Color color;
   /**
    * Opacity from 0 to 1 for SRC_OVER blending; every region built here uses 1.
    */
   private float opacity;
      
   public BackgroundRegion(Point2D[] points, Color color, float opacity) {   
      this.points = points;
      this.color = color;
      this.opacity = opacity;
   }   
}

/**
 * Per-input settings shared by createChart, the chart methods, the renderers and the plots: axis
 * bounds, reference line offsets, background regions and range colours.
 */
private static class GraphOptions {

   // data ranges
   private Double minY;
   /**
    * A null bound means no fixed bound; the chart methods only widen bounds that are set.
    */
   private Double maxY; 
   private Double minX;
   private Double maxX;      
  
   // reference lines (can be null)
   private Double upperLimit;
   /**
    * Offsets from the unit-slope line for the scatter plot's reference lines; each is drawn only
    * when set.
    */
   private Double lowerLimit; 
   private Double averageDifference;
   
   /**
    * Filled only for the Ramachandran plot and painted in list order, so later regions cover
    * earlier ones.
    */
   private Collection backgroundRegions = new ArrayList();
   /**
    * Searched in list order by the renderers, so the first band holding a value sets its colour;
    * the legend lists each name once in the same order.
    */
   private Collection rangeColors = new ArrayList();

   public GraphOptions() {
      
   }
}
}
