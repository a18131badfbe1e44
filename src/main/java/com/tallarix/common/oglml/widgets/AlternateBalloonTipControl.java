package com.tallarix.common.oglml.widgets;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.timers.TimerValueFormat;
import com.tallarix.swingbean.formatdoc.FormattedDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.java.balloontip.BalloonTip;
import net.java.balloontip.positioners.BasicBalloonTipPositioner;
import net.java.balloontip.styles.BalloonTipStyle;

/**
 * A balloon tip control containing a formatted textfield used for editing
 * and displaying a duration in no larger than the units.  It does not
 * allow for negative values.
 *
 */
public class AlternateBalloonTipControl extends BalloonTipControl {

    /**
     * An array containing all registered listeners.
     */
    private ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();
    /**
     * The ActionEvent to be fired. Created lazily and reused so we don't have to constantly re-allocate it
     */
    private ActionEvent actionEvent;

    private FormattedDocument document;
    private TimerValueFormat format;
    private long value;
    private JTextField textField;
    private JTextField panelText;

    /** Constructor
     */
    public AlternateBalloonTipControl() {
        this(new JTextField(""), "", null);
    }

    /** Constructor
     * @param field - the text field to attach the balloon to
     * @param val - the initial text value of the editor
     * @param pattern - the format of the field: y year,
     *                  D day, H hour, m minute, s sec, S milli
     */
    public AlternateBalloonTipControl(JTextField field, String val, String pattern) {
        // A null or empty pattern falls back to hours, minutes and seconds, so the rest of the
        // constructor always has a non-empty pattern to work with.
        if (pattern == null || pattern.equals("")) {
            pattern = "HH:mm:ss";
        }

        this.format = new TimerValueFormat(pattern, true);
        this.textField = field;

        StringBuffer docFormat = new StringBuffer();

        for (int i = 0; i < pattern.length(); i++) {
            // Every time-unit letter becomes a "#" placeholder and any other character is kept as
            // a literal. For example, "HH:mm:ss" becomes "##:##:##", which is the mask
            // FormattedDocument enforces.
            if ("yDHmsSf".indexOf(pattern.charAt(i)) < 0) {
                docFormat.append(pattern.charAt(i));
            } else {
                docFormat.append("#");
            }
        }

        document = new FormattedDocument(docFormat.toString(), textField, val);
        textField.setDocument(document);
        panelText = new JTextField();

        String form = document.getFormat();

        // The balloon's own editor reuses the mask of the attached field and starts from that
        // field's current text, so both fields always show the same layout.
        panelText.setDocument(new FormattedDocument(form, panelText, textField.getText()));
        panelText.addActionListener(new ActionListener() {
            // Pressing Enter in the balloon editor commits its text. Losing focus commits it too,
            // so both paths go through updateTime.
            public void actionPerformed(ActionEvent e) { updateTime(); }
        });
        panelText.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) { panelText.selectAll(); }
            public void focusLost(FocusEvent e) { updateTime(); }
        });

        // The balloon opens from the attached text field, and createBalloonTip also anchors it
        // there.
        addTrigger(textField);
    }

    /**
     * Creates and returns the contents of the balloon tip.
     *
     * @return The balloon tip contents
     */
    @Override
    protected Component createBalloonContents() {
        return buildUI();
    }

    /**
     * Builds UI for the balloon
     *
     * @return JPanel containing the formatted text and up/down buttons
     */
    protected JPanel buildUI() {
         JPanel panel = new JPanel();

        panel.setOpaque(true);
        if(UIUtils.rossCommonLookAndFeel()) {
            panel.setBorder(BorderFactory.createLineBorder(Color.black));
        }
        // The balloon matches the field's width and adds 80 pixels of height: 20 for the labels,
        // 30 for the up row and 30 for the down row.
        panel.setPreferredSize(new Dimension(this.textField.getSize().width, this.textField.getSize().height + 80));

        // The pattern splits into one column per ":"-separated group. Labels and buttons use the
        // same array, so column i always refers to the same unit. A pattern with no ":" gives a
        // single column.
        String[] fields = format.getPattern().split(":");

        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        JPanel labels = new JPanel();

        labels.setPreferredSize(new Dimension(textField.getSize().width, 20));
        // All the rows use a grid of fields.length columns so the label, the up arrow and the down
        // arrow for each unit line up vertically.
        labels.setLayout(new GridLayout(1, fields.length));

        JLabel jl = new JLabel();

        for (int i = 0; i < fields.length; i++) {
            jl = new JLabel();
            jl.setHorizontalAlignment(JLabel.CENTER);
            jl.setText(format.getShortName(fields[i]));
            labels.add(jl);
        }

        JPanel upButtons = new JPanel();

        upButtons.setPreferredSize(new Dimension(textField.getSize().width, 30));
        upButtons.setLayout(new GridLayout(1, fields.length));

        for (int i = 0; i < fields.length; i++) {
            upButtons.add(buildButton(fields[i], true));
        }

        JPanel textPanel = new JPanel();

        textPanel.setPreferredSize(new Dimension(textField.getSize().width, textField.getSize().height));
        textPanel.setLayout(new GridLayout(1, 1));
        textPanel.add(panelText);

        JPanel bottomButtons = new JPanel();

        bottomButtons.setPreferredSize(new Dimension(textField.getSize().width, 30));
        bottomButtons.setLayout(new GridLayout(1, fields.length));

        for (int i = 0; i < fields.length; i++) {
            bottomButtons.add(buildButton(fields[i], false));
        }

        panel.add(labels);
        panel.add(upButtons);
        panel.add(textPanel);
        panel.add(bottomButtons);

        return panel;
    }

    /**
     * Converts a pattern group to the milliseconds one step is worth, judged only by its first
     * character. For example, "mm" gives 60000 and "ss" gives 1000. An unrecognised letter gives
     * 0, so its buttons do nothing. A down button gets the negated amount.
     */
    private final long fieldToTickIncrease(String field, boolean up) {
        long tickIncrease = 0;

        switch (field.charAt(0)) {
        case 'y':
            // The L suffix forces long arithmetic. 24*60*60*1000*365 is 31,536,000,000, which
            // would overflow an int. The day value of 86,400,000 still fits in an int.
            tickIncrease = 24L * 60 * 60 * 1000 * 365;
            break;
        case 'D':
            tickIncrease = 24 * 60 * 60 * 1000;
            break;
        case 'H':
            tickIncrease = 60 * 60 * 1000;
            break;
        case 'm':
            tickIncrease = 60 * 1000;
            break;
        case 's':
            tickIncrease = 1000;
            break;
        case 'S':
            tickIncrease = 1;
            break;
        case 'f':
            tickIncrease = 1;
        }

        // handle negative value
        if (!up) {
            tickIncrease *= -1;
        }

        return tickIncrease;
    }

    /**
     * Builds the up/down arrow buttons for each value in the field
     *
     * @param field - fields that this is being built for
     * @param up - flag whether this is the up or down button
     * @return JButton - the up/down button to increase the specified field value
     */
    protected JButton buildButton(String field, boolean up) {
        JButton b = new JButton();

        if(up) {
            b.setName("Button.ArrowUpLook");
            UIUtils.formatArrowButton(b, 0);
        } else {
            b.setName("Button.ArrowDownLook");
            UIUtils.formatArrowButton(b, 2);
        }

        final long tickIncrease = fieldToTickIncrease(field, up);

        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                    // Clamping at zero keeps the value non-negative. For example, at 30 s a
                    // minute-down click gives max(30000 - 60000, 0) = 0, not a negative duration.
                    value = Math.max(value + tickIncrease, 0);

                    updateLabel();
            }
        });

        return b;
    }

    /**
     * Creates a BalloonTip for a duration
     *
     * @param trigger - calling component (unused, the balloon is attached to the text field)
     * @param title - unused
     * @param contents - components to put in the balloon
     * @param offsetRect - unused
     * @return A balloon tip for a duration text field
     */
    @Override
    protected BalloonTip createBalloonTip(JComponent trigger, String title, JComponent contents, Rectangle offsetRect) {
        /* Style for the balloon */
        BalloonTipStyle style = new BalloonTipStyle() {
            // Zero insets and an empty paintBorder make the balloon draw no frame of its own, so
            // only the contents panel's border shows.
            private Insets insets = new Insets(0, 0, 0, 0);

            public void paintBorder(Component c, Graphics g, int x,
                    int y, int width, int height) {
                // Not required.
            }

            public Insets getBorderInsets(Component c) {
                return insets;
            }
        };

        // Build balloon TIP
        BalloonTip bt = new BalloonTip(this.textField, contents, style,
                BalloonTip.Orientation.RIGHT_BELOW,
                BalloonTip.AttachLocation.CENTER, 0, 0, false);

        // The attach location is fixed at 0,0 of the text field, so the balloon does not follow
        // the point that triggered it.
        BasicBalloonTipPositioner positioner = new Center_Positioner(0, 60);
        positioner.enableFixedAttachLocation(true);
        positioner.setAttachLocation(0.0F, 0.0F);
        bt.setPositioner(positioner);

        return bt;
    }

    /**
     * Opens up the balloon
     *
     * @param triggerComponent - the component that brings up the balloon (usually the text field)
     */
    @Override
    public void popup(JComponent triggerComponent) {
        super.popup(triggerComponent);

        // The balloon editor takes focus when the balloon opens. Its focus listener then selects
        // all its text, and losing focus later commits the edit.
        panelText.requestFocusInWindow();
    }

    /**
     * Get the text field reference
     */
    public JComponent getLabel() {
        return textField;
    }

    /** Notify any interested listeners about a change in value
     */
    protected void fireStateChange() {
        // Iterate through the listeners backwards.
        for (int i = listeners.size() - 1; i >= 0; i--) {
          if (listeners.get(i) instanceof ActionListener) {
              // Lazily create the event:
              if (actionEvent == null) {
                  actionEvent = new ActionEvent(this, 0, "timeChange");
              }

              listeners.get(i).actionPerformed(actionEvent);
          }
        }
    }

    /**
     * Add a listener to listen for ActionEvents.
     *
     * @param al - Action listener to listen for change
     */
    public void addActionListener(ActionListener al) {
        listeners.add(al);
    }

    /**
     * Remove a registered listener.
     *
     * @param al - Action listener to remove
     */
    public void removeActionListener(ActionListener al) {
        listeners.remove(al);
    }


    /**
     * Normalises the balloon text against the pattern before parsing. Missing groups are filled
     * with zeros, and short groups are right-padded with zeros. For example, with "HH:mm:ss",
     * input "1:5" becomes "10:50:00".
     */
    protected void updateTime() {
        String[] input = panelText.getText().split(":");
        String[] form = format.getPattern().split(":");

        // When the input has fewer groups than the pattern, the missing slots are left null so the
        // loop below fills them. Extra groups are kept and are left for the parser to handle.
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
                // An empty group becomes the pattern group with its letter replaced by zeros. For
                // example, "mm" becomes "00".
                input[i] = form[i].replace(form[i].charAt(0), '0');
            } else if (input[i].length() < form[i].length()) {
                changed = true;
                int missing = form[i].length() - input[i].length();
                for (int j = 0; j < missing; j++) {
                    input[i] = input[i] + "0";
                }
            }
        }

        if (changed) {
            panelText.setText(String.join(":", input));
        }

        try {
            // If parsing fails, the previous value is kept. Both fields are then rewritten from
            // that value, which discards the bad text.
            value = Math.max(format.parseObject(panelText.getText()), 0);
        } catch (ParseException e) {

        }

        try {
            textField.setText(format.valueToString(value));
            panelText.setText(format.valueToString(value));
        } catch (ParseException e1) {

        }

        // Listeners are notified on every commit, even when the value has not changed.
        this.fireStateChange();
    }

    /**
     * Updates the text field information
     */
    protected void updateLabel() {
          try {
            textField.setText(format.valueToString(value));
            panelText.setText(format.valueToString(value));
        } catch (ParseException e) {}

        this.fireStateChange();
    }

    public void setValue(String s) {
        try {
            // Text that cannot be parsed leaves the current value unchanged. The fields are still
            // refreshed and listeners are still notified.
            value = Math.max(format.parseObject(s), 0);
        } catch (ParseException e) {}

        updateLabel();
    }

    public String getValue() {
        try {
        return format.valueToString(value);
        } catch (ParseException e) {}

        // This returns null only when the value cannot be formatted.
        return null;
    }
}
