package unnamed;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * The window, started once as main starts it and shared by the tests, and the ways a user drives
 * it: loading, menu items, the file dialog and mouse events on the overlay.
 */
class App {
	static JFrame frame;
	static Disentangler ds;
	static String startTitle;

	static synchronized Disentangler start() throws Exception {
		if(ds == null){
			SwingUtilities.invokeAndWait(() -> {
				try{
					UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
				}catch(Exception e){
					throw new IllegalStateException(e);
				}
				frame = new JFrame();
				ds = new Disentangler(frame);
			});
			waitFor(() -> frame.isShowing());
			startTitle = frame.getTitle();
		}
		return ds;
	}

	/** The example table, read by Data as the loader reads it. */
	static Data example() throws Exception {
		return new Data(res("example.txt"), res("example.info"), start(), Data.TXT);
	}

	/** Cells of one column as a table holds them: ("A A", 25, "A G", 50) is 75 cells. */
	static String[] cells(Object... cellAndCount){
		java.util.List<String> c = new java.util.ArrayList<>();
		for(int i=0; i<cellAndCount.length; i+=2)
			for(int k=0; k<(int)cellAndCount[i+1]; k++) c.add((String)cellAndCount[i]);
		return c.toArray(new String[0]);
	}

	static File res(String name){
		return new File("src/test/resources", name).getAbsoluteFile();
	}

	/** Loads as Open and drag-and-drop do, through BehindTask, and waits for it to end. */
	static void load(File... files) throws Exception {
		start();
		Disentangler.BehindTask task = ds.new BehindTask(files, ds);
		Throwable[] thrown = new Throwable[1];
		task.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
		task.start();
		task.join(120000);
		assertNull(thrown[0]);
	}

	static VisualAnalogue view(){
		return find(frame.getContentPane(), VisualAnalogue.class);
	}

	static GraphicalUI overlay(){
		return find(frame.getContentPane(), GraphicalUI.class);
	}

	static <T> T find(Container c, Class<T> type){
		for(Component child : c.getComponents()){
			if(type.isInstance(child) && child.isVisible() && child.getParent().isVisible())
				return type.cast(child);
			if(child instanceof Container){
				T t = find((Container)child, type);
				if(t != null) return t;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T)f.get(o);
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for(int i=0; i<1200 && !cond.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(cond.getAsBoolean(), "timed out");
	}

	static JMenuItem item(String text){
		for(int i=0; i<frame.getJMenuBar().getMenuCount(); i++){
			JMenu menu = frame.getJMenuBar().getMenu(i);
			for(int j=0; j<menu.getItemCount(); j++)
				if(menu.getItem(j) != null && menu.getItem(j).getText().equals(text))
					return menu.getItem(j);
		}
		return null;
	}

	/** Paints the view as the window does, into an image of its size. */
	static BufferedImage snapshot() throws Exception {
		VisualAnalogue va = view();
		BufferedImage img = new BufferedImage(va.getWidth(), va.getHeight(), BufferedImage.TYPE_INT_ARGB);
		SwingUtilities.invokeAndWait(() -> va.paint(img.getGraphics()));
		return img;
	}

	/**
	 * Clicks the menu item, then in the file dialog it opens picks the filter (null: the
	 * accept-all one) and the files, and approves. Returns once the dialog's caller is done.
	 */
	static void choose(String itemText, String filter, File... files) throws Exception {
		SwingUtilities.invokeLater(() -> item(itemText).doClick());
		JFileChooser fc = showing(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			FileFilter ff = fc.getAcceptAllFileFilter();
			for(FileFilter f : fc.getChoosableFileFilters())
				if(filter != null && f.getDescription().startsWith(filter)) ff = f;
			fc.setFileFilter(ff);
			fc.setSelectedFiles(files);
			fc.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Waits for a window other than the frame to show a component of the type. */
	static <T> T showing(Class<T> type) throws InterruptedException {
		Object[] found = new Object[1];
		waitFor(() -> {
			for(Window w : Window.getWindows())
				if(w.isShowing() && w != frame && (found[0] = find(w, type)) != null)
					return true;
			return false;
		});
		return type.cast(found[0]);
	}

	/** Waits for a message dialog, closes it and returns its text. */
	static String message() throws Exception {
		JOptionPane pane = showing(JOptionPane.class);
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
		return String.valueOf(pane.getMessage());
	}

	/** Sends a mouse event to the transparent overlay, as the mouse does. */
	static void mouse(int id, double x, double y) throws Exception {
		GraphicalUI gui = overlay();
		SwingUtilities.invokeAndWait(() -> gui.dispatchEvent(new MouseEvent(gui, id, System.currentTimeMillis(),
				id == MouseEvent.MOUSE_CLICKED ? InputEvent.BUTTON1_DOWN_MASK : 0, (int)x, (int)y, 1, false,
				id == MouseEvent.MOUSE_CLICKED ? MouseEvent.BUTTON1 : MouseEvent.NOBUTTON)));
	}
}
