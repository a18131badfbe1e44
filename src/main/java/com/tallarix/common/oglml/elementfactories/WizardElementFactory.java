/*
 * Handles wizard elements in one of two ways. With dialog="true", getStyledElement returns a
 * single styled OGLMLWizardLaunchingButton. Otherwise it falls back to the inherited container
 * path, where createContainer makes a RossWizard and populateContainer installs a controller built
 * from the element by OGLMLWizardControllerFactory before calling init. addBadValueLabel places
 * alert labels at the top of a wizard.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.IOGLMLAttribute;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.wizard.OGLMLWizardControllerFactory;
import com.tallarix.common.oglml.elementfactories.wizard.OGLMLWizardLaunchingButton;
import com.tallarix.common.oglml.utils.BasicIDFixer;
import com.tallarix.common.oglml.wizard.RossWizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.w3c.dom.Element;

public class WizardElementFactory extends AbstractReloadableContainerFactory<JComponent> implements IOGLMLAttribute {

    public final static String TAG_NAME = "wizard";

    @Override
    protected void clearContainer(Container container) {
        super.clearContainer(container);
    }

    @Override
    public Component[] getStyledElement(Element xmlElement, IStyledElementContext context) throws OGLMLException {
        // The dialog attribute is resolved through BasicIDFixer. Any result other than "true"
        // gives an inline wizard.
        final boolean dialog = "true".equals(BasicIDFixer.fix(xmlElement.getAttribute("dialog"),
                context));

        if (dialog) {
            Component c = new OGLMLWizardLaunchingButton(xmlElement, context);
            fixComponentStyle(xmlElement, context, c);
            return new Component[] { c };
        }
        return super.getStyledElement(xmlElement, context);
    }

    @Override
    protected JComponent createContainer() {
        return new RossWizard();
    }

    @Override
    public boolean populateContainer(JComponent container, Element element, IStyledElementContext context) throws OGLMLException {
        // Only RossWizard containers can be populated; anything else returns false.
        if (!(container instanceof RossWizard))
            return false;
        RossWizard wizard = (RossWizard) container;
        // The controller is created from this element and set on the wizard before init runs.
        wizard.setController(OGLMLWizardControllerFactory.getDefault().createController(element, context));
        wizard.init();
        return true;
    }

    @Override
    protected void addBadValueLabel(JComponent container, final JLabel alertLabel) {
        // Alert labels are added only to RossWizard containers; other containers are left
        // unchanged.
        if (!(container instanceof RossWizard))
            return;
        // The wizard's layout is replaced with BorderLayout so the alert label can sit in
        // PAGE_START above the rest.
        container.setLayout(new BorderLayout());
        container.add(alertLabel, BorderLayout.PAGE_START);
    }

}
