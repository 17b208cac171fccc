/*
 * Checks the NmrQPlot and RoseDiagram command-line programs end to end. Each check goes through
 * run, which starts the program in a separate JVM inside the temporary folder and stores its exit
 * code and stderr in two shared fields. The assertions read those fields, so each run must finish
 * before they are read, and the next run overwrites them. Most chart checks call draw, which
 * writes a data file, renders it to out.png and loads the image. count and countInPlot then count
 * matching pixels in a region given as fractions of the image size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs NmrQPlot as its users do, in a child JVM (main ends in System.exit), on data files written
 * into a temporary folder, and reads the exit code, stderr and the files it writes.
 */
public class NmrQPlotTest {

   /**
    * The tests expect Good-range bars in BLUE and possible-problem bars in RED. Most checks use
    * tolerance 0, so these must equal the painted RGB exactly.
    */
   private static final Color BLUE = new Color(0, 0, 255);
   private static final Color RED = new Color(255, 0, 0);
   private static final Color BLACK = new Color(0, 0, 0);
   /**
    * In multi-series charts the first series is expected in BLACK, then SERIES2, SERIES3 and
    * SERIES4 in column order.
    */
   private static final Color SERIES2 = new Color(51, 102, 255);
   private static final Color SERIES3 = new Color(0, 204, 51);
   private static final Color SERIES4 = new Color(204, 51, 255);
   /**
    * Equals the ":Color 255, 200, 0" line in ROSE, so finding this fill shows that the colour line
    * was read.
    */
   private static final Color ROSE_FILL = new Color(255, 200, 0);

   // possible problem, good, good, good, possible problem
   private static final String[] PROFILE = {"%3D_profile_quality_vs_residue", "!Profile", "#Residue\tScore",
      "A-1\t3.0\tH", "A-2\t6.0\tH", "A-3\t6.5\tC", "A-4\t7.0\tB", "A-5\t2.0\tB"};
   /**
    * With four bins each bin spans 90 degrees, so the angles 10.0 and 20.0 fall into the same bin.
    */
   private static final String[] ROSE = {"%chi_angle_variance", "!Chi 1", ":Color\t255, 200, 0", ":Bins\t4",
      "10.0", "20.0"};
   /**
    * Each residue carries two values, one per heading column, so two series colours should appear.
    */
   private static final String[] STACKED = {"%phi_plus_psi_rmsd_vs_residue", "!Phi plus psi", "#Residue\tPhi\tPsi",
      "A-1\t10\t20\tH", "A-2\t15\t25\tC"};

   /**
    * Each test gets a fresh folder, which run uses as the working directory so that relative file
    * names in arguments resolve there.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * exitCode and stderr hold the result of the latest run only.
    */
   private int exitCode;
   private String stderr;

   @Test
   public void singleValueChartColoursBarsByRange() throws Exception {

      // Given -w 500 and -h 300, the output should use exactly that size.
      BufferedImage image = draw(PROFILE, "-w", "500", "-h", "300");
      assertEquals(500, image.getWidth());
      assertEquals(300, image.getHeight());
      // the first and last bars are low, the three between them Good
      assertTrue(countInPlot(image, RED, 0, 0.0, 0.3) > 500);
      assertTrue(countInPlot(image, BLUE, 0, 0.3, 0.8) > 1000);
      // No red in the middle shows that 6.0, 6.5 and 7.0 are not coloured as problems.
      assertEquals(0, countInPlot(image, RED, 0, 0.3, 0.8));
      assertTrue(countInPlot(image, RED, 0, 0.8, 1.0) > 500);
   }

   @Test
   public void meanBarChartColoursBarsByRange() throws Exception {

      // Values are written as a number followed by a bracketed number. The first bar (6.0) should
      // fall in the left half in blue and the second (3.0) in the right half in red.
      BufferedImage image = draw(new String[] {"%average_3D_profile_quality_vs_residue", "!Mean", "#Residue\tScore",
            "A-1\t6.0 (0.5)", "A-2\t3.0 (0.5)"});
      assertTrue(countInPlot(image, BLUE, 0, 0.0, 0.5) > 1000);
      assertEquals(0, countInPlot(image, RED, 0, 0.0, 0.5));
      assertTrue(countInPlot(image, RED, 0, 0.5, 1.0) > 1000);
   }

