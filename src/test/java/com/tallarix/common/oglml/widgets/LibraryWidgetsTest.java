/*
 * Creates each widget on the event dispatch thread, shows it in a frame built by show, and drives
 * it through its buttons, text fields and dispatched mouse events. Popup visibility and values are
 * then checked. show stores the frame in the one frame field, and closeFrame disposes that frame
 * after every test, so a test calls show at most once. buttons walks containers depth first, so
 * tests pick step and day buttons by their position in that order.
 */
package com.tallarix.common.oglml.widgets;

import static com.tallarix.common.oglml.PanelFixture.onEdt;
import static com.tallarix.common.oglml.PanelFixture.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.utils.NamedChoice;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The library's controls as a program that embeds them creates them: each is put in a shown frame
 * and used through its popup and buttons.
 */
public class LibraryWidgetsTest {

	private JFrame frame;

	/** Shows the components in a frame, as a caller's window. */
	private void show(Component... comps) throws Exception {
		onEdt(() -> {
			frame = new JFrame();
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			for (Component comp : comps)
				panel.add(comp);
			frame.setContentPane(panel);
			frame.setSize(600, 400);
			frame.setVisible(true);
			return null;
		});
		// Waits because the frame becomes visible asynchronously, and the later isShowing and
		// popup checks need the components on screen.
		waitFor(() -> comps[0].isShowing());
	}

	@AfterEach
	public void closeFrame() throws Exception {
		onEdt(() -> {
			// The frame is null in tests that never call show.
			if (frame != null)
				frame.dispose();
			return null;
		});
	}

	/**
	 * Searches depth first in component order; a button's own children are not searched.
	 */
	private static List<JButton> buttons(Container container) {
		List<JButton> found = new ArrayList<JButton>();
		for (Component comp : container.getComponents()) {
			if (comp instanceof JButton)
				found.add((JButton)comp);
			else if (comp instanceof Container)
				found.addAll(buttons((Container)comp));
		}
		return found;
	}

