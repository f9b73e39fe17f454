package unnamed;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class MessageDialog{
	
	private static final int _error = JOptionPane.ERROR_MESSAGE;
	private static final int _warning = JOptionPane.WARNING_MESSAGE;
	private static final int _question = JOptionPane.QUESTION_MESSAGE;
	private static final int _information = JOptionPane.INFORMATION_MESSAGE;
	private static final int _plain = JOptionPane.PLAIN_MESSAGE;
	private JFrame frame;
	
	public MessageDialog(JFrame frame){
		this.frame = frame;
	}
	
	/**
	 * 2 is JOptionPane.OK_CANCEL_OPTION. The button index chosen is returned.
	 */
	public int confirmMessage(String message, String title){
		int k = JOptionPane.showConfirmDialog(
				frame,
				message,
				title,
				2);
		return k;
	}
	
	public void errorMessage(String message, String title){
		JOptionPane.showMessageDialog(
				frame,
				message,
				title,
				_error);
	}
	
	public void informationMessage(String message, String title){
		JOptionPane.showMessageDialog(
				frame,
				message,
				title,
				_information);
	}
	
	/**
	 * 3 is JOptionPane.QUESTION_MESSAGE. Returns null if the dialog is cancelled.
	 */
	public String inputMessage(String message, String title){
		String st;
		st = JOptionPane.showInputDialog(
				frame,
				message,
				title,
				3
				);
		return st;
	}
	
	/**
	 * list must be non-empty because list[0] is the preselected entry. Returns null if cancelled.
	 */
	public String listMessage(String message,String title,String[] list){
		String st;
		st = (String)JOptionPane.showInputDialog(
				frame,
				message,
				title,
				3,
				null,
				list,
				list[0]
				);
		return st;
	}
	
	public void plainMessage(String message, String title){
		JOptionPane.showMessageDialog(
				frame,
				message,
				title,
				_plain);
	}
	
	public void warningMessage(String message,String title){
		JOptionPane.showMessageDialog(
				frame,
				message,
				title,
				_warning);
	}
	
}
