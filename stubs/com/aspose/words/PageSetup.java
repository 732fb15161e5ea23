/*
 * Stand-in for Aspose.Words' page setup (com.aspose.words.PageSetup), served by no package registry:
 * page width and left and right margins in points, written into the section properties of the Apache
 * POI document (w:pgSz, w:pgMar, in twentieths of a point).
 */
package com.aspose.words;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PageSetup {

	private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

	private final XWPFDocument doc;

	PageSetup(XWPFDocument doc) {
		this.doc = doc;
	}

	public void setLeftMargin(double points) {
		set("pgMar", "left", points);
	}

	public void setRightMargin(double points) {
		set("pgMar", "right", points);
	}

	public void setPageWidth(double points) {
		set("pgSz", "w", points);
	}

	/** The printable width in points: page width (A4 when unset) less both margins. */
	double textWidth() {
		return get("pgSz", "w", 595) - get("pgMar", "left", 0) - get("pgMar", "right", 0);
	}

	private void set(String element, String attribute, double points) {
		element(element, true).setAttributeNS(W, "w:" + attribute, String.valueOf(Math.round(points * 20)));
	}

	private double get(String element, String attribute, double defaultPoints) {
		Element e = element(element, false);
		String value = e == null ? "" : e.getAttributeNS(W, attribute);
		return value.isEmpty() ? defaultPoints : Double.parseDouble(value) / 20;
	}

	/** The child of the section properties, made when asked for (w:pgSz goes before w:pgMar). */
	private Element element(String name, boolean create) {
		CTBody body = doc.getDocument().getBody();
		Element sect = (Element) (body.isSetSectPr() ? body.getSectPr() : body.addNewSectPr()).getDomNode();
		Node margins = null;
		for (Node n = sect.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (W.equals(n.getNamespaceURI()) && name.equals(n.getLocalName())) {
				return (Element) n;
			}
			if (W.equals(n.getNamespaceURI()) && "pgMar".equals(n.getLocalName())) {
				margins = n;
			}
		}
		if (!create) {
			return null;
		}
		Element e = sect.getOwnerDocument().createElementNS(W, "w:" + name);
		sect.insertBefore(e, "pgSz".equals(name) ? margins : null);
		return e;
	}
}
