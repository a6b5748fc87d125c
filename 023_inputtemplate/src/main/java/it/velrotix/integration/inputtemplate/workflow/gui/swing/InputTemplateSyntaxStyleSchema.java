/*
 * Wraps a JIDE SyntaxStyleSchema so that style lookups return InputTemplateSyntaxStyle wrappers
 * around the wrapped schema's styles. Count and writes go straight to the wrapped schema. Each
 * lookup method caches wrappers so repeated calls with the same index return the same object.
 */
package it.velrotix.integration.inputtemplate.workflow.gui.swing;

import com.jidesoft.editor.SyntaxStyle;
import com.jidesoft.editor.SyntaxStyleSchema;

import java.util.ArrayList;
import java.util.HashMap;

public class InputTemplateSyntaxStyleSchema extends SyntaxStyleSchema {

	private final SyntaxStyleSchema schema;
	/**
	 * Wrapper cache for getStyle, keyed by index.
	 */
	private HashMap<Integer, SyntaxStyle> styleMap = new HashMap<Integer, SyntaxStyle>();
	/**
	 * Wrapper cache for getStyleByIndex, separate from styleMap, so the two methods can return
	 * different wrappers for one index.
	 */
	private ArrayList<SyntaxStyle> styleList = new ArrayList<SyntaxStyle>();

	public InputTemplateSyntaxStyleSchema(SyntaxStyleSchema schema) {
		this.schema = schema;
	}

	@Override
	public int getStyleCount() {
		return schema.getStyleCount();
	}

	@Override
	public SyntaxStyle getStyleByIndex(int index) {
		// grow the cache with empty slots so that the index is reachable
		while (styleList.size() <= index) {
			styleList.add(null);
		}
		// For example, index 3 on an empty list adds four null slots, then slot 3 is wrapped once
		// and reused.
		if (styleList.get(index) == null) {
			styleList.set(index, new InputTemplateSyntaxStyle(schema.getStyleByIndex(index)));
		}
		return styleList.get(index);
	}

	@Override
	public SyntaxStyle getStyle(int index) {
		Integer key = index;
		if (!styleMap.containsKey(key)) {
			styleMap.put(key, new InputTemplateSyntaxStyle(schema.getStyle(index)));
		}
		return styleMap.get(key);
	}

	@Override
	public void setStyleByIndex(int index, SyntaxStyle style) {
		schema.setStyleByIndex(index, style);
	}

	@Override
	public void addStyle(int index, SyntaxStyle style) {
		schema.addStyle(index, style);
	}

}
