package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.timers.TimerValueFormat;
import com.tallarix.swingbean.formatdoc.FormattedDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * A time component that presents a balloon tip that contains components to
 * change a time
 *
 */
public class TimePickerBalloon extends OverlayBalloonTipControl {

	private long value;
	private JTextField textField;
	private FormattedDocument document;
	private TimerValueFormat format;

	private ArrayList<ActionListener> listeners=new ArrayList<ActionListener>();
	private ActionEvent actionEvent;

	/**
	 * Create a default time field/editor. Uses a format of "HH:mm:ss" and
	 * an empty string initial value
	 */
	public TimePickerBalloon() {
		this(new JTextField(""), "", null);
	}

	/**
	 * Create an time field/editor
	 * @param trigger   the textfield to trigger this
	 * @param initialText  the initial text for that field
	 * @param pattern  the format to display in
	 */
	public TimePickerBalloon(JTextField trigger, String initialText, String pattern) {
		super(trigger);

		if (pattern == null || pattern.equals(""))
			pattern = "HH:mm:ss";

		format = new TimerValueFormat(pattern, true);

		// Each pattern letter that names a time unit becomes a "#" digit slot in the document
		// mask, and every other character is copied literally, so "HH:mm:ss" gives "##:##:##".
		StringBuffer docFormat = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			if ("yDHmsSf".indexOf(pattern.charAt(i)) < 0)
				docFormat.append(pattern.charAt(i));
			else
				docFormat.append("#");
		}

		// The trigger passed to the superclass is always the JTextField given to the constructor,
		// so this cast holds.
		textField = (JTextField) getTrigger();
		document = new FormattedDocument(docFormat.toString(), textField, initialText);

