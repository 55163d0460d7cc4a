/*
 * Parses a reply string into a DOM and returns every element below its root.
 */
package com.lorriza.leadersenggj;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Helper {
	/**
	 * The record elements under the reply's root, in document order; null when the reply can't be
	 * parsed.
	 */
	public static NodeList getXMLNodeList(String xml) {
		try {
			// "*" takes all descendants depth-first, not only direct children, which fits
			// one-level replies. An empty string fails to parse and gives null.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)))
					.getDocumentElement().getElementsByTagName("*");
		} catch (Exception e) {
			return null;
		}
	}
}