   @Test
   public void fourSeriesMeanChartUsesSeriesColoursAndRangeForTheFourth() throws Exception {

      // One structure row with four columns: the first three get series colours and the fourth is
      // coloured by its range.
      BufferedImage image = draw(new String[] {"%average_stereo_packing_quality_vs_structure", "!Packing",
            "#Structure\tHelix\tStrand\tCoil\tTotal", "1\t6.0 (0.5)\t5.0 (0.5)\t4.0 (0.5)\t3.0 (0.5)"});
      assertTrue(countInPlot(image, BLACK, 0, 0.0, 1.0) > 1000);
      assertTrue(countInPlot(image, SERIES2, 0, 0.0, 1.0) > 1000);
      assertTrue(countInPlot(image, SERIES3, 0, 0.0, 1.0) > 1000);
      // the fourth value, 3.0, lies in Possible Problem Total, not in Good Total
      assertTrue(countInPlot(image, RED, 0, 0.0, 1.0) > 1000);
      // The absence of SERIES4 shows that range colouring replaces the fourth series colour
      // instead of adding to it.
      assertEquals(0, countInPlot(image, SERIES4, 0, 0.0, 1.0));
   }

   @Test
   public void meanLineChartJoinsPointsAndDrawsGlyphs() throws Exception {

      BufferedImage image = draw(new String[] {"%average_rmsd_vs_residue", "!RMSD", "#Residue\tRMSD",
            "A-1\t0.5 (0.1)\tH", "A-2\t1.5 (0.1)\tH"});
      // only the line between the two points crosses the middle, between the error bars
      assertTrue(count(image, BLACK, 60, 0.45, 0.2, 0.55, 0.8) > 0);
      // the helix glyph: translucent magenta over white
      assertTrue(countInPlot(image, new Color(255, 155, 255), 30, 0.0, 1.0) > 100);
   }

   @Test
   public void scatterPlotSeparatesOutliersAndDrawsLimitLines() throws Exception {

      BufferedImage image = draw(new String[] {"%chemical_shift_scatter_plot", "!Shifts", "#Atom\tObserved\tPredicted\tType",
            "A-1\t0\t0\tnonoutlier", "A-2\t10\t10\tnonoutlier", "A-3\t2\t8\toutlier", "A-4\t8\t3\tnonoutlier",
            ":UpperLimit\t1.5", ":LowerLimit\t-1.5", ":AverageDifference\t0.3"});
      // the outlier (2, 8) lies top left, the non-outlier (8, 3) bottom right, away from every line
      assertTrue(count(image, RED, 0, 0.0, 0.0, 0.5, 0.5) > 10);
      // The bottom edge of 0.85 keeps the legend out of the counted area.
      assertTrue(count(image, BLUE, 0, 0.5, 0.5, 1.0, 0.85) > 10);
      assertEquals(0, count(image, RED, 0, 0.5, 0.5, 1.0, 0.85));
      // the upper limit line is green and the lower limit line magenta
      assertTrue(countInPlot(image, Color.green, 80, 0.0, 1.0) > 100);
      assertTrue(countInPlot(image, Color.magenta, 80, 0.0, 1.0) > 100);
   }

   @Test
   public void stackedChartUsesBothSeriesColours() throws Exception {

      BufferedImage image = draw(STACKED);
      assertTrue(countInPlot(image, BLACK, 0, 0.0, 1.0) > 1000);
      assertTrue(countInPlot(image, SERIES2, 0, 0.0, 1.0) > 1000);
   }

