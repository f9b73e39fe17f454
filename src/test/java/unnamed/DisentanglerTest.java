/*
 * Drives the shared window as a user would: App loads files or clicks menus, then the tests read
 * private fields of the visible VisualAnalogue by reflection and compare them, or painted
 * snapshots, with known values. Helpers turn a locus ID and allele into a bar index and then into
 * pixels through the scale paint leaves behind, so a snapshot comes before every mapping. Mouse
 * helpers wait until the highlight state matches and the lock field is false again before the test
 * goes on.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.App.get;
import static unnamed.App.res;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The window's jobs, driven as a user drives them.
 */
class DisentanglerTest {

	/**
	 * Output images and the renamed CSV copy go here, a new empty directory per test.
	 */
	@TempDir
	File tmp;

	/**
	 * App.start builds the window only while ds is null, so later calls return the same
	 * Disentangler.
	 */
	@BeforeAll
	static void start() throws Exception {
		App.start();
	}

	/**
	 * Bar order of the view visible now, so call it only after a load has finished.
	 */
	static String[] ids() throws Exception {
		return get(App.view(), "ids");
	}

	static int locus(String id) throws Exception {
		return Arrays.asList(ids()).indexOf(id);
	}

	/**
	 * Index among the labels of bar l, -1 when absent; this is label order, not yet mapped through
	 * ord.
	 */
	static int position(int l, String allele) throws Exception {
		String[][] labels = get(App.view(), "warpLabels");
		return Arrays.asList(labels[l]).indexOf(allele);
	}

	/** Frequency the view shows for an allele while a highlight is on. */
	static double conditional(String id, String allele) throws Exception {
		double[][] warpProb = get(App.view(), "warpProb");
		int[][] ord = get(App.view(), "ord");
		int l = locus(id);
		// ord[l] turns the label position into a slot of warpProb, and dividing by the row sum
		// gives the share: a row {3, 1} with slot 0 gives 0.75.
		return warpProb[l][ord[l][position(l, allele)]]/Util.sum(warpProb[l]);
	}

	/** Pixel at unit coordinates of the view, as paint maps them. */
	static double[] pixel(double x, double y) throws Exception {
		// The snapshot runs paint, which sets ax, bx, ay and by for the view's present size.
		App.snapshot();
		VisualAnalogue va = App.view();
		double ax = get(va, "ax"), bx = get(va, "bx"), ay = get(va, "ay"), by = get(va, "by");
		// Linear per axis: with bx 400 and ax 20, unit x 0.5 lands at pixel 220.
		return new double[]{x*bx+ax, y*by+ay};
	}

	static double[] bar(String id, String allele) throws Exception {
		int l = locus(id), j = position(l, allele);
		double[][] warpx = get(App.view(), "warpx");
		double[][][] warps = get(App.view(), "warps");
		double bwidth = get(App.view(), "bwidth");
		// Half a bar width right of the bar's left edge warpx[l][0], and halfway between the
		// allele segment's two bounds in warps.
		return pixel(warpx[l][0]+bwidth/2, (warps[l][j][0]+warps[l][j][1])/2);
	}

	static void click(double[] p, boolean on) throws Exception {
		VisualAnalogue va = App.view();
		App.mouse(MouseEvent.MOUSE_CLICKED, p[0], p[1]);
		// on is true when the click should set a highlight and false when it should clear it; the
		// lock must also be released before the next step reads fields.
		App.waitFor(() -> {
			try{
				return ((int)get(va, "highlight") >= 0) == on && !(boolean)get(va, "lock");
			}catch(Exception e){
				throw new IllegalStateException(e);
			}
		});
	}

	/** Waits until the view's layout animation has reached xratio. */
	static void settled(VisualAnalogue va, double xratio) throws Exception {
		App.waitFor(() -> {
			try{
				// Exact equality is used, so the animation has to end on exactly the requested
				// ratio for this wait to finish.
				return (double)get(va, "xratio") == xratio && !(boolean)get(va, "lock");
			}catch(Exception e){
				throw new IllegalStateException(e);
			}
		});
	}

	static boolean same(BufferedImage a, BufferedImage b){
		// Images of different sizes give arrays of different length and so compare unequal.
		return Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
				b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
	}

