package unnamed;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class Disentangler {
		private JFrame frame;
		private JMenuBar menuBar;
		private MyFileChooser fileChooser;
		private Data data;
		private ParalleleCoordinate parallelCoordinate;
		private JPanel mainPanel;
		private JPanel progressPanel;
		private JPanel allPanels;
		private GraphicalUI gui;
		private JProgressBar progressBar;
		protected MessageDialog dm;
	
		/**
		 * Static and null until the first load finishes. The View menu actions and both save paths
		 * use it.
		 */
		private static VisualAnalogue visualAnalogue = null;
		private String title;
		/**
		 * Initialise graphical components.
		 */
		private void initialise(){
			
			// bounds
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// Centres a fixed 1000x600 window on the screen, for example x = 1920/2 - 500 = 460
			// and y = 1080/2 - 300 = 240 on a 1920x1080 screen.
			frame.setBounds(dim.width/2-500, dim.height/2-300, 1000, 600);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setTitle("Disentangler");
			dm = new MessageDialog(frame);
			
			// create menu bar
			menuBar = new JMenuBar();		
			
			// create file chooser
			fileChooser = new MyFileChooser(new File("."));
			
			// set Menu
			setMenuBar();
			frame.setJMenuBar(menuBar);
			
			Container contentPane = frame.getContentPane();
			
			// drag and drop files
			new DropTarget(frame, new MyDropTargetAdapter());
			

			progressBar = new JProgressBar();
			progressBar.setVisible(true);
			progressPanel = new JPanel( new GridBagLayout() );
			progressPanel.setVisible(false);
			progressPanel.setOpaque(true);
			
			progressPanel.add(progressBar);
			
			mainPanel = new JPanel( new GridBagLayout() );
			mainPanel.setBackground(Color.WHITE);
			mainPanel.setVisible(true);
			mainPanel.setOpaque(true);
		
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridx = 0;
			c.gridy = 0;
			
			mainPanel.setBackground(Color.WHITE);
			
			mainPanel.add(new TestPanel(), c);
					
			allPanels = new JPanel(new GridBagLayout());
			gui = new GraphicalUI();
			
			gui.requestFocusInWindow();
			
			// All three panels share grid cell (0,0) with the same constraints, so they overlap,
			// and their visibility flags decide which one is seen. The progress panel starts
			// hidden.
			allPanels.add( gui, c );
			allPanels.add( progressPanel, c );
			allPanels.add( mainPanel, c );
			
			contentPane.add( allPanels );
			contentPane.setVisible(true);
			contentPane.repaint();
			
			System.out.println(mainPanel.getHeight());
			
			mainPanel.repaint();
		}		
		/**
		 * Show modal-open dialog for opening files
		 */
		private void showOpenDialog(){
			// The dialog opens with a file preselected whose name comes from Util.getPrefix(".").
			fileChooser.setSelectedFile( new File(Util.getPrefix("."))  );
			fileChooser.setOpen();
			int result = fileChooser.showOpenDialog( frame );
			if( result == JFileChooser.APPROVE_OPTION ){
	        	File[] file = fileChooser.getSelectedFiles();
	        	if(file != null) {
	        		file2Disentangler( file );
	        	}
			}		
		}
		/**
		 * Show modal-save dialog for saving files
		 */
		private void showSaveDialog(){
			fileChooser.setSelectedFile( new File(Util.getPrefix(".")) );
			fileChooser.setSave();
			int result = fileChooser.showSaveDialog( frame );
	        if (result == JFileChooser.APPROVE_OPTION) {
	        	File file = fileChooser.getSelectedFile();
	        	// The output format follows the file filter chosen in the dialog, not the typed
	        	// extension. If neither the SVG nor the PNG filter is active, nothing is written.
	        	if( file != null && fileChooser.getFileFilter().equals( fileChooser.getFileFilterSVG() ) )
	        		saveSVG();
	        	if( file != null && fileChooser.getFileFilter().equals( fileChooser.getFileFilterPNG() ) )
	        		savePNG();
	        }
		}
		
		/**
		 * Initialise in background
		 *
		 */
		class Initialise extends Thread {
			private InitialPanel splashScreen;
		   
			public Initialise(){
			    	splashScreen = new InitialPanel();
			    	splashScreen.setLocationRelativeTo(null);
			    	splashScreen.setVisible(true);
			}
			
		    public void run(){
		    	// The panels are built and the frame shown on the Swing event thread, and the frame
		    	// is only shown after initialise() has built every panel.
		    	onEventThread(() -> {
		    	initialise();
			    splashScreen.setVisible(false);
			    splashScreen.dispose();
			    frame.repaint();
			    frame.setVisible(true);
		    	});
		    }
		}
		
		private void file2Disentangler(File[] files){
			//go background work
         	BehindTask dtask = new BehindTask( files, this );
         	dtask.start();
		}
		
		/**
		 * Loading threads call this, so the bar is set on the Swing event thread.
		 */
		public void setProgressBarValue( int value ){
			SwingUtilities.invokeLater(() -> progressBar.setValue(value));
		}

		/**
		 * Runs r on the Swing event thread and waits for it; a failure there is thrown here.
		 */
		private static void onEventThread(Runnable r){
			try{
				SwingUtilities.invokeAndWait(r);
			}catch(InvocationTargetException e){
				throw new IllegalStateException(e.getCause());
			}catch(InterruptedException e){
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Adds to the current value. JProgressBar clamps to its range, so with the default 0 to
		 * 100 range, 95 + 10 shows 100.
		 */
		public void addProgressBarValue( int value ){
			progressBar.setValue( progressBar.getValue() + value );
		}
		
		/**
		 * Loads the chosen files on a separate thread and swaps the view in mainPanel. It toggles
		 * between the progress panel and the main panel and keeps a wait cursor up meanwhile. Loads
		 * run one at a time, and they change Swing components on the event thread only.
		 */
		class BehindTask extends Thread implements PropertyChangeListener {
			   private Cursor cursor;
	           private File[] files;
	           private Disentangler disentangler;
	           
	           BehindTask(File[] files, Disentangler disentangler) {
	               this.files = files;
	               this.disentangler = disentangler;
	           }
	           /**
	            * Reacts only to "progress" events, whose new value must be an Integer.
	            */
	           public void propertyChange(PropertyChangeEvent evt) {
                  if ("progress".equals(evt.getPropertyName())) {
                      progressBar.setValue((Integer)evt.getNewValue());
                  }
	           }
		   
	           public void run(){ synchronized(Disentangler.this){ try{
	        	    // drop the previous data
	        	    data = null;
	        	    // The old dataset is released before the new load starts, so it can be collected
	        	    // rather than held alongside the new one.
	        	    System.gc();
	        	    onEventThread(() -> {
	        	    cursor = frame.getCursor();
	        	    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	              	mainPanel.setVisible(false);
	              	progressPanel.setVisible(true);
	              	mainPanel.removeAll();
	              	
	              	// initialize progress property
	              	progressBar.setStringPainted(true);
	              	progressBar.setValue( 0 );
	        	    });
	              	
	              	// Only one or two dropped or chosen files are matched. A single .ped or .txt
	              	// file takes its .info companion from Util.getPrefix of its path plus ".info".
	              	if(files.length == 1){
	              		title = files[0].getAbsolutePath();
	        	        File info = new File( Util.getPrefix( title ) + ".info" );
	        	        if( files[0].getAbsolutePath().endsWith( ".ped" ) ){
	        	        	data = new Data( files[0], info, disentangler, Data.PED );
	        	        }
	        	        else if( files[0].getAbsolutePath().endsWith( ".txt" ) ){
	        	        	data = new Data( files[0], info, disentangler, Data.TXT);
	        	        }
	        	        else{
	        	        	// An unrecognised single file ends the load here, and the previous view
	        	        	// comes back.
	        	        	cancel(null);
	        	        	return;
	        	        }
	              	}
	              	else if(files.length == 2){
	        	        // With two files, the .info file may come in either position. The data
	        	        // file's path becomes the window title.
	        	        if( files[0].getAbsolutePath().endsWith( ".ped" ) && files[1].getAbsolutePath().endsWith( ".info" ) ){
	        	        	title = files[0].getAbsolutePath();
	        	        	data = new Data( files[0], files[1], disentangler, Data.PED );
	        	        }
	        	        else if( files[1].getAbsolutePath().endsWith( ".ped" ) && files[0].getAbsolutePath().endsWith( ".info" )){
	        	        	title = files[1].getAbsolutePath();
	        	        	data = new Data( files[1], files[0], disentangler, Data.PED );
	        	        }
	        	        else if( files[0].getAbsolutePath().endsWith( ".txt" ) && files[1].getAbsolutePath().endsWith( ".info" ) ){
	        	        	title = files[0].getAbsolutePath();
	        	        	data = new Data( files[0], files[1], disentangler, Data.TXT );
	        	        }
	        	        else if( files[1].getAbsolutePath().endsWith( ".txt" ) && files[0].getAbsolutePath().endsWith( ".info" )){
	        	        	title = files[1].getAbsolutePath();
	        	        	data = new Data( files[1], files[0], disentangler, Data.TXT );
	        	        }
	        	        else{
	        	        	cancel(null);
	        	        	return;
	        	        }
	              	}
	              	else{
	              		// No file, or more than two, names no table.
	              		cancel(null);
	              		return;
	              	}
	              	
        	        // The bar moves to fixed milestones (20, 90, 95, 99) around the load stages.
        	        setProgressBarValue(20);
        	        
	              	parallelCoordinate = new ParalleleCoordinate( data, disentangler );
					try {
						// A failure while setting coordinates is reported, and no view is built
						// from them.
						parallelCoordinate.setCoordinates();
					} catch (Exception e) {
						e.printStackTrace();
						cancel(e);
						return;
					}
					onEventThread(() -> {
					progressBar.setValue(90);
					visualAnalogue = new VisualAnalogue( data, parallelCoordinate, disentangler );
					progressBar.setValue(95);
					visualAnalogue.setVisual(true);
					progressBar.setValue(99);
					gui.setVA(visualAnalogue);
					// The panel is emptied again before the new view is added, so exactly one
					// component fills the cell.
					mainPanel.removeAll();
					
					GridBagConstraints c = new GridBagConstraints();
					c.fill = GridBagConstraints.BOTH;
					c.weightx = 1.0;
					c.weighty = 1.0;
					c.gridx = 0;
					c.gridy = 0;
					
					mainPanel.setBackground(Color.WHITE);
					mainPanel.add( visualAnalogue, c );
					mainPanel.validate();
					mainPanel.repaint();
				
					mainPanel.setVisible(true);
					// Restores the cursor that was saved at the start of run(), not the default
					// one.
					frame.setCursor(cursor);
					
					// The window title is the absolute path of the data file followed by " -
					// disentangler".
					frame.setTitle( title + " - disentangler");
					
					progressPanel.setVisible(false);
					});
	           }catch(RuntimeException e){
	        	   // A table that cannot be read, among others, ends the load.
	        	   e.printStackTrace();
	        	   cancel(e);
	           }}}

	           /**
	            * Ends a load that made no view: the previous view, if there is one, is shown again,
	            * and a failure is reported.
	            */
	           private void cancel(Exception e){
	        	   onEventThread(() -> {
	        		   if(visualAnalogue != null)
	        			   mainPanel.add(visualAnalogue, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	        		   mainPanel.validate();
	        		   mainPanel.setVisible(true);
	        		   progressPanel.setVisible(false);
	        		   frame.setCursor(cursor);
	        	   });
	        	   if(e != null)
	        		   SwingUtilities.invokeLater(() -> dm.errorMessage("The files could not be loaded: " + e.getMessage(), "Open"));
	           }
		}
		/**
		 * Sets up menu bar
		 */
		private void setMenuBar(){
			menuBar.setVisible(true);
			menuBar.setOpaque(true);
			
			// Menu for File
			JMenu fileMenu = new JMenu("File");
			// Menu for View
			JMenu viewMenu = new JMenu("View");
			
			menuBar.add(fileMenu);
			menuBar.add(viewMenu);
	
			// Open, Exit, Save
			JMenuItem openItem = new JMenuItem("Open");
			openItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					showOpenDialog();
				}
			});
			
			JMenuItem closeItem = new JMenuItem("Exit");
			closeItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					// Ends the JVM straight away, the same as closing the frame.
					System.exit(0);
				}
			});
			
			JMenuItem saveItem = new JMenuItem("Save");
			saveItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					showSaveDialog();
				}
			});
			saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
			
			openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
			// Exit is bound to Ctrl+X.
			closeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
			
			JMenuItem upSideDownItem = new JMenuItem("Up Side Down");
			upSideDownItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					// There is no view before the first load.
					if(visualAnalogue == null) return;
					visualAnalogue.upSideDown();
					visualAnalogue.repaint();
				}
			});
			JMenuItem isometricItem = new JMenuItem("Isometric");
			isometricItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					if(visualAnalogue == null) return;
					visualAnalogue.setTree();
					visualAnalogue.repaint();
				}
			});
			JMenuItem equiItem = new JMenuItem("Equispqced");
			equiItem.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent evt){
					if(visualAnalogue == null) return;
					visualAnalogue.equispaced();
					visualAnalogue.repaint();
				}
			});
			upSideDownItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
			isometricItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));
			equiItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
			fileMenu.add(openItem);
			fileMenu.add(saveItem);
			fileMenu.addSeparator();
			fileMenu.add(closeItem);
			
			viewMenu.add(upSideDownItem);
			viewMenu.add(isometricItem);
			viewMenu.add(equiItem);
			
		}
		
		/**
		 * Getting started with constructing the window
		 * @param frame A base window to be constructed on.
		 */
		public Disentangler(JFrame frame)
		{
			this.frame = frame;
			// The constructor returns at once and the splash screen stays up until the Initialise
			// thread finishes.
			Initialise init = new Initialise();
			init.start();
		}
		/**
		 * Get the method for displaying message
		 * @return MessageDialog object in this class
		 */
		public MessageDialog getMessageDialog(){
			return dm;
		}
		/**
		 * Creating and showing GUI
		 */
		private static void createAndShowGUI(){
			JFrame frame = new JFrame();
			new Disentangler(frame);
		}
		
		/**
		   * Saves the rendered image as PNG
		   */
		  private void savePNG(){
			  // Writes only when both an image and a selected file exist. Otherwise, and on any
			  // exception, the user is told that nothing was saved.
			  try {
			  if( visualAnalogue != null && visualAnalogue.getImage() != null &&
				  fileChooser.getSelectedFile() != null ){
					  ImageIO.write( visualAnalogue.getImage(), "png", fileChooser.getSelectedFile() );
			  }else
				  dm.errorMessage("There is no view to save.", "Save");
			  } catch (Exception e) {
				  e.printStackTrace();
				  dm.errorMessage("The view could not be saved: " + e.getMessage(), "Save");
			  }
		  }
		  
		/**
		 * Paints the current view into an SVG DOM and streams it to the selected file as UTF-8
		 * with CSS style attributes.
		 */
		private void saveSVG(){
			if(visualAnalogue == null){
				dm.errorMessage("There is no view to save.", "Save");
				return;
			}
			  // Create an SVG document to draw to. We use the DOMImplementation
			    // class to get a DOM implementation, and then use that to create an
			    // SVG document.
			    DOMImplementation domImpl =
			      GenericDOMImplementation.getDOMImplementation();
			    String svgNS = "http://www.w3.org/2000/svg";
			    Document document = domImpl.createDocument(svgNS, "svg", null);

			    // Create an instance of the SVG Generator.
			    SVGGraphics2D svgGenerator = new SVGGraphics2D(document);

			    visualAnalogue.paintImage(svgGenerator);
			    
			    svgGenerator.translate(0,  visualAnalogue.getHeight());
			    
			    // Finally, stream out SVG to the selected file using
			    // UTF-8 encoding.
			    boolean useCSS = true; // we want to use CSS style attributes
			    File file = fileChooser.getSelectedFile();
			    Writer out;
			    
			    //Set the Cursor to a busy cursor
			    frame.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
			    
			    try {
			    	if(file != null) {
			    	    FileOutputStream fos = new FileOutputStream(file);
					    out = new OutputStreamWriter(fos, "UTF-8");
					    svgGenerator.stream(out, useCSS);
					    fos.close();
				     }
			    }catch (IOException e) {
			    	e.printStackTrace();
			    	dm.errorMessage("The view could not be saved: " + e.getMessage(), "Save");
			    }
			    
			    frame.setCursor(null);//turn off the wait cursor
			
		}
		  
		/**
		 * Acceptable components to be dragged in
		 *
		 */
		private class MyDropTargetAdapter extends DropTargetAdapter {
			@Override
		    public void drop(DropTargetDropEvent e) {
		        try {
		        	
		            Transferable transfer = e.getTransferable();
		            // Only file-list drops are accepted. Other drop flavours are ignored.
		            if (transfer.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		                e.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
		                List fileList = (List) transfer
		                        .getTransferData(DataFlavor.javaFileListFlavor);
		                // The raw List is copied into an array, and each element is cast to File.
		                File[] files = new File[fileList.size()];
		                for(int i = 0; i < fileList.size(); i++){
		                     files[i] = (File)fileList.get(i);
		                }
		                file2Disentangler(files);
		            }
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		}
		
		/**
		 * Runs the main method 
		 */
		public static void main(String[] args)
		{
			// The GUI is created on the Swing event thread. The look and feel is set before any
			// component exists so that all of them use it.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					try
					{
						// If this fails, a trace is printed and the default look and feel stays.
						UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					System.out.println("main method");
					createAndShowGUI();
				}
			});
		}
	}
