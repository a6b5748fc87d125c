package it.velrotix.integration.sfe.proprs;

import it.velrotix.util.props.Property;
import it.velrotix.util.props.renderer.DefaultPropertyRenderer;

/**
 * Draws an input parameter of the SFE node: the name of the SFE variable the port stands for, that
 * the SFE parameter editor chose, with the name as tooltip too (the column may be too narrow for it).
 */
public class SFEParameterRenderer extends DefaultPropertyRenderer
{
    private static final long serialVersionUID = 1L;

    /* (non-Javadoc)
     * @see it.velrotix.util.props.renderer.DefaultPropertyRenderer#setValue(java.lang.Object)
     */
    protected void setValue(Object value)
    {
        super.setValue(value);
        String text = getText((Property) value);
        setToolTipText(text == null || text.isEmpty() ? null : text);
    }
}