   @Test
   public void roseDiagramTakesColorAndBins() throws Exception {

      BufferedImage image = draw(ROSE);
      // The rectangle from 0.0 to 1.0 scans the whole image, legend included.
      assertTrue(count(image, ROSE_FILL, 0, 0.0, 0.0, 1.0, 1.0) > 5000);
      // with four bins both angles fall in one 90 degree bar, up and right of the centre
      assertTrue(count(image, BLACK, 0, 0.5, 0.1, 0.75, 0.5) > 3000);
   }

   @Test
   public void ramachandranPlotPaintsTheFourRegions() throws Exception {

      // There are three residues, one each of the types allowed, glycine and disallowed.
      BufferedImage image = draw(new String[] {"%ramachandran_plot", "!Ramachandran", "#Residue\tPhi\tPsi\tType",
            "A-1\t-60\t-45\tallowed", "G-2\t80\t10\tglycine", "A-3\t60\t-120\tdisallowed"});
      // Each region fill must cover more than 1000 plot pixels, however few points are drawn over
      // it.
      Color[] regions = {new Color(204, 204, 204), new Color(255, 0, 0), new Color(255, 255, 0), new Color(51, 255, 51)};
      for (Color region : regions) {
         // The colour's string is the assertion message, so a failure names the missing region.
         assertTrue(region.toString(), countInPlot(image, region, 0, 0.0, 1.0) > 1000);
      }
   }