	private static void pressAndRelease(Component comp, int clickCount) {
		long now = System.currentTimeMillis();
		// Sends a button-1 press and release at (3,3) with no modifiers; no MOUSE_CLICKED event is
		// dispatched.
		comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_PRESSED, now, 0, 3, 3, clickCount, false, MouseEvent.BUTTON1));
		comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_RELEASED, now, 0, 3, 3, clickCount, false, MouseEvent.BUTTON1));
	}

	@Test
	public void comboDatePickerPicksADayFromItsCalendar() throws Exception {
		ComboDatePicker picker = onEdt(() -> {
			ComboDatePicker p = new ComboDatePicker();
			p.setFormat(new SimpleDateFormat("yyyy-MM-dd"), TimeZone.getTimeZone("UTC"));
			// 1700000000000 ms falls on 2023-11-14 in UTC, the zone the format uses.
			p.updateDate(new Date(1700000000000L));
			// Keeps the label text in step with the calendar, which the 2023-11-21 check after
			// picking a day depends on.
			p.getCalendar().addPropertyChangeListener("calendar", e -> p.updateLabelText());
			return p;
		});
		assertEquals("2023-11-14", picker.getLabelContents());
		show(picker.getComboControl());

		onEdt(() -> {
			picker.getBalloonTip().getButton().doClick();
			return null;
		});
		assertTrue(picker.getBalloonTip().isPopupVisible());
		// Only the visible "21" button is clicked, so any hidden button with the same text is
		// skipped.
		onEdt(() -> {
			for (JButton day : buttons(picker.getCalendar().getDayChooser().getDayPanel()))
				if ("21".equals(day.getText()) && day.isVisible())
					day.doClick();
			return null;
		});
		// Picking a day closes the popup as well as setting the date.
		assertFalse(picker.getBalloonTip().isPopupVisible());
		assertEquals(21, picker.getCalendar().getCalendar().get(Calendar.DAY_OF_MONTH));
		assertEquals("2023-11-21", picker.getLabelContents());
	}

	@Test
	public void comboTimePickerStepsFieldsAndTakesTypedTime() throws Exception {
		JTextField field = new JTextField(8);
		ComboTimePicker picker = onEdt(() -> new ComboTimePicker(field, "left", "HH:mm:ss", "-1"));
		List<String> changes = new ArrayList<String>();
		picker.addActionListener(e -> changes.add(picker.getValue()));
		show(picker.getComboControl());

		onEdt(() -> {
			picker.setValue("01:02:03");
			picker.getBalloonTip().getButton().doClick();
			List<JButton> steps = buttons(picker.getBalloonTip().getBalloonContents());
			// From 01:02:03, the result 02:02:02 shows that button 0 raises the hour and button 5
			// lowers the seconds.
			steps.get(0).doClick();
			steps.get(5).doClick();
			return null;
		});
		assertEquals("02:02:02", picker.getValue());

		onEdt(() -> {
			// Each short part becomes the first digit of its two-digit field, so 3:4:5 is read as
			// 30:40:50, and the listener sees that value.
			field.setText("3:4:5");
			field.postActionEvent();
			return null;
		});
		assertEquals("30:40:50", picker.getValue());
		assertEquals("30:40:50", field.getText());
		assertEquals("30:40:50", changes.get(changes.size() - 1));

		JTextField hourField = new JTextField(8);
		// 3600000 ms is one hour, the maximum this picker accepts.
		ComboTimePicker oneHour = onEdt(() -> new ComboTimePicker(hourField, "left", "HH:mm:ss", "3600000"));
		onEdt(() -> {
			// Four parts for three fields would exceed one hour, so the value is held at the
			// maximum, 01:00:00.
			hourField.setText("2:3:4:5");
			hourField.postActionEvent();
			return null;
		});
		assertEquals("01:00:00", oneHour.getValue(), "typed time past its fields and over the maximum");

		// A picker built with no arguments starts at zero.
		assertEquals("00:00:00", onEdt(() -> new ComboTimePicker().getValue()));
	}

	@Test
	public void timePickerBalloonStepsAndTakesTypedTime() throws Exception {
		JTextField field = new JTextField(8);
		TimePickerBalloon picker = onEdt(() -> new TimePickerBalloon(field, "", "HH:mm:ss"));
		show(field);

		onEdt(() -> {
			// "1:5" fills hours and minutes as 10 and 50, and the missing seconds default to 00.
			field.setText("1:5");
			field.postActionEvent();
			return null;
		});
		assertEquals("10:50:00", picker.getValue());

		onEdt(() -> {
			picker.popup(field);
			// Button 1 raises the minutes from 50 to 51 and writes the result back to the field,
			// while the popup stays open.
			buttons(picker.getBalloonContents()).get(1).doClick();
			return null;
		});
		assertTrue(picker.isPopupVisible());
		assertEquals("10:51:00", field.getText());
	}

	@Test
	public void alternateBalloonTipControlEditsTheTimeInItsBalloon() throws Exception {
		JTextField field = new JTextField(8);
		AlternateBalloonTipControl control = onEdt(() -> new AlternateBalloonTipControl(field, "", "mm:ss"));
		List<String> changes = new ArrayList<String>();
		control.addActionListener(e -> changes.add(control.getValue()));
		show(field);

		onEdt(() -> {
			control.popup(field);
			JTextField inner = null;
			// The balloon's third child holds the inner time field; the loop keeps its last
			// component and casts it.
			for (Component comp : ((Container)control.getBalloonContents().getComponent(2)).getComponents())
				inner = (JTextField)comp;
			inner.setText("5:3");
			inner.postActionEvent();
			return null;
		});
		assertTrue(control.isPopupVisible());
		assertEquals("50:30", field.getText());

		onEdt(() -> {
			List<JButton> steps = buttons(control.getBalloonContents());
			steps.get(0).doClick();
			// Button 0 raises the minutes from 50 to 51 and button 3 lowers the seconds from 30 to
			// 29, and the listener sees the final value.
			steps.get(3).doClick();
			return null;
		});
		assertEquals("51:29", control.getValue());
		assertEquals("51:29", changes.get(changes.size() - 1));
	}

	@Test
	public void overlayBalloonTipControlShowsItsBalloonFromTheTrigger() throws Exception {
		JTextField trigger = new JTextField(10);
		OverlayBalloonTipControl control = onEdt(() -> new OverlayBalloonTipControl(trigger) {
			@Override
			protected Component createBalloonContents() {
				// The subclass supplies the contents by assigning the inherited balloon field and
				// returning it.
				balloon = new JLabel("over");
				return balloon;
			}
		});
		show(trigger);

		onEdt(() -> {
			pressAndRelease(trigger, 1);
			return null;
		});
		assertTrue(control.isPopupVisible());
		assertTrue(control.getBalloonContents().isShowing());
		onEdt(() -> {
			// A second press on the trigger closes the balloon the first press opened.
			pressAndRelease(trigger, 1);
			return null;
		});
		assertFalse(control.isPopupVisible());
	}

	@Test
	public void comboTreeShowsThePickedNodeAndClosesOnALeaf() throws Exception {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
		DefaultMutableTreeNode leaf = new DefaultMutableTreeNode("camera 2");
		root.add(new DefaultMutableTreeNode("camera 1"));
		root.add(leaf);
		JTree tree = onEdt(() -> new JTree(root));
		ComboTree combo = onEdt(() -> new ComboTree(tree));
		show(combo.getComboControl());

		onEdt(() -> {
			combo.getBalloonTip().getButton().doClick();
			// Selecting a node while the popup is open updates the label but leaves the popup
			// open.
			TreePath path = new TreePath(leaf.getPath());
			tree.setSelectionPath(path);
			tree.scrollPathToVisible(path);
			return null;
		});
		assertTrue(combo.getBalloonTip().isPopupVisible());
		assertEquals("camera 2", combo.getLabel().getText());

		onEdt(() -> {
			// Presses with click counts 1 and then 2 form a double click just inside the leaf's
			// row, which closes the popup.
			java.awt.Rectangle row = tree.getPathBounds(new TreePath(leaf.getPath()));
			long now = System.currentTimeMillis();
			for (int clicks = 1; clicks <= 2; clicks++)
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, now, 0, row.x + 2, row.y + 2, clicks, false, MouseEvent.BUTTON1));
			return null;
		});
		assertFalse(combo.getBalloonTip().isPopupVisible());
	}

	@Test
	public void popupMenuButtonRunsTheChosenAction() throws Exception {
		PopupMenuButton button = onEdt(() -> new PopupMenuButton());
		List<String> ran = new ArrayList<String>();
		onEdt(() -> {
			button.addAction(null, "First", () -> ran.add("first"));
			button.addSeparator();
			// Menu children are First at index 0, the separator at 1 and Second at 2, so only
			// "second" runs.
			button.addAction(null, "Second", e -> ran.add("second"));
			return null;
		});
		show(button);

		onEdt(() -> {
			button.doClick();
			return null;
		});
		assertTrue(button.getMenu().isShowing());
		onEdt(() -> {
			((JMenuItem)button.getMenu().getComponent(2)).doClick();
			return null;
		});
		assertEquals(List.of("second"), ran);

		onEdt(() -> {
			// Clicking the button while its menu is showing hides the menu.
			button.doClick();
			return null;
		});
		assertFalse(button.getMenu().isShowing());
	}

	@Test
	public void itemRenderReportsBodyAndContextClicks() throws Exception {
		List<String> clicks = new ArrayList<String>();
		ItemRender<String> item = onEdt(() -> {
			new ItemRender<String>();
			return new ItemRender<String>("cam-1", ItemRender.getArrowIcon(), "Camera", ItemRender.getDividerIcon(), ItemRender.getElipsisIcon());
		});
		item.setListener(new ItemRender.ItemSelectionListener<String>() {
			public void primaryClick(String obj) {
				clicks.add("primary " + obj);
			}

			public void contextClick(String obj) {
				clicks.add("context " + obj);
			}
		});
		show(item);

		onEdt(() -> {
			for (Component comp : item.getComponents())
				pressAndRelease(comp, 1);
			return null;
		});
		assertEquals(3, item.getComponentCount());
		// Of the three parts, two report a primary click and one reports a context click.
		assertEquals(2, clicks.stream().filter("primary cam-1"::equals).count());
		assertTrue(clicks.contains("context cam-1"));
	}

	@Test
	public void styledListCellRendererFormatsByTheChoiceName() throws Exception {
		// The "<fg#ff0000>" suffix of the choice name sets the foreground and is removed from the
		// shown text.
		JList<Object> list = onEdt(() -> new JList<Object>(new Object[] { new NamedChoice("v1", "Red one<fg#ff0000>"), "" }));
		StyledListCellRenderer renderer = onEdt(() -> new StyledListCellRenderer());

		JLabel red = onEdt(() -> (JLabel)renderer.getListCellRendererComponent(list, list.getModel().getElementAt(0), 0, false, false));
		assertEquals("Red one", red.getText());
		assertEquals(new Color(0xff0000), red.getForeground());

		// An empty entry still measures more than 5 pixels high, keeping the height of a line.
		int emptyHeight = onEdt(() -> renderer.getListCellRendererComponent(list, "", 1, false, false).getPreferredSize().height);
		assertTrue(emptyHeight > 5, "an empty entry keeps the height of a line: " + emptyHeight);
	}
}
