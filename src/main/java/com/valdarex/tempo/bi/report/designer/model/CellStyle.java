package com.valdarex.tempo.bi.report.designer.model;

/**
 * 单元格样式：对齐、字体、颜色、边框、宽高(像素)。新建的样式即表格的默认样式(见 GlobalStyleBuilder)。
 */
public class CellStyle {

	private String textAlign = "left";

	private String verticalAlign = "middle";

	/** 自定义边框的 CSS 声明 */
	private String udfBorderHtmlStyle;

	private String fontFamily = "Microsoft YaHei";

	private String fontSize = "12px";

	private String fontWeight = "normal";

	private String fontStyle = "normal";

	private String textDecoration = "none";

	private String color = "#333333";

	private String backgroundColor = "#ffffff";

	private Integer width = 90;

	private Integer height = 25;

	public String getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	public String getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public String getUdfBorderHtmlStyle() {
		return udfBorderHtmlStyle;
	}

	public void setUdfBorderHtmlStyle(String udfBorderHtmlStyle) {
		this.udfBorderHtmlStyle = udfBorderHtmlStyle;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getFontWeight() {
		return fontWeight;
	}

	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}

	public String getFontStyle() {
		return fontStyle;
	}

	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}

	public String getTextDecoration() {
		return textDecoration;
	}

	public void setTextDecoration(String textDecoration) {
		this.textDecoration = textDecoration;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	/** the font size in points without its unit, e.g. 12 for "12px" */
	public int getIntegerFontSize() {
		String digits = fontSize == null ? "" : fontSize.replaceAll("[^0-9.]", "");
		return digits.isEmpty() ? 12 : (int) Math.round(Double.parseDouble(digits));
	}
}
