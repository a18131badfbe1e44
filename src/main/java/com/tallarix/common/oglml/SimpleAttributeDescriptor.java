/*
 * Plain mutable holder for IAttributeDescriptor values. ListAttributeDescriptor extends it and
 * passes its shared property through the five-argument constructor.
 */
package com.tallarix.common.oglml;

public class SimpleAttributeDescriptor implements IAttributeDescriptor {
/**
 * Has no setter, so it is fixed at construction; with the no-argument constructor it stays null.
 */
private String sharedProperty;
private String attributeID;
private String name;
private String description;
private String styleClass;
/**
 * Leaves every field null until the setters run.
 */
public SimpleAttributeDescriptor() {
	super();
	}

public SimpleAttributeDescriptor(String attributeID, String name, 
		String description, String styleClass, String sharedProperty) {
	this.attributeID = attributeID;
	this.name = name;
	this.description = description;
	this.styleClass = styleClass;
	this.sharedProperty = sharedProperty;
	}
public String getAttributeID() {
	return attributeID;
	}
public void setAttributeID(String attributeID) {
	this.attributeID = attributeID;
}
public void setName(String name) {
	this.name = name;
	}
public void setDescription(String description) {
	this.description = description;
	}
public void setStyleClass(String styleClass) {
	this.styleClass = styleClass;
	}
public String getName() {
	return name;
	}
public String getDescription() {
	return description;
	}
public String getStyleClass() {
	return styleClass;
	}

public String getSharedProperty() {
	return sharedProperty;
	}
}