   @Test
   public void writesJpgSvgAndSvgz() throws Exception {

      // One data file serves all three formats.
      write("profile.txt", PROFILE);
      run("NmrQPlot", "-i", "profile.txt", "-o", "out.jpg", "-f", "jpg", "-w", "300", "-h", "200");
      assertEquals(stderr, 0, exitCode);
      // The JPEG is read back through ImageIO to check the requested width.
      assertEquals(300, image("out.jpg").getWidth());

      run("NmrQPlot", "-i", "profile.txt", "-o", "out.svg", "-f", "svg", "-w", "300", "-h", "200");
      assertEquals(stderr, 0, exitCode);
      assertSvgRoot(Files.readString(file("out.svg").toPath(), StandardCharsets.UTF_8));

      // The format is given in upper case, so the test expects it to be matched without regard to
      // case.
      run("NmrQPlot", "-i", "profile.txt", "-o", "out.svgz", "-f", "SVGZ", "-w", "300", "-h", "200");
      assertEquals(stderr, 0, exitCode);
      // The svgz output is gzip-compressed SVG, so it is decompressed before the root tag is
      // checked.
      try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file("out.svgz")))) {
         assertSvgRoot(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
   }

   @Test
   public void startAndLengthKeepOnlyTheWindow() throws Exception {

      // residues 2 to 4 are all Good; the low first and fifth residues lie outside the window
      BufferedImage image = draw(PROFILE, "-s", "2", "-l", "3");
      assertTrue(countInPlot(image, BLUE, 0, 0.0, 1.0) > 1000);
      // No red anywhere shows that residues A-1 (3.0) and A-5 (2.0) were left out.
      assertEquals(0, countInPlot(image, RED, 0, 0.0, 1.0));
   }

   @Test
   public void batchFileRunsEachCommandAndSkipsCommentsAndBlankLines() throws Exception {

      write("profile.txt", PROFILE);
      write("stacked.txt", STACKED);
      // The batch file holds a comment line, two command lines and a blank line between them. Each
      // command line is read as its own option list.
      write("batch.txt", "# two charts", "-i profile.txt -o one.png", "", "-i stacked.txt -o two.jpg -f jpg");
      run("NmrQPlot", "-b", "batch.txt");
      assertEquals(stderr, 0, exitCode);
      // No -w is given, so both images should come out 600 pixels wide.
      assertEquals(600, image("one.png").getWidth());
      assertEquals(600, image("two.jpg").getWidth());
   }

   @Test
   public void batchLineDrawsOnlyItsOwnInput() throws Exception {

      write("profile.txt", PROFILE);
      write("chi.txt", ROSE);
      write("stacked.txt", STACKED);
      // Three inputs of different chart types run from a single batch file.
      write("batch.txt", "-i profile.txt -o b1.png", "-i chi.txt -o b2.png", "-i stacked.txt -o b3.png");
      run("NmrQPlot", "-b", "batch.txt");
      assertEquals(stderr, 0, exitCode);
      // A separate run of the rose data gives a reference image to compare with the batch result.
      run("NmrQPlot", "-i", "chi.txt", "-o", "alone.png");
      assertEquals(stderr, 0, exitCode);

      BufferedImage third = image("b3.png");
      assertTrue(countInPlot(third, SERIES2, 0, 0.0, 1.0) > 1000);
      // No rose fill in b3 shows that the previous batch line's rose settings do not carry over.
      assertEquals(0, count(third, ROSE_FILL, 0, 0.0, 0.0, 1.0, 1.0));
      BufferedImage rose = image("b2.png");
      BufferedImage alone = image("alone.png");
      // Both images are compared pixel by pixel over 600 by 400. Equality shows that a batch line
      // renders exactly like a standalone run.
      assertTrue(Arrays.equals(rose.getRGB(0, 0, 600, 400, null, 0, 600), alone.getRGB(0, 0, 600, 400, null, 0, 600)));
   }

   @Test
   public void mapFileHoldsAnAreaPerPlottedItem() throws Exception {

      write("profile.txt", PROFILE);
      run("NmrQPlot", "-i", "profile.txt", "-o", "chart.png", "-m", "map.html");
      assertEquals(stderr, 0, exitCode);
      String map = Files.readString(file("map.html").toPath());
      // The map is expected to be named after the output image file.
      assertTrue(map, map.contains("<MAP NAME=\"chart.png\""));
      // Splitting on "<AREA" gives one more piece than there are occurrences, as long as text
      // follows the last one. Five residues should give five areas.
      assertEquals(5, map.split("<AREA").length - 1);
      // This is the tooltip expected for the third residue, A-3, whose score is 6.5.
      assertTrue(map, map.contains("title=\"(first, A-3) = 6.5\""));

      // The rerun overwrites map.html. With -s 2 -l 1 only residue A-2 remains, so one area is
      // expected.
      run("NmrQPlot", "-i", "profile.txt", "-o", "chart.png", "-m", "map.html", "-s", "2", "-l", "1");
      assertEquals(stderr, 0, exitCode);
      assertEquals(1, Files.readString(file("map.html").toPath()).split("<AREA").length - 1);
   }

   @Test
   public void roseDiagramMainWritesItsSample() throws Exception {

      // Run with no arguments, RoseDiagram writes output_300.png into the working folder.
      run("RoseDiagram");
      assertEquals(stderr, 0, exitCode);
      BufferedImage image = image("output_300.png");
      assertEquals(300, image.getWidth());
      assertEquals(300, image.getHeight());
   }

   @Test
   public void rejectsBadCommandsAndDataWithExitOne() throws Exception {

      write("profile.txt", PROFILE);
      // Each case expects exit code 1 and a stderr that contains the given text exactly.
      expectFailure("Please specify an input file name", "-o", "out.png");
      expectFailure("The format value is not recogized", "-i", "profile.txt", "-o", "out.gif", "-f", "gif");
      expectFailure("The height value must be greater than or equal to 1", "-i", "profile.txt", "-o", "out.png", "-h", "0");

      // After the headings, the line "not a residue" has no tab-separated value.
      write("bad.txt", "%3D_profile_quality_vs_residue", "#Residue\tScore", "A-1\t6.0", "not a residue");
      expectFailure("The following line could not be parsed: not a residue", "-i", "bad.txt", "-o", "out.png");
      // The file has no "#" heading line.
      write("bad.txt", "%3D_profile_quality_vs_residue", "A-1\t6.0");
      expectFailure("Column headings were not supplied in the data file.", "-i", "bad.txt", "-o", "out.png");
      // ":Colour" is expected to be rejected, unlike the ":Color" line that ROSE uses.
      write("bad.txt", "%3D_profile_quality_vs_residue", "#Residue\tScore", ":Colour\t1, 2, 3", "A-1\t6.0");
      expectFailure("Could not parse the line :Colour", "-i", "bad.txt", "-o", "out.png");
   }

   /**
    * Writes the data file, draws it into out.png with the given options and returns the image.
    */
   private BufferedImage draw(String[] data, String... options) throws Exception {

      // The file names are fixed, so each call overwrites the previous data.txt and out.png.
      write("data.txt", data);
      List<String> args = new ArrayList<>(Arrays.asList("-i", "data.txt", "-o", "out.png"));
      // Extra options come after -i and -o.
      args.addAll(Arrays.asList(options));
      run("NmrQPlot", args.toArray(new String[0]));
      // stderr is the assertion message, so a failed run shows the program's error.
      assertEquals(stderr, 0, exitCode);
      return image("out.png");
   }

   private void expectFailure(String message, String... args) throws Exception {

      // Unlike draw, this does not require exit code 0.
      run("NmrQPlot", args);
      assertEquals(1, exitCode);
      assertTrue(stderr, stderr.contains(message));
   }

   private void assertSvgRoot(String svg) {

      // Only the first svg opening tag is checked.
      Matcher root = Pattern.compile("<svg[^>]*>").matcher(svg);
      assertTrue(svg, root.find());
      // The expected 300 by 200 matches the -w and -h values used in writesJpgSvgAndSvgz.
      assertTrue(root.group(), root.group().contains("width=\"300\""));
      assertTrue(root.group(), root.group().contains("height=\"200\""));
   }

   private void run(String mainClass, String... args) throws Exception {

      // The child uses the same java binary and class path as the test JVM. Headless mode lets AWT
      // render without a display.
      List<String> command = new ArrayList<>(Arrays.asList(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), mainClass));
      command.addAll(Arrays.asList(args));
      // stdout is discarded so the child cannot block on a full output pipe.
      Process process = new ProcessBuilder(command).directory(folder.getRoot())
         .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      // stderr is read to end-of-file before waitFor, so the child never stalls on a full error
      // pipe.
      stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
      exitCode = process.waitFor();
   }

   private void write(String name, String... lines) throws IOException {

      // Each line is written in UTF-8 and ended with the platform line separator.
      Files.write(file(name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
   }

   private File file(String name) {

      return new File(folder.getRoot(), name);
   }

   private BufferedImage image(String name) throws IOException {

      // ImageIO.read returns null when no reader recognises the file.
      return ImageIO.read(file(name));
   }

   /**
    * Counts the pixels within tolerance of colour in the plot part of the image: above the legend
    * and between the given fractions of the width.
    */
   private static int countInPlot(BufferedImage image, Color colour, int tolerance, double left, double right) {

      // The bottom edge at 0.85 means, for example, that a 300-pixel-high image is scanned over
      // rows 0 to 254.
      return count(image, colour, tolerance, left, 0.0, right, 0.85);
   }

   /**
    * Counts the pixels within tolerance of colour in the rectangle given as fractions of the image.
    */
   private static int count(BufferedImage image, Color colour, int tolerance,
                            double left, double top, double right, double bottom) {

      int count = 0;
      // The bounds are truncated to ints and the right edge is exclusive. For a width of 500, left
      // 0.3 and right 0.8 scan columns 150 to 399.
      for (int x = (int)(left * image.getWidth()); x < (int)(right * image.getWidth()); x++) {
         for (int y = (int)(top * image.getHeight()); y < (int)(bottom * image.getHeight()); y++) {
            // getRGB packs the pixel as ARGB, and this Color constructor ignores the alpha byte.
            Color pixel = new Color(image.getRGB(x, y));
            // All three channels must each lie within the tolerance; tolerance 0 demands an exact
            // match.
            if (Math.abs(pixel.getRed() - colour.getRed()) <= tolerance
                && Math.abs(pixel.getGreen() - colour.getGreen()) <= tolerance
                && Math.abs(pixel.getBlue() - colour.getBlue()) <= tolerance) {
               count++;
            }
         }
      }
      return count;
   }
}
