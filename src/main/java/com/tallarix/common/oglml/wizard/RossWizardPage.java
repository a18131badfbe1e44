/*
 * Swing panel that shows a header message above a card area holding one content component per page
 * index. Each component is added under the decimal string of its index, and showContentComponentAt
 * looks up the same string. A component must therefore be added before its index can be shown.
 */
package com.tallarix.common.oglml.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class RossWizardPage extends JPanel {

    private static final long serialVersionUID = 8654418418921417807L;

    private JPanel headerPanel;
    private JPanel contentPanel;
    private JLabel messageLabel = new JLabel();

    public RossWizardPage() {
        messageLabel.setBorder(new EmptyBorder(10, 20, 10, 20));

        headerPanel = new JPanel();
        headerPanel.setLayout(new BorderLayout());

        headerPanel.add(messageLabel, BorderLayout.WEST);

        contentPanel = new JPanel();
        contentPanel.setLayout(new CardLayout());

        setLayout(new BorderLayout());
        setOpaque(true);
        setBackground(UIManager.getColor("Color.wizardPageBG"));

        add(headerPanel, BorderLayout.NORTH);
        add(contentPanel, BorderLayout.CENTER);
    }

    public String getMessage() {
        return messageLabel.getText();
    }

    public void setMessage(String newMessage) {
        messageLabel.setText(newMessage);
    }

    public void setContentComponent(Component comp, int index) {
        contentPanel.add(comp, Integer.toString(index));
        // Revalidate and repaint so that a card added while the panel is on screen is laid out and
        // drawn.
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    public void showContentComponentAt(int index) {
        CardLayout cl = (CardLayout) contentPanel.getLayout();
        // An index with no card added under it leaves the current card shown.
        cl.show(contentPanel, Integer.toString(index));
    }

}
