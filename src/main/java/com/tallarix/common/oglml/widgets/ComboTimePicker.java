package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.timers.TimerValueFormat;
import com.tallarix.swingbean.formatdoc.FormattedDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class ComboTimePicker {	
	// format information for the time picker
	private FormattedDocument document;
	private TimerValueFormat format;
	private long value;
	private JTextField textField;	
	
	// GUI components
	private ComboBalloonTipControl popup;
	
	// event handling components
	private ArrayList<ActionListener> listeners;
	private ActionEvent actionEvent;
	
	// related properties
	private long maxValue;
	
	private static Color borderColor = new Color(84, 89, 96);
	private static Color backgroundColor = new Color(106, 111, 117);
	
	public ComboTimePicker(){
		this("", "HH:mm:ss");
	}
	
	public ComboTimePicker(String justification, String pattern){
		this(new JTextField(), justification, pattern);
	}
	
	public ComboTimePicker(JTextField textField, String justification, String pattern){
		this(textField, justification, pattern, "0");
	}
	
	public ComboTimePicker(JTextField textField, String justification, String pattern, String maxVal){
		this.textField = textField;
		
		//check if the date string contains any time justification
		String baseTimePattern = "00:00:00";
		// Any other justification string keeps the left pattern "00:00:00".
		switch(justification){
		case "left":
			baseTimePattern = "00:00:00";
			break;
		case "right":
			baseTimePattern = "99:99:99";
			break;
		case "left_milliseconds":
			baseTimePattern = "00:00:00:00";
			break;
		case "right_milliseconds":
			baseTimePattern = "99:99:99:99";
			break;
		}

		// Initializes readout to match the current format.
		format = new TimerValueFormat(pattern);
		
		// Initialize the listeners
		listeners = new ArrayList<ActionListener>();
		// Long.decode also accepts hex and octal forms. The default "0" caps every value at 0
		// until setIsRestricted(false) or another maximum is set, since only -1 means unlimited.
		maxValue = Long.decode(maxVal);

		// Typed text is taken in when Enter is pressed
		textField.addActionListener(e -> updateTime());

		// Buid up the UI
		popup = new ComboBalloonTipControl(textField) {
			@Override
			protected Component createBalloonContents() {
				return buildUI();
			}
		};
	}
	
	/**
	 * Builds the popup panel with an up button, a label and a down button for each field.
	 * @return The popup panel.
	 */
	protected JPanel buildUI() {
		JPanel temp = new JPanel();
		temp.setOpaque(true);
		if(UIUtils.rossCommonLookAndFeel()) {
			temp.setBorder(BorderFactory.createLineBorder(borderColor, 1));
		} else {
			temp.setBackground(Color.lightGray);
		}
		temp.setBackground(backgroundColor);

		// Get the format split by ':'
		String[] fields = format.getPattern().split(":");

		// Find the component width
		int componentWidth = (350-(fields.length-1)) / fields.length;

		// Lay out the buttons and labels in a grid, one column per field
		temp.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;


		// Build the buttons that increment the values
		gbc.gridy=0;
		for(int i=0; i<fields.length; i++) {
			gbc.gridx = i;
			int leftPadding = (i==0) ? 0 : 1;
			gbc.insets = new Insets(0,leftPadding,0,0);
			temp.add(buildButton(fields[i], true, componentWidth, 24), gbc);
		}

		// Build the buttons that decrement the values
		gbc.gridy=2;
		for(int i=0; i<fields.length; i++) {
			gbc.gridx = i;
			int leftPadding = (i==0) ? 0 : 1;
			gbc.insets = new Insets(0,leftPadding,0,0);
			temp.add(buildButton(fields[i], false, componentWidth, 24), gbc);
		}

		// Create a label for each field
		JLabel jl = new JLabel();
		gbc.gridy=1;
		for(int i=0; i<fields.length; i++) {
			jl = new JLabel();
			jl.setHorizontalAlignment(SwingConstants.CENTER);
			jl.setText(format.getShortName(fields[i]));
			jl.setBackground(UIManager.getDefaults().getColor("Color.tablezebra"));
			jl.setPreferredSize(new Dimension(componentWidth,32));
			jl.setOpaque(true);
			int leftPadding = (i==0) ? 0 : 1;
			gbc.insets = new Insets(0,leftPadding,0,0);
			gbc.gridx = i;
			temp.add(jl, gbc);
		}

		return temp;
	}

	/**
	 * Gets the appropriate amount the the value must change when the
	 * button is activated.
	 * @param field The pattern field the button belongs to
	 * @param up Whether the button increments the value
	 * @return The change in milliseconds
	 */
	private final long fieldToTickIncrease(String field, boolean up) {
		long tickIncrease = 0L;
		// The first character of a field decides its unit. Unknown characters give a step of 0, so
		// their buttons do nothing.
		switch(field.charAt(0)) {
		case 'y':
			tickIncrease = 60000L * 60 * 24 * 365;
			break;
		case 'D':
			tickIncrease = 60000L * 60 * 24;
			break;
		case 'm':
			tickIncrease = 60000L;
			break;
		case 's':
			tickIncrease = 1000L;
			break;
		case 'S':
			tickIncrease = 1L;
			break;
		case 'f':
			tickIncrease = format.framesToMilliseconds(1);
			break;
		case 'H':
			tickIncrease = 60000L * 60;
			break;
		}

		// Negative adjustment if it's a down button
		if(!up) {
			tickIncrease *= -1;
		}
		return tickIncrease;
	}


	/**
	 * @param field The pattern field the button changes
	 * @param up Whether the button increments the value
	 * @param width Preferred width of the button
	 * @param height Preferred height of the button
	 * @return The new button
	 */
	protected JButton buildButton(String field, boolean up, int width, int height) {
		JButton button = new JButton();
		// Style it so it's the up or down arrow
		UIUtils.formatTimerSpinnerButton(button, up);
		// Compute the amount we need to move forward or back
		final long tickIncrease = fieldToTickIncrease(field, up);
		
		button.setPreferredSize(new Dimension(width, height));

		// Ensure the overall value never goes below 0
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The value is clamped to at least 0, and to at most maxValue unless maxValue is
				// -1.
				value = Math.max(value + tickIncrease, 0);
				if(maxValue != -1) {
					value = Math.min(value, maxValue);
				}
				updateLabel();
			}
		});

		return button;
	}

	/**
	 * Updates the value from the text field, filling missing parts of the
	 * pattern with zeros.
	 */
	protected void updateTime() {
		// automagically fill empty values with zeros
		String[] input = textField.getText().split(":");
		String[] form = format.getPattern().split(":");
		if (input.length < form.length)	{ 
			String[] newArr = new String[form.length];
			for (int i = 0; i < input.length; i++)	{
				newArr[i] = input[i];
			}
			input = newArr;
		}
		
		boolean changed = false;
		for (int i = 0; i < input.length && i < form.length; i++)	{
			if (input[i] == null || input[i].equals(""))	{
				changed = true;
				// An empty field becomes zeros as long as its pattern, e.g. "mm" becomes "00".
				input[i] = form[i].replace(form[i].charAt(0), '0');
			} else if (input[i].length() < form[i].length())	{
				changed = true;
				int missing = form[i].length() - input[i].length();
				// Short fields are padded on the right, so "5" in an "ss" slot becomes "50", not
				// "05".
				for (int j = 0; j < missing; j++)	input[i] += "0";
			}
		}
		if (changed)
			textField.setText(String.join(":", input));

		try {
			value = Math.max(format.parseObject(textField.getText()), 0);
			if(maxValue != -1) {
				value = Math.min(value, maxValue);
			}
		}
		catch(ParseException e) { }

		try {
			textField.setText(format.valueToString(value));
		}
		catch(ParseException e1) { }
		fireStateChange();
	}

	/**
	 * Shows the current value in the text field and notifies the listeners.
	 */
	protected void updateLabel() {
		try {
			textField.setText(format.valueToString(value));
		}
		catch(ParseException e) {
		}
		fireStateChange();
	}

	/**
	 * Notifies the action listeners that the time has changed
	 */
	protected void  fireStateChange() {
		// Notify each of the listeners
		for(int i=listeners.size()-1; i>= 0; i--) {
			if (listeners.get(i) instanceof ActionListener) {
				// Create on demand
				if (actionEvent == null) {
					actionEvent = new ActionEvent(this, 0, "timeChange");
				}
				listeners.get(i).actionPerformed(actionEvent);
			}
		}
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}
	
	public void removeActionListener(ActionListener listener) {
		listeners.remove(listener);
	}
	
	public void setValue(String text) {
		try {
			value = Math.max(format.parseObject(text), 0);
			if(maxValue != -1) {
				value = Math.min(value, maxValue);
			}
		} catch (ParseException e) {
		}
		updateLabel();
	}
	
	public String getValue() {
		try {
			return format.valueToString(value);
		}
		catch(ParseException e) {
			return null;
		}
	}

	/**
	 * get a reference to the combo control
	 */
	public JComponent getComboControl() {
		return popup.getComboControl();
	}
	
	/**
	 * get a reference to the label
	 */
	public JComponent getLabelComponent() {
		return popup.getLabel();
	}
	
	/**
	 * get the human readable contents of the label
	 */
	public String getLabelContents() {
		JComponent label = popup.getLabel();

		if(label instanceof JLabel) {
			return ((JLabel)label).getText();
		} else if(label instanceof JTextArea) {
			return ((JTextArea)label).getText();
		} else if(label instanceof JTextField) {
			return ((JTextField)label).getText();
		}
		return null;
	}

	/**
	 * Gives public access to the underlying ComboBalloonTipControl.
	 * @return The ComboBalloonTipControl.
	 */
	public ComboBalloonTipControl getBalloonTip() {
		return popup;
	}

	/**
	 * set whether or not the time can be changed by the user
	 */
	public void setEditable(boolean editable) 
	{
		getLabelComponent().setEnabled(editable);
		getComboControl().setEnabled(editable);
	}	

	/**
	 * Limits the value to the range of the largest field in the pattern.
	 * @param restricted Whether the value is limited
	 */
	public void setIsRestricted(boolean restricted) {
		if(!restricted) {
			maxValue = -1;
			return;
		}
		// Check the first position in the pattern to see what its limiting value is
		char largest = format.getPattern().charAt(0);
		switch(largest) {
		case 'y': maxValue = -1L; break;
		case 'D': maxValue = 365L*24*60*60*1000; break;
		case 's': maxValue = 60L*1000; break;
		case 'S': maxValue = 1000L; break;
		case 'f': maxValue = 1000L; break;
		case 'H': maxValue = 24L*60*60*1000; break;
		case 'm': maxValue = 3600L*1000; break;
		}
		// If current value > maxvalue, set to maxvalue
		if(maxValue != -1) {
			value = Math.min(value, maxValue);
		}
	}
}
