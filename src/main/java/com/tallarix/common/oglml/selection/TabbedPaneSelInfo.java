/*
 * Saves and restores which tab of a JTabbedPane is selected, as part of the selection-info tree
 * run through SelectionInfoFactory. persistSelectionInfo records the selected index, the selected
 * tab's title and, when the selected child implements ISelectionPersists, its ID. It then passes
 * the tab components to the default factory with the same info. restoreSelectionInfo reads those
 * keys back to pick a tab, then restores the children from that info.
 */
package com.tallarix.common.oglml.selection;

import com.tallarix.common.oglml.IMustBeClosed;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JTabbedPane;

public class TabbedPaneSelInfo extends AbstractSelectionInfoFactory {

	/**
	 * Client property key: a tabbed pane with this set to Boolean.FALSE keeps its current tab on
	 * restore, though its children are still restored.
	 */
	public static final String PROP_RESTORE_TAB = "RestoreSelection";
	
	public TabbedPaneSelInfo() {
		super(JTabbedPane.class);
	}

	@Override
	public ISelectionInfo persistSelectionInfo(Component comp, Collection<IMustBeClosed> collectionToClose) {
		
		// A component of another type yields null rather than an info object.
		if (! (comp instanceof JTabbedPane) ) {
			return null; //oops wrong method
		}
		
		JTabbedPane tabbedPane = (JTabbedPane)comp;
		
		ISelectionInfo info = new SimpleSelectionInfo();
		
		int selIndex = tabbedPane.getSelectedIndex();
		if (selIndex >= 0) {
			info.putValue("selectedIndex", selIndex);
		}
		

		Component selComp = tabbedPane.getSelectedComponent();
		if (selComp != null) {
			String name = tabbedPane.getTitleAt(tabbedPane.getSelectedIndex());
			if (name != null) {
				info.putValue("selectedName", name);
			}
		}
		
		if (selComp instanceof ISelectionPersists) {
			String selectedID = ((ISelectionPersists)selComp).getID();
			if (selectedID != null) {
				info.putValue("selectedID", selectedID);
			}
		}
		
		
		// Tab components are gathered in tab order and passed with this same info, so child state
		// is stored alongside the tab keys.
		Component[] comps = new Component[tabbedPane.getTabCount()];
		for (int i = 0; i < tabbedPane.getTabCount(); i++) {
			comps[i] = tabbedPane.getComponentAt(i);
		}
		
		SelectionInfoFactory.getDefault().persistChildInfos(comps, info, collectionToClose);
				
		return info;
	}

	@Override
	public boolean restoreSelectionInfo(Component comp, ISelectionInfo info) {
		if (comp instanceof JTabbedPane && info != null) {
			JTabbedPane tabbedPane = (JTabbedPane)comp;
	
			Integer selectedIndex = (Integer) info.getValue("selectedIndex");
			String selectedName = (String) info.getValue("selectedName");
			String selectedID = (String) info.getValue("selectedID");
			
			Component[] comps = new Component[tabbedPane.getTabCount()];
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				comps[i] = tabbedPane.getComponentAt(i);
			}
			
			// An ID match wins and stops the scan. Failing that, the first tab with a matching
			// title is used, then the saved index if it is below the tab count, then the current
			// selection. With a title match at tab 1 and an ID match at tab 3, tab 3 is chosen,
			// because the ID check runs at every index.
			if (! Boolean.FALSE.equals(tabbedPane.getClientProperty(PROP_RESTORE_TAB))) {
				
				int newSelectedIndex = -1;
				for (int i = 0; i < comps.length; i++) {
					Component childComp = comps[i];
					if (childComp != null) {
						
						if (selectedID != null) {
							if (childComp instanceof ISelectionPersists) {
								String compID = ((ISelectionPersists)childComp).getID();
								if (compID != null && compID.equals(selectedID)) {
									newSelectedIndex = i;
									break;
								}
							}
						} 
						if (selectedName != null) {
							if (selectedName.equals(tabbedPane.getTitleAt(i)) && newSelectedIndex < 0) {
								newSelectedIndex = i;
							}
						}
					}
				}
				
				if (newSelectedIndex < 0) {
					newSelectedIndex = tabbedPane.getSelectedIndex();
					if (selectedIndex != null  && selectedIndex < comps.length) {
						newSelectedIndex = selectedIndex;
					}
				} 
				
				if (tabbedPane.getTabCount() > newSelectedIndex) {
					tabbedPane.setSelectedIndex(newSelectedIndex);
				}
				
			}
			
			// Children are restored even when tab reselection was skipped, and their result is
			// what this method returns.
			return SelectionInfoFactory.getDefault().restoreChildInfos(comps, info);
		}
		return false;
	}
	


}
