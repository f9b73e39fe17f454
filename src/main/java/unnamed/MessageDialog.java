/*
 * Wraps JOptionPane dialogs so each call is shown over the same parent frame with a chosen message
 * type.
 */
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
	/**
	 * Parent for every dialog; JOptionPane centres the dialog on it, or uses a default frame when
	 * it is null.
	 */
	private JFrame frame;
	
	public MessageDialog(JFrame frame){
		this.frame = frame;
	}
	
	/**
	 * The button index chosen is returned.
	 */
	public int confirmMessage(String message, String title){
		// Closing the window without a button gives JOptionPane.CLOSED_OPTION.
		return JOptionPane.showConfirmDialog(
				frame,
				message,
				title,
				JOptionPane.OK_CANCEL_OPTION);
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
	 * Returns null if the dialog is cancelled.
	 */
	public String inputMessage(String message, String title){
		return JOptionPane.showInputDialog(
				frame,
				message,
				title,
				_question
				);
	}
	
	/**
	 * list must hold at least one entry, since list[0] is the preselected choice; the result is
	 * the chosen entry, or null on cancel.
	 */
	public String listMessage(String message,String title,String[] list){
		return (String)JOptionPane.showInputDialog(
				frame,
				message,
				title,
				_question,
				null,
				list,
				list[0]
				);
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