		textField.setDocument(document);
		// Enter and focus loss both run updateTime, so typed text is normalised and reparsed on
		// whichever happens first.
		textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateTime();
			}
		});

		textField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				textField.selectAll();
			}

			public void focusLost(FocusEvent e) {
				updateTime();
			}
		});
	}

	@Override
	protected Component createBalloonContents() {

		return buildUI();
	}

	/** Create the actual picker panel */
	protected JComponent buildUI() {

		balloon = new JPanel();
		balloon.setOpaque(true);
		if (UIUtils.rossCommonLookAndFeel()) {
			balloon.setBorder(BorderFactory.createLineBorder(Color.black));
		}
		// The balloon is sized from the text field's current size; if the field has not been laid
		// out yet, the width is zero and the height comes out as 80.
		balloon.setPreferredSize(new Dimension(textField.getSize().width, textField.getSize().height + 80));

		// One column of buttons and labels is built per ":"-separated group, so a pattern without
		// ":" gives a single column that steps by its first letter.
		String[] fields = format.getPattern().split(":");

		balloon.setLayout(new GridBagLayout());
		final JPanel labels = new JPanel();
		labels.setPreferredSize(new Dimension(textField.getSize().width, 20));
		labels.setLayout(new GridLayout(1, fields.length));

		JLabel jl = new JLabel();

		for (int i = 0; i < fields.length; i++) {
			jl = new JLabel();
			jl.setHorizontalAlignment(SwingConstants.CENTER);
			jl.setText(format.getShortName(fields[i]));
			labels.add(jl);
		}
		JPanel upButtons = new JPanel();
		upButtons.setPreferredSize(new Dimension(textField.getSize().width, 30));
		upButtons.setLayout(new GridLayout(1, fields.length));
		for (int i = 0; i < fields.length; i++) {
			upButtons.add(buildButton(fields[i], true));
		}

		JPanel bottomButtons = new JPanel();
		bottomButtons.setPreferredSize(new Dimension(textField.getSize().width, 30));
		bottomButtons.setLayout(new GridLayout(1, fields.length));
		for (int i = 0; i < fields.length; i++) {
			bottomButtons.add(buildButton(fields[i], false));
		}

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.weighty = 1;

		gbc.gridx = 0;
		gbc.gridy = 0;

		balloon.add(upButtons, gbc);
		gbc.gridy = 1;
		balloon.add(labels, gbc);
		gbc.gridy = 2;
		balloon.add(bottomButtons, gbc);

		return balloon;
	}

	/** Find out what field we are dealing with and how to increment it */
	private final long fieldToTickIncrease(String field, boolean up) {
		// Letters outside the switch leave the step at zero, so their buttons do nothing except
		// re-fire listeners.
		long tickIncrease = 0;

		switch (field.charAt(0)) {
		default:
			break;

		case 'S':
			// S and f both step by one tick, the smallest unit.
			tickIncrease = 1;
			break;

		case 'f':
			tickIncrease = 1;
			break;

		case 's':
			tickIncrease = 1000;
			break;

		case 'm':
			tickIncrease = 1000 * 60;
			break;

		case 'H':
			tickIncrease = 1000 * 60 * 60;
			break;

		case 'D':
			tickIncrease = 1000 * 60 * 60 * 24;
			break;

		case 'y':
			// The long literal keeps this product from overflowing int: one year is 31,536,000,000
			// ms. The smaller units fit in an int, since one day is 86,400,000.
			tickIncrease = 1000L * 60 * 60 * 24 * 365;
			break;
		}

		if (!up) {
			tickIncrease *= -1;
		}

		return tickIncrease;
	}

	/** Create an up or down button for the time field */
	protected JButton buildButton(String field, boolean up) {
		final JButton b = new JButton();
		if (up) {
			b.setName("Button.ArrowUpLook");
			UIUtils.formatArrowButton(b, 0);
		} else {
			b.setName("Button.ArrowDownLook");
			UIUtils.formatArrowButton(b, 2);
		}

		final long tickIncrease = fieldToTickIncrease(field, up);

		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The value is clamped at zero, so pressing down at 00:00:05 on the seconds field
				// gives 0 rather than -995.
				value = Math.max(value + tickIncrease, 0);

				updateLabel();
			}
		});

		return b;
	}

	/**
	 * Show the picker on screen
	 *
	 * @param jc
	 *            the component in the screen for the location of popup
	 */
	public void popup(JComponent jc) {
		super.popup(jc);
	}

	/** Fire any action listeners if the time changed */
	protected void fireStateChange() {
		// The loop walks backwards over the list, so listeners run newest first.
		for (int i = listeners.size() - 1; i >= 0; i--) {
			if (listeners.get(i) instanceof ActionListener) {
				// One ActionEvent is created lazily and then reused for every later notification.
				if (actionEvent == null)
					actionEvent = new ActionEvent(this, 0, "timeChange");
				listeners.get(i).actionPerformed(actionEvent);
			}
		}
	}

	/**
	 * Add an action listener to this time component
	 *
	 * @param al
	 *            the action listener to add
	 */
	public void addActionListener(ActionListener al) {
		listeners.add(al);
	}

	/**
	 * Remove an action listener from this time component
	 *
	 * @param al
	 *            the action listener to remove
	 */
	public void removeActionListener(ActionListener al) {
		listeners.remove(al);
	}

	/**
	 * Update the time fields and other things, then work out the new time
	 * value. This happens when the main "input field" textbox changes
	 */
	protected void updateTime() {
		String[] input = textField.getText().split(":");
		String[] form = format.getPattern().split(":");

		// Missing groups are padded to the pattern's length as nulls, so "12" under "HH:mm:ss"
		// becomes {"12", null, null}.
		if (input.length < form.length) {
			String[] newArr = new String[form.length];

			for (int i = 0; i < input.length; i++) {
				newArr[i] = input[i];
			}
			input = newArr;
		}

		boolean changed = false;
		for (int i = 0; i < input.length; i++) {
			if (input[i] == null || input[i].equals("")) {
				changed = true;
				// An empty group is replaced by zeros of the pattern group's length, so "mm"
				// becomes "00".
				input[i] = form[i].replace(form[i].charAt(0), '0');
			} else {
				// A short group is right-padded with zeros, so "5" in an "mm" slot becomes "50",
				// not "05".
				if (input[i].length() < form[i].length()) {
					changed = true;
					for (int j = 0; j < form[i].length() - input[i].length(); j++) {
						input[i] += "0";
					}
				}
			}
		}

		if (changed) {
			textField.setText(String.join(":", input));
		}

		// If parsing fails, the previous value is kept and the field is re-rendered from it, so
		// bad text is reverted.
		try {
			value = Math.max(format.parseObject(textField.getText()), 0);
		} catch (ParseException e) {
		}

		try {
			textField.setText(format.valueToString(value));
		} catch (ParseException e) {
		}

		// fire any action listeners
		fireStateChange();
	}

	/**
	 * Convert from a time value back into the timer string and set it as the
	 * text in the textbox. This happens when the user clicks a button on the
	 * balloon popup or a value is set
	 */
	protected void updateLabel() {
		try {
			textField.setText(format.valueToString(value));
		} catch (ParseException e) {
			// should never happen
		}

		// fire any action listeners
		fireStateChange();
	}

	/**
	 * Set the value based on a format
	 * 
	 * @param s
	 *            a String representation of the timer
	 */
	public void setValue(String s) {
		try {
			// Unparsable input leaves the value unchanged, but listeners are still fired by
			// updateLabel.
			value = Math.max(format.parseObject(s), 0);
		} catch (ParseException e) {
		}
		updateLabel();
	}

	/**
	 * Get the time value as formatted string based on the formatter
	 */
	public String getValue() {
		try {
			return format.valueToString(value);
		} catch (ParseException e) {
			// Callers must handle a null return when formatting fails.
			return null;
		}
	}
}
