/*
 * Wraps a JIDE SyntaxStyle and forwards every shown getter, setter and font/graphics call to it,
 * so changes made through the wrapper land on the wrapped style. paintMarker has an empty body, so
 * markers drawn through this type show nothing.
 */
package it.velrotix.integration.inputtemplate.workflow.gui.swing;

import com.jidesoft.editor.SyntaxStyle;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class InputTemplateSyntaxStyle extends SyntaxStyle {

	/**
	 * Style that receives every forwarded call; it is fixed at construction.
	 */
	private final SyntaxStyle style;

	public InputTemplateSyntaxStyle(SyntaxStyle style) {
		this.style = style;
	}

	@Override
	public String toString() {
		return style.toString();
	}

	@Override
	public Color getBackground() {
		return style.getBackground();
	}

	@Override
	public int getEffect() {
		return style.getEffect();
	}

	@Override
	public Color getEffectColor() {
		return style.getEffectColor();
	}

	@Override
	public int getFontStyle() {
		return style.getFontStyle();
	}

	@Override
	public Color getForeground() {
		return style.getForeground();
	}

	@Override
	public Color getStripeColor() {
		return style.getStripeColor();
	}

	@Override
	public boolean isBold() {
		return style.isBold();
	}

	@Override
	public boolean isItalic() {
		return style.isItalic();
	}

	@Override
	public boolean isPlain() {
		return style.isPlain();
	}

	@Override
	public void setStripeColor(Color color) {
		style.setStripeColor(color);
	}

	@Override
	public void setForeground(Color color) {
		style.setForeground(color);
	}

	@Override
	public void setFontStyle(int fontStyle) {
		style.setFontStyle(fontStyle);
	}

	@Override
	public void setEffectColor(Color color) {
		style.setEffectColor(color);
	}

	@Override
	public void setEffect(int effect) {
		style.setEffect(effect);
	}

	@Override
	public void setBackground(Color color) {
		style.setBackground(color);
	}

	@Override
	public FontMetrics getFontMetrics(Font font, Graphics g) {
		return style.getFontMetrics(font, g);
	}

	@Override
	public Font getStyledFont(Font font) {
		return style.getStyledFont(font);
	}

	@Override
	public void setGraphicsFlags(Graphics graphics, Font font) {
		style.setGraphicsFlags(graphics, font);
	}

	/**
	 * The body is empty; any caller gets no drawing from it.
	 */
	public void paintMarker(Graphics graphics, int x, int y, int height, FontMetrics fm) {
	}

}
