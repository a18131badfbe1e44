package com.tallarix.common.oglml.widgets;

import com.toedter.calendar.JDayChooser;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The day choice panel (column).
 *
 */
public class AlternateDayChooser extends JDayChooser {

    /**
     * An array containing all registered listeners.
     */
    ArrayList<ActionListener> listenerList = new ArrayList<ActionListener>();
    /**
     * The ActionEvent to be fired. Created lazily and reused so we don't have to constantly re-allocate it
     */
    ActionEvent actionEvent;

      /**
     * The constructor; defines action listeners for the individual day labels.
     * @param weekOfYearVisible
     *            whether the week of year is shown
     */
    public AlternateDayChooser(boolean weekOfYearVisible) {
        super(weekOfYearVisible);

        // This depends on the superclass constructor having already created the days buttons. Each
        // button gets the "label" look and reports clicks through dayClicked.
        for (int i = 0; i < days.length; i++) {
            days[i].putClientProperty("look", "label");
            days[i].addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    dayClicked();
                }
            });
        }
    }

    /** Fire an action event
     */
    private void dayClicked() {
        // Iterate through the listeners backwards.
        for (int i = listenerList.size() - 1; i >= 0; i--) {
            if (listenerList.get(i) instanceof ActionListener) {
                // Lazily create the event:
                if (actionEvent == null) {
                    actionEvent = new ActionEvent(this, 0, "dayClicked");
                }

                listenerList.get(i).actionPerformed(actionEvent);

            }
        }

    }

    /**
     * Add a listener to listen for ActionEvents.
     *
     * @param al - Action listener to listen for change
     */
    public void addActionListener(ActionListener al) {
        // Null listeners are ignored, so dispatch can call every entry without a null check.
        if(al == null){return;}
        listenerList.add(al);
    }

    /**
     * Remove a registered listener.
     *
     * @param al - Action listener to remove
     */
    public void removeActionListener(ActionListener al) {
        listenerList.remove(al);
    }

    /**
     * Sets the foreground color of the week numbers.
     *
     * @param weekForeground - the color
     */
    public void setWeekForeground(Color weekForeground) {
        for (int i = 0; i < weeks.length; i++) {
            weeks[i].setForeground(weekForeground);
        }
    }

    /**
     * Sets the margin between the day and week numbers and the edges of their buttons, which is
     * the space between the numbers.
     *
     * @param margin - the margin
     */
    public void setNumberMargin(Insets margin) {
        // The first seven day buttons hold the day names, not numbers.
        for (int i = 7; i < days.length; i++) {
            days[i].setMargin(margin);
        }
        for (int i = 0; i < weeks.length; i++) {
            weeks[i].setMargin(margin);
        }
    }

    /**
     * Moves today, the day marked in the day chooser, to the current date and redraws the days.
     */
    public void updateToday() {
        today = (Calendar) calendar.clone();
        today.setTimeInMillis(System.currentTimeMillis());
        drawDays();
    }
}