	@Test
	void startShowsWindowWithMenus(){
		assertEquals("Disentangler", App.startTitle);
		String[][] items = {{"Open", "O"}, {"Save", "S"}, {"Exit", "X"}, {"Up Side Down", "U"}, {"Isometric", "T"}, {"Equispqced", "E"}};
		// The item text is the failure message, so a wrong accelerator names its item.
		for(String[] it : items)
			assertEquals(KeyStroke.getKeyStroke("ctrl " + it[1]), App.item(it[0]).getAccelerator(), it[0]);
		assertEquals("File", App.frame.getJMenuBar().getMenu(0).getText());
		assertEquals("View", App.frame.getJMenuBar().getMenu(1).getText());
	}

	@Test
	void splashDrawsOpaqueTextAndStopsWithItsWindow() throws Exception {
		InitialPanel[] splash = new InitialPanel[1];
		BufferedImage screen = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> {
			splash[0] = new InitialPanel();
			splash[0].paint(screen.getGraphics());
			splash[0].paint(screen.getGraphics());
		});
		// the text on the second frame is as black as on the first
		BufferedImage buf = get(splash[0], "buf");
		int darkest = 255;
		for(int x=0; x<300; x++)
			for(int y=70; y<105; y++)
				darkest = Math.min(darkest, buf.getRGB(x, y) & 0xff);
		assertEquals(0, darkest);
		Thread animation = get(splash[0], "thread");
		// After dispose on the event thread, the animation thread must end within five seconds.
		SwingUtilities.invokeAndWait(() -> splash[0].dispose());
		animation.join(5000);
		assertFalse(animation.isAlive());
	}

	@Test
	void viewMenuAndSaveWaitForAView() throws Exception {
		Field view = Disentangler.class.getDeclaredField("visualAnalogue");
		view.setAccessible(true);
		// The field is static, hence the null target; clearing it recreates the state before any
		// file is open.
		view.set(null, null);
		for(String item : new String[]{"Up Side Down", "Isometric", "Equispqced"})
			SwingUtilities.invokeAndWait(() -> App.item(item).doClick());
		File svg = new File(tmp, "view.svg");
		App.choose("Save", "SVG", svg);
		assertEquals("There is no view to save.", App.message());
		assertFalse(svg.exists());
	}

	@Test
	void opensTableWithInfoAsBarsInPositionOrder() throws Exception {
		App.load(res("example.txt"));
		assertEquals(res("example.txt").getPath() + " - disentangler", App.frame.getTitle());
		// rs6 is monomorphic; rs4 lies before cnp1 on the axis
		assertArrayEquals(new String[]{"rs1", "rs2", "rs4", "cnp1", "rs5"}, ids());
	}

	@Test
	void twoLetterSnpCallsGiveBothAllelesWithCountedFrequencies() throws Exception {
		App.load(res("snp.txt"));
		assertArrayEquals(new String[]{"snpA", "snpB", "snpC"}, ids());
		String[][] labels = get(App.view(), "warpLabels");
		// warpProb0 holds frequencies with no highlight, indexed like labels[0].
		double[][] prob = get(App.view(), "warpProb0");
		List<String> a = Arrays.asList(labels[0]);
		assertEquals(2, a.size());
		// 70 A and 48 G among the 59 called samples
		assertEquals(70/118., prob[0][a.indexOf("A")], 1e-12);
		assertEquals(48/118., prob[0][a.indexOf("G")], 1e-12);
	}

	@Test
	void opensPedAndTableWithoutInfo() throws Exception {
		App.load(res("family.ped"));
		assertEquals(res("family.ped").getPath() + " - disentangler", App.frame.getTitle());
		assertArrayEquals(new String[]{"pedA", "pedB", "pedC"}, ids());
		App.load(res("noinfo.txt"));
		assertArrayEquals(new String[]{"locA", "locB", "locC"}, ids());
	}

	@Test
	void openDialogTakesTableAndInfoInEitherOrder() throws Exception {
		App.start();
		// Clearing the title lets the wait below pass only once this Open has finished, not on a
		// title left by an earlier test.
		App.frame.setTitle("");
		App.choose("Open", "TSV", res("example.info"), res("example.txt"));
		App.waitFor(() -> App.frame.getTitle().equals(res("example.txt").getPath() + " - disentangler") && App.view() != null);
		App.frame.setTitle("");
		App.choose("Open", "PED", res("family.ped"), res("family.info"));
		App.waitFor(() -> App.frame.getTitle().equals(res("family.ped").getPath() + " - disentangler") && App.view() != null);
	}

	@Test
	void unrecognisedFileOrThreeFilesKeepThePreviousView() throws Exception {
		File csv = new File(tmp, "table.csv");
		// Same content under a .csv name, so a refusal can come only from the name.
		Files.copy(res("example.txt").toPath(), csv.toPath());
		App.load(res("example.txt"));
		String title = App.frame.getTitle();
		VisualAnalogue before = App.view();
		App.load(csv);
		assertSame(before, App.view());
		// Three files are refused too, and neither refusal replaces the view or renames the
		// window.
		App.load(res("snp.txt"), res("snp.info"), res("example.txt"));
		assertSame(before, App.view());
		assertEquals(title, App.frame.getTitle());
	}

	@Test
	void dropLoadsFilesLikeOpen() throws Exception {
		App.start();
		App.frame.setTitle("");
		List<File> files = List.of(res("snp.info"), res("snp.txt"));
		Transferable t = new Transferable(){
			public DataFlavor[] getTransferDataFlavors(){ return new DataFlavor[]{DataFlavor.javaFileListFlavor}; }
			public boolean isDataFlavorSupported(DataFlavor f){ return f.equals(DataFlavor.javaFileListFlavor); }
			public Object getTransferData(DataFlavor f){ return files; }
		};
		// Overriding getTransferable and acceptDrop lets the frame's drop target handle this drop
		// with no real drag session.
		DropTargetDropEvent drop = new DropTargetDropEvent(App.frame.getDropTarget().getDropTargetContext(), new Point(10, 10),
				DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY){
			public Transferable getTransferable(){ return t; }
			public void acceptDrop(int action){ }
		};
		SwingUtilities.invokeAndWait(() -> App.frame.getDropTarget().drop(drop));
		App.waitFor(() -> App.frame.getTitle().equals(res("snp.txt").getPath() + " - disentangler") && App.view() != null);
	}

	@Test
	void hoverShowsAlleleAndFrequency() throws Exception {
		App.load(res("example.txt"));
		double[] p = bar("rs1", "G");
		App.mouse(MouseEvent.MOUSE_MOVED, p[0], p[1]);
		// 66 G among 156 called alleles: 42.307... cut to two decimals
		assertEquals("<html>Allele: G<br> Freq.: 42.30 %</html>", App.overlay().getToolTipText());
		assertTrue(ToolTipManager.sharedInstance().isEnabled());
		// Moving off the bars to pixel (2, 2) must switch the shared tooltip manager off again.
		App.mouse(MouseEvent.MOUSE_MOVED, 2, 2);
		assertFalse(ToolTipManager.sharedInstance().isEnabled());
	}

	@Test
	void clickOnAlleleShowsFrequenciesConditionalOnIt() throws Exception {
		App.load(res("example.txt"));
		double[] p = bar("rs4", "G");
		click(p, true);
		// highlight then holds the bar index of the clicked locus.
		assertEquals(locus("rs4"), (int)get(App.view(), "highlight"));
		// every haplotype that carries rs4 G carries rs1 A, rs2 B, cnp1 A and rs5 A
		assertEquals(1, conditional("rs4", "G"), 1e-12);
		// The clicked allele must give exactly 1; linked alleles only within 0.05.
		assertEquals(1, conditional("rs1", "A"), 0.05);
		assertEquals(1, conditional("rs2", "B"), 0.05);
		assertEquals(1, conditional("cnp1", "A"), 0.05);
		assertEquals(1, conditional("rs5", "A"), 0.05);
		click(p, false);
	}

	@Test
	void clickOnRibbonShowsFrequenciesConditionalOnThePair() throws Exception {
		App.load(res("example.txt"));
		int j = position(0, "A"), k = position(1, "B");
		int[] M = get(App.view(), "M");
		double[][] x = get(App.view(), "x");
		// Ribbons between loci 0 and 1 are stored row-major, M[1] per allele of locus 0: with M[1]
		// 3, j 1 and k 2 pick ribbon 5.
		double[] c = ((double[][][])get(App.view(), "y"))[0][k+j*M[1]];
		// a fifth of the way from rs1, away from where the ribbons cross
		double[] p = pixel(x[0][0]+(x[0][2]-x[0][0])/5, (c[0]+c[1]+(c[3]+c[2]-c[0]-c[1])/5)/2);
		click(p, true);
		// highlightNode names the pair as {allele index at rs1, allele index at rs2}.
		assertArrayEquals(new int[]{j, k}, (int[])get(App.view(), "highlightNode"));
		// the rs1 A - rs2 B haplotypes carry rs4 G
		assertEquals(1, conditional("rs4", "G"), 0.05);
		assertTrue(conditional("cnp1", "A") > 0.5);
		// panels away from the pair come from EM4
		double[][][] highy = get(App.view(), "highy");
		for(double[] r : highy[3])
			for(double v : r)
				assertTrue(v >= 0 && v <= 1.0001, Arrays.toString(r));
		click(p, false);
		// the same ribbon with loci spaced by position, where it ends at rs2's bar
		VisualAnalogue va = App.view();
		SwingUtilities.invokeAndWait(() -> App.item("Equispqced").doClick());
		// Wait for xratio 1 and the lock to clear before reading px.
		settled(va, 1);
		double[][] px = get(va, "px");
		// Only x comes from px; the y values c are reused unchanged.
		p = pixel(px[0][0]+(px[0][2]-px[0][0])/5, (c[0]+c[1]+(c[3]+c[2]-c[0]-c[1])/5)/2);
		click(p, true);
		assertArrayEquals(new int[]{j, k}, (int[])get(va, "highlightNode"));
		click(p, false);
	}

	@Test
	void viewMenuRedrawsTheOtherWayAndBack() throws Exception {
		App.load(res("example.txt"));
		VisualAnalogue va = App.view();
		BufferedImage before = App.snapshot();
		for(String item : new String[]{"Up Side Down", "Isometric", "Equispqced"}){
			// Each item is clicked twice: after the first the picture must differ, after the
			// second it must match the starting snapshot.
			for(double ratio : new double[]{1, 0}){
				SwingUtilities.invokeAndWait(() -> App.item(item).doClick());
				// Only Equispqced moves xratio to the clicked ratio; the other items are waited
				// for at xratio 0 with the lock released.
				settled(va, item.startsWith("Equi") ? ratio : 0);
				assertEquals(ratio == 0, same(before, App.snapshot()), item);
			}
		}
	}

	@Test
	void saveWritesSvgOrPngByTheChosenFilter() throws Exception {
		App.load(res("example.txt"));
		File svg = new File(tmp, "view.svg"), png = new File(tmp, "view.png"), none = new File(tmp, "none.svg");
		// choose picks the filter whose description starts with the given word; the SVG must hold
		// a locus ID as text.
		App.choose("Save", "SVG", svg);
		String text = Files.readString(svg.toPath());
		assertTrue(text.contains("<svg") && text.contains("cnp1") && text.contains("</svg"));
		App.choose("Save", "PNG", png);
		BufferedImage img = ImageIO.read(png);
		assertEquals(App.view().getWidth(), img.getWidth());
		assertEquals(App.view().getHeight(), img.getHeight());
		// With the accept-all filter a .svg name alone selects no format, so nothing is written.
		App.choose("Save", null, none);
		assertFalse(none.exists());
	}

	@Test
	void hmmPrintsTransitionsGammaLayersAndPosterior() throws Exception {
		// System.out is swapped so main's printing lands in buf; finally restores it even when
		// main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try{
			HMM.main(new String[0]);
		}finally{
			System.setOut(out);
		}
		List<Integer> widths = new ArrayList<>();
		String gamma = null;
		// A line counts when it starts like a number and holds only digits, signs, dots, E, tabs
		// or the letters of NaN and Infinity; its width is its count of tab-separated fields.
		for(String line : buf.toString().split("\n")){
			if(line.startsWith("gamma=")) gamma = line;
			else if(line.matches("[-0-9.EN][-0-9.EINaf\t]*")) widths.add(line.split("\t").length);
		}
		assertEquals(6, gamma.split("\t").length);
		// the transitions (each after its layer number), alpha, beta, p34
		assertEquals(List.of(1, 4, 4, 4, 1, 5, 5, 5, 5, 1, 3, 3, 3, 3, 3, 1, 2, 2, 2,
				3, 4, 5, 3, 2, 3, 4, 5, 3, 2, 3, 3, 3, 3, 3), widths);
	}
}
