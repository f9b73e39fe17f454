/*
 * Shows a splash window that animates twelve PNG frames. init sizes the window and starts a thread
 * whose run starts a CCircle thread, which swaps the shown image every 100 ms, and then repaints
 * every 49 ms until interrupted; dispose's interrupt ends that loop, which then interrupts the
 * frame thread.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JWindow;

public class OpeningWindow extends JWindow implements Runnable{

	int width,height;
	Image IBuf;
	Graphics graphicsBuffer;
   	CCircle circle;
   	Thread thread;
	
	class CCircle extends Thread {
        OpeningWindow owner;

        CCircle(OpeningWindow own) {
        	super();
            this.owner = own;
         }

        public void run() {
           Image[] imgs = new Image[12];
           // Paths are relative to the working directory; Toolkit loads images lazily, and
           // drawImage with this as observer repaints once they arrive.
           for(int j = 0; j < 12; j++) {
        	  imgs[j] = 
        	    Toolkit.getDefaultToolkit().getImage("openingImages/init_"+(j+1)+".png");
           }
           // i++ followed by i %= 12 keeps the index cycling 0 to 11.
           for(int i=0;true ;i++) {
              i %= 12;
              synchronized(owner) {
            	  IBuf = imgs[i];
              }
              try {
                 sleep(100);
              } catch(Exception e) {
                 return;
              }
           }
        }
     }

	public void init() {
	  
	  // A quarter of 1500 by 1072, that is 375 by 268.
	  width = 1500/4;
	  height = 1072/4;
	  
	  this.setSize(width,height);
	  
	  IBuf = Toolkit.getDefaultToolkit().getImage("openingImages/init.gif");
	  
	  setBackground(Color.WHITE);
	  
	  thread = new Thread(this);
      thread.start();
	}
	
	
	public void paint(Graphics g) {
	  g.drawImage(IBuf,0,0,this);
	}
	
	public void run() {
	  circle = new CCircle(this);
	  circle.start();
	  
	  try {
         while(true) {
           repaint();
           Thread.sleep(49);
         }
      } catch(Exception e) {}
	  // Interrupted by dispose: the frames stop too.
	  circle.interrupt();
	}
	
	/**
	 * Stops both threads with the window.
	 */
	public void dispose(){
		// thread is null until init has run.
		if(thread != null)
			thread.interrupt();
		super.dispose();
	}
	

	public void update(Graphics g ){
		paint(g);
	}
}
