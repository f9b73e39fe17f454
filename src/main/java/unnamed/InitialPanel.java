/*
 * Shows a splash window with a spinner of twelve wedges and the text "disentangler" followed by
 * one to three cycling dots. A background thread advances rotation every 100 ms, bumps dotPhase
 * after each full turn and requests a repaint; paint draws each frame into an offscreen buffer and
 * copies it to the window.
 */
package unnamed;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.JWindow;

public class InitialPanel extends JWindow implements Runnable{
	
	private Graphics bufGraphics;
	private BufferedImage buf;
	private Thread thread;
	private double theta = Math.PI/12.;
	private GeneralPath[] rects;
	private double centerX = 150., centerY = 150., width=0.1;
	private int rotation = 0, dotPhase = 0;
	private String font = "Century Gothic";
	private int fontSize = 30;
	
	public InitialPanel(){
		init();
	}
	
	public void init(){
		
		this.setSize(300, 200);
		thread = new Thread(this);
        thread.start();
        buf = new BufferedImage(300,200,BufferedImage.TYPE_INT_ARGB);
        bufGraphics = buf.getGraphics();
        rects = new GeneralPath[12];
        double r = 15.;
        for(int i = 0; i < 12; i++){
        	// Wedge i starts at angle 2*pi*i/12, spans width radians and runs from radius r to r/2
        	// around (centerX, centerY).
        	double theta = 2*Math.PI*i/12.;
	        rects[i] = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
	        rects[i].moveTo(r*Math.cos(theta)+centerX,
	        		r*Math.sin(theta)+centerY);
	        rects[i].lineTo(r*Math.cos(theta+width)+centerX,
	        		r*Math.sin(theta+width)+centerY);
	        rects[i].lineTo(r*Math.cos(theta+width)/2.+centerX,
	        		r*Math.sin(theta+width)/2.+centerY);
	        rects[i].lineTo(r*Math.cos(theta)/2.+centerX,
	        		r*Math.sin(theta)/2.+centerY);
	        rects[i].closePath();
        }
	}
	
	public void run(){
		while(true){
			rotation++;
			if(rotation > 11){
				rotation = 0;
				dotPhase++;
			}
			try{
        		repaint();
        		Thread.sleep(100);
            }catch(InterruptedException e){
               // dispose interrupts the thread: the animation ends with the window.
               return;
            }
		}
	}
	
	/**
	 * An interrupt that lands during repaint is kept as the thread's flag, so the next sleep
	 * throws at once and run still returns.
	 */
	public void dispose(){
		thread.interrupt();
		super.dispose();
	}
	
	/**
	 * Paints straight through without clearing first; the buffered image covers the window anyway.
	 */
	public void update(Graphics g ){
		paint(g);
	}
	
	public void paint(Graphics g){
		
		Graphics2D c2 = (Graphics2D) bufGraphics;
		
		// The wedges leave a translucent composite behind; the clear and the text are opaque.
		c2.setComposite(AlphaComposite.SrcOver);
		c2.setColor(Color.WHITE);
		c2.fillRect(0,0,getWidth(),getHeight());
		
		c2.setColor(new Color(0, 0, 0));
		c2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		Font fontType = new Font(font, Font.PLAIN, fontSize); //プロポーショナルなフォント
        c2.setFont(fontType);
        String str = "disentangler.";
        // Width is measured for the one-dot text only, so every variant starts at the same x and
        // the dots grow to the right.
        int strlen = c2.getFontMetrics().stringWidth(str);
        
        // dotPhase % 3 picks the dot count: dotPhase 4 gives 1, so two dots.
        if(dotPhase%3==0){
        	c2.drawString(str, 150-strlen/2, 100);
        }else if(dotPhase%3==1){
        	str = "disentangler..";
	        c2.drawString(str, 150-strlen/2, 100);
        }else{
        	str = "disentangler...";
	        c2.drawString(str, 150-strlen/2, 100);
        }
        
        int k;
		for(int itr = 0; itr < 12; itr++){
			k = (itr+rotation)%12;
			// Opacity rises from 1/24 to 0.5 across the loop; wedge (11 + rotation) % 12 is drawn
			// last and darkest, so the dark wedge steps one position per tick.
			c2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)((itr+1)/24.)));
			c2.fill(rects[k]);
		}
		
		g.drawImage(buf, 0, 0, getWidth(), getHeight(), this);
        
	}
}
