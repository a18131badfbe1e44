package com.tallarix.common.oglml;

/**
 * A list attribute descriptor whose options come from either a fixed array or a provider; only one
 * of the two is set, depending on the constructor.
 */
public class ListAttributeDescriptor extends SimpleAttributeDescriptor implements IListAttributeDescriptor {
private boolean readOnly;
private String[]choices;
private IListProvider listProvider;
private boolean forceLowerCase;

/**
 * List Desc that takes the list of values directly.
 * 
 * @param attributeID
 * @param name
 * @param description
 * @param styleClass
 * @param choices
 */
public ListAttributeDescriptor(String attributeID, String name, 
		String description, String styleClass, String[] choices, boolean readOnly, boolean forceLowerCase, String sharedProperty) {
	super(attributeID, name, description, styleClass, sharedProperty);
	this.choices = choices;
	this.forceLowerCase = forceLowerCase;
	this.readOnly = readOnly;
}

/**
 * List Desc that takes a list provider.
 * 
 * @param attributeID
 * @param name
 * @param description
 * @param styleClass
 * @param listProvider
 */
public ListAttributeDescriptor(String attributeID, String name, 
		String description, String styleClass, IListProvider listProvider, boolean readOnly, boolean forceLowerCase, String sharedProperty) {
	super(attributeID, name, description, styleClass, sharedProperty);
	this.listProvider = listProvider;
	this.forceLowerCase = forceLowerCase;
	this.readOnly = readOnly;
	}
public boolean isReloadable() {
	// Reloading is supported only when the provider implements IListProvider2; a fixed choices
	// array is never reloadable.
	return listProvider instanceof IListProvider2;
	}

public void reloadOptions(IListProvider2.ListCallback callback) {
	// A null callback, or a provider that is not reloadable, makes this call a silent no-op, and
	// the callback is then never invoked.
	if (callback == null) return;
	if (listProvider instanceof IListProvider2) {
		((IListProvider2)listProvider).reloadOptions(callback);
		}
	}

@Override
public String[] getOptions() {
	// The provider takes precedence and is asked again on every call; without a provider the fixed
	// array is returned as stored.
	if (listProvider != null) 
		return listProvider.getChoices(this);
	else 
		return choices;
	}

public void setReadOnly(boolean readOnly) {
	this.readOnly = readOnly;
	}

@Override
public boolean isReadOnly() {
	return readOnly;
	}

@Override
public boolean lowerCase() {
	// Reports whether option values should be forced to lower case.
	return forceLowerCase;
	}
}
