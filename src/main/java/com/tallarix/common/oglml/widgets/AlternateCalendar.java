package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;
import com.toedter.calendar.JCalendar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/** This extends the JCalendar component for the sole purpose of adding an actionPerformed to it when something in the day chooser is changed
 *
 */
public class AlternateCalendar extends JCalendar {

    /**
     * An array containing all registered listeners.
     */
    ArrayList<ActionListener> listenerList = new ArrayList<ActionListener>();
    /**
     * The ActionEvent to be fired. Created lazily and reused so we don't have to constantly re-allocate it
     */
    ActionEvent actionEvent;


    /**
     * Height of the day chooser in the touch UI
     */
    private static final Integer MAXIMUM_DAYCHOOSER_HEIGHT = 164;


    /**
     * Constructor adds action listeners to the day panel
     */
    public AlternateCalendar() {
        super();

        // This replaces the day chooser built by the superclass so day clicks can be reported as
        // actions. The month and year choosers are relinked below because they still point at the
        // old instance.
        this.dayChooser = new AlternateDayChooser(weekOfYearVisible);
        this.dayChooser.addPropertyChangeListener(this);

        // hook the month and year choosers up to the new day chooser
        this.monthChooser.setDayChooser(this.dayChooser);
        this.monthChooser.addPropertyChangeListener(this);
        this.yearChooser.setDayChooser(this.dayChooser);
        this.yearChooser.addPropertyChangeListener(this);

        // add the new day chooser to the panel
        this.add(this.dayChooser, BorderLayout.CENTER);
        this.setOpaque(true);
        // This is always true here, because the field was just assigned an AlternateDayChooser.
        if(this.dayChooser instanceof AlternateDayChooser) {
            ((AlternateDayChooser) this.dayChooser).addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    dayClicked();
                }
            });
        }
        // In the touch UI, the day chooser's height is capped and its preferred width is kept.
        if(UIUtils.isTouchUI()){
            dayChooser.setPreferredSize(new Dimension((int)dayChooser.getPreferredSize().getWidth(),MAXIMUM_DAYCHOOSER_HEIGHT));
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
        // Null listeners are ignored, so dispatch never has to skip null entries.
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
     * The day chooser, which the constructor made an AlternateDayChooser.
     */
    @Override
    public AlternateDayChooser getDayChooser() {
        return (AlternateDayChooser) dayChooser;
    }

    /**
     * Moves the day marked as today to the current date.
     */
    public void updateToday() {
        getDayChooser().updateToday();
    }


}
