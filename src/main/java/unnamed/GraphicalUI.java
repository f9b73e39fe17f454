/*
 * Transparent overlay that passes mouse positions to a VisualAnalogue: left clicks ask it to
 * highlight the point and every move fetches a tooltip text for that point.
 */
package unnamed;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.MouseInputAdapter;

public class GraphicalUI extends JPanel {
	
	private Rectangle2D.Double rect;
	private VisualAnalogue analogue;
	
	public GraphicalUI(){
		this.setOpaque(false);
		this.setVisible(true);
		
		MyMouseListener mml = new MyMouseListener();
		addMouseListener(mml);
		addMouseMotionListener(mml);
	}
	
	/**
	 * Draws nothing unless rect is set; then fills it in gray at 20% opacity so the content below
	 * shows through.
	 */
	public void paint(Graphics g){
		
		Graphics2D g2 = (Graphics2D)g ;
		
		if(rect!=null){
			g2.setPaint(Color.GRAY);
			g2.setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(1,BasicStroke.CAP_ROUND ,
					BasicStroke.JOIN_ROUND));
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
			g2.fill( rect );
		}
	}
	
	public void setVA(VisualAnalogue analogue){
		this.analogue = analogue;
	}
	
	public class MyMouseListener extends MouseInputAdapter {

		private MouseEvent lastEvent;

		public void mouseClicked(MouseEvent e) {

			if( SwingUtilities.isLeftMouseButton(e) ) {
				lastEvent = e;
				double[] p = new double[2];
				p[0] = e.getX();
				p[1] = e.getY();
				if(analogue!=null){
					analogue.highlight(p);
				}
			}
		}

		public void mouseMoved(MouseEvent e) {

			lastEvent = e;
			double[] p = new double[2];
			p[0] = e.getX();
			p[1] = e.getY();
			if(analogue!=null){
				String val = analogue.getAlleleAndFreq(p);
				// The tooltip manager is shared by every component, so it is re-enabled on each
				// move and disabled again when the analogue returns an empty string for the point.
				ToolTipManager tp = ToolTipManager.sharedInstance();
				tp.mouseEntered(e);
				tp.setInitialDelay(1000);
				tp.setReshowDelay(1000);
				tp.setDismissDelay(10000);
				tp.setEnabled(true);
				// getAlleleAndFreq must not return null, since equals is called on its result.
				if(!val.equals(""))
					setToolTipText("<html>"+val+"</html>");
				else
					tp.setEnabled(false);
			}
		}
	}
}
