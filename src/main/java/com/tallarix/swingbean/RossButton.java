package com.tallarix.swingbean;

import javax.swing.JButton;

/**
 * The push button the wizard and its launchers are built on; it is a plain {@link JButton} whose look comes
 * from the installed look and feel and the styles applied to it.
 */
public class RossButton extends JButton {
	private static final long serialVersionUID = 4263270740357126405L;
}
