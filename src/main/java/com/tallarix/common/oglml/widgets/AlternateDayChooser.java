package com.tallarix.common.oglml.widgets;

import com.toedter.calendar.JDayChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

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
}
