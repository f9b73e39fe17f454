package unnamed;

import java.awt.Color;

import javax.swing.JPanel;

/**
 * The empty white panel shown before any file is open.
 */
public class TestPanel extends JPanel{
	public TestPanel(){
		setBackground(Color.WHITE);
	}
}
