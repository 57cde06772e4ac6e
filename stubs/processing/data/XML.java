/*
 * Stand-in for the Processing-for-Android core library's XML element, which no registry serves.
 * It wraps an element of a parsed DOM document.
 */
package processing.data;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XML {

	private final Element element;

	public XML(Element element) {
		this.element = element;
	}

	/**
	 * The first child that getChildren(path) finds, or null.
	 */
	public XML getChild(String path) {
		XML[] children = getChildren(path);
		return children.length > 0 ? children[0] : null;
	}

	/**
	 * The children of that name; a path such as "levels/level" gives every level of every levels
	 * child.
	 */
	public XML[] getChildren(String path) {
		List<Element> found = new ArrayList<>();
		found.add(element);
		for (String name : path.split("/")) {
			List<Element> next = new ArrayList<>();
			for (Element parent : found) {
				for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
					if (node instanceof Element && node.getNodeName().equals(name))
						next.add((Element) node);
				}
			}
			found = next;
		}
		XML[] children = new XML[found.size()];
		for (int i = 0; i < children.length; i++)
			children[i] = new XML(found.get(i));
		return children;
	}

	/**
	 * null when the attribute is missing.
	 */
	public String getString(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * 0 when the attribute is missing.
	 */
	public int getInt(String name) {
		String value = getString(name);
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * 0 when the attribute is missing.
	 */
	public float getFloat(String name) {
		String value = getString(name);
		return value == null ? 0 : Float.parseFloat(value.trim());
	}

	/**
	 * The element's text.
	 */
	public String getContent() {
		return element.getTextContent();
	}
}
