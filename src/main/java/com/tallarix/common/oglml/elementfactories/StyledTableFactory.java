/*
 * Builds a table element into a StyledTablePanel. populateContainer empties the panel, lets its
 * init lay out the element against the context, and reports success only when at least one
 * component resulted, so an empty table yields false.
 */
package com.tallarix.common.oglml.elementfactories;

import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.widgets.StyledTablePanel;

import org.w3c.dom.Element;

public class StyledTableFactory extends AbstractReloadableContainerFactory<StyledTablePanel>
{
    public static final String TAG_NAME = "table";

    @Override
    protected StyledTablePanel createContainer()
    {
        return new StyledTablePanel();

    }

    @Override
    public boolean populateContainer(StyledTablePanel jTab, Element element, IStyledElementContext context)
            throws OGLMLException
    {
        clearContainer(jTab);
        jTab.init(element, context);
        if (jTab.getComponentCount() > 0)
            return true;
        return false;
    }

}
