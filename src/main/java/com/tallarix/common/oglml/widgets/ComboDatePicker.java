package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;
import com.toedter.calendar.JCalendar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ComboDatePicker {
	
	// GUI components
	private AlternateCalendar datePicker;
	private ComboBalloonTipControl popup;
	private DateFormat df;
	
	// related properties
	private boolean editable = true;
	
	public ComboDatePicker()
	{
		this(new JTextField(""));
	}
	
	/**
	 * Creates a date picker combo that uses the given component as its label
	 */
	public ComboDatePicker(JComponent _label)
	{
		//define datePicker
		datePicker = new AlternateCalendar();

		// Setup the label (can pop up when clicked, but can't be typed into)
		_label.putClientProperty("w.keyboard", "disabled");
		
		//render the popup
		popup = new ComboBalloonTipControl(_label)
		{
			@Override
			protected Component createBalloonContents() 
			{
				return datePicker;
			}
			
			@Override
			public void popup(JComponent trigger) {
				// The calendar's notion of today is refreshed before every display, so a
				// long-lived picker does not show a stale day.
				datePicker.updateToday();
				
				super.popup(trigger);
			}
		};
		
		// Any action from the calendar, such as picking a day, closes the popup.
		datePicker.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				popup.hide();
			}
		});

		// Clear out the border and background of the days
		datePicker.getDayChooser().setDecorationBackgroundVisible(false);
		datePicker.getDayChooser().setDecorationBordersVisible(false);
		


		// At this point, everything for the classic is set
		if(UIUtils.isClassicUI()) {
			datePicker.setBackground(Color.LIGHT_GRAY);
			datePicker.setForeground(UIManager.getColor("Color.legacy.foreground"));
			datePicker.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
			// Classic UI keeps the bevelled look and skips all the themed colors and margins
			// below.
			return;
		}		
		

		
		// A new Color is built from the RGB value, copying the UIManager color into a plain Color.
		// This throws if the key is missing from the defaults.
		Color daysOfWeekColor = new Color(UIManager.getColor("Color.calendar.daysofweek").getRGB());		
		// Format datepicker backgrounds/foregrounds and spacing
		datePicker.setBackground(UIManager.getColor("Color.tabbg"));
		// Set the border
		datePicker.setBorder(new CompoundBorder(BorderFactory.createLineBorder(UIManager.getColor("Color.inputbg"),1), new EmptyBorder(4,4,4,4)));		
		// Day numbers and months and years
		datePicker.getYearChooser().setForeground(Color.WHITE);

		// Day headers
		datePicker.getDayChooser().setWeekdayForeground(daysOfWeekColor);
		// Sundays use the same color as the other days of the week
		datePicker.getDayChooser().setSundayForeground(daysOfWeekColor);
		// Numbers of the weeks
		datePicker.getDayChooser().setWeekForeground(daysOfWeekColor);
		// Space between each day
		datePicker.getDayChooser().setNumberMargin(new Insets(7,5,7,5));
		// Add some margin so that the days are padded relative to their container
		datePicker.getMonthChooser().setBorder(new EmptyBorder(0,0,0,4));
		datePicker.getDayChooser().setBorder(new EmptyBorder(0,4,0,0));
		//Force this to re-init stuff after making a change
		datePicker.invalidate();
		
		
		//set the default background color of the popup
		popup.getLabel().setBackground(UIManager.getColor("Color.inputbg"));
	}

	/**
	 * Returns a reference to the component used to trigger the combo popup
	 */
	public JComponent getComboControl() {
		return popup.getComboControl();
	}
	
	/**
	 * Returns a reference to the label component used as a readout for the combo control
	 */
	public JComponent getLabelComponent() {
		return popup.getLabel();
	}
	
	/**
	 * Returns the displayed contents of the label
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
	public ComboBalloonTipControl getBalloonTip() 
	{
		return popup;
	}

	public JCalendar getCalendar()
	{
		return this.datePicker;
	}
	
	/**
	 * return whether or not this date value can be changed by the user
	 */
	public boolean isEditable() {
		return editable;
	}
	
	/**
	 * set whether or not the date can be changed by the user 
	 */
	public void setEditable(boolean editable) {
		this.editable = editable;
		getLabelComponent().setEnabled(editable);
		getComboControl().setEnabled(editable);
	}
	
	/**
	 * helper function to set format of DateFormat and Timezone
	 */
	public void setFormat(DateFormat _df, TimeZone tz){
		this.df = _df;
		// This sets the zone on the caller's DateFormat object itself. A null format throws here.
		this.df.setTimeZone(tz);
		// The calendar and the formatter share one zone, so the shown text matches the chosen day.
		datePicker.getCalendar().setTimeZone(tz);
		updateLabelText();
	}
	
	/**
	 * external function used to set the date 
	 */
	public void updateDate(Date d){
		datePicker.setDate(d);
		updateLabelText();
	}
	
	
	/**
	 * function used to update the label text
	 */
	public void updateLabelText(){
		// Get the current label type and render as
		// appropriate.
		JComponent _label =	popup.getLabel();
		if(_label instanceof JLabel) {
			((JLabel)_label).setText(df.format(datePicker.getDate()));
		} else if(_label instanceof JTextArea) {
			((JTextArea)_label).setText(df.format(datePicker.getDate()));
		} else if(_label instanceof JTextField) {
			((JTextField)_label).setText(df.format(datePicker.getDate()));
		}

	}

}
