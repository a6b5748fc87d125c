/*
 * Describes the argument fields of a plugin as introspection parameters. The constructor creates
 * one category, named after the plugin, under both the input and the output root. It then adds a
 * separately built PARAMETER to each side for every enabled ArgField and skips disabled ones. The
 * output category is protected so that subclasses can add output-only entries once this
 * constructor has finished.
 */
package it.velrotix.integration.trainer.workflow.introspection;

import it.velrotix.frontier.plugins.ArgField;
import it.velrotix.frontier.plugins.DefaultPlugIn;
import it.velrotix.integration.utils.parameterchooser.introspector.PartialIntrospectionBuilder;

import java.util.ArrayList;

import org.w3c.dom.Element;

public class PluginsPartialIntrospectionBuilder extends PartialIntrospectionBuilder {

    public static final String PLUGINS_CATEGORY_NAME = "PLUGINS";
    public static final String PLUGINS_ICON_KEY = "doe.icon";
    private static final String PLUGIN_PROPERTIES_ICON_KEY = "plugins.icon";
    private static final String PLUGIN_PROPERTY_ICON_KEY = "plugin.property.icon";
    private final Element inputPluginCategory;
    protected final Element outputPluginCategory;

    public PluginsPartialIntrospectionBuilder(final DefaultPlugIn newDesignProjectPlugin, final String newIconKey) {
        super(PLUGINS_CATEGORY_NAME, newIconKey);

        this.inputPluginCategory = this.createCategory(newDesignProjectPlugin.fpi_getPlugInName(),
                                                       newDesignProjectPlugin.fpi_getPlugInClassName(),
                                                       PLUGIN_PROPERTIES_ICON_KEY);
        this.appendElement(this.inputPluginCategory, this.inputCategoryElement);

        this.outputPluginCategory = this.createCategory(newDesignProjectPlugin.fpi_getPlugInName(),
                                                        newDesignProjectPlugin.fpi_getPlugInClassName(),
                                                        PLUGIN_PROPERTIES_ICON_KEY);
        this.appendElement(this.outputPluginCategory, this.outputCategoryElement);


        // The list is raw, so each entry is cast to ArgField; an entry of any other type would
        // throw ClassCastException.
        final ArrayList<?> argFields = newDesignProjectPlugin.getArgFields();
        for (final Object field : argFields) {
            final ArgField argField = (ArgField) field;
            if (argField.isEnabled()) {
                this.appendElement(this.createElementForField(argField), this.inputPluginCategory);
                // createElementForField is called once per side, so the two trees never share a
                // node.
                this.appendElement(this.createElementForField(argField), this.outputPluginCategory);
            }
        }
    }

    /**
     * Each field becomes a PARAMETER keyed by the field's key, with its datatype derived from the
     * argument value and a VALUE child holding that value through String.valueOf, so a null
     * argument becomes the text "null".
     */
    protected Element createElementForField(final ArgField newField) {

        final Element arg = this.introspection.createElement("PARAMETER");
        arg.setAttribute("icon", PLUGIN_PROPERTY_ICON_KEY);
        arg.setAttribute("name", newField.getKey());
        arg.setAttribute("label", newField.getLabel());
        arg.setAttribute("datatype", this.getDataTypeFromValue(newField.getArg()));

        final Element valueElem = this.introspection.createElement("VALUE");
        valueElem.setAttribute("name", "value");
        valueElem.setTextContent(String.valueOf(newField.getArg()));

        this.appendElement(valueElem, arg);

        return arg;
    }


    /**
     * Double or Integer gives "scalar", Boolean gives "string;scalar", and anything else,
     * including null, Long or Float, stays "string".
     */
    private String getDataTypeFromValue(final Object newValue) {

        String dataType = "string";

        if (newValue instanceof Double || newValue instanceof Integer) {
            dataType = "scalar";
        } else if (newValue instanceof Boolean) {
            dataType = dataType + ";scalar";
        }
        return dataType;
    }
}
