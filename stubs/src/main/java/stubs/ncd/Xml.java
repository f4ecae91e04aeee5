// Stand-in for the regional node (NCD): XML helpers of the node stand-in (lenient reading by local
// name, ASCII-only writing so every charset the API decodes with reads the same text).
package stubs.ncd;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class Xml {
	private Xml() {
	}

	/** Parses from characters, so any encoding="" in the declaration is ignored. */
	static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setExpandEntityReferences(false);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder b = f.newDocumentBuilder();
		b.setErrorHandler(null);
		return b.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
	}

	static String name(Node n) {
		String l = n.getLocalName();
		return l != null ? l : n.getNodeName().replaceFirst("^.*:", "");
	}

	static List<Element> children(Element e) {
		List<Element> r = new ArrayList<Element>();
		for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) r.add((Element) n);
		return r;
	}

	/** Child path by local names, e.g. "infopeticion/idTransaccion"; null when missing. */
	static Element path(Element e, String path) {
		for (String p : path.split("/")) {
			Element next = null;
			for (Element c : children(e))
				if (name(c).equals(p)) { next = c; break; }
			if (next == null) return null;
			e = next;
		}
		return e;
	}

	/** First descendant (depth first, e itself excluded) with this local name; null when missing. */
	static Element any(Element e, String local) {
		for (Element c : children(e)) {
			if (name(c).equals(local)) return c;
			Element d = any(c, local);
			if (d != null) return d;
		}
		return null;
	}

	static String text(Element e) {
		return e == null ? null : e.getTextContent().trim();
	}

	/** Text of a child path, "" when missing. */
	static String text(Element e, String path) {
		String t = text(path(e, path));
		return t == null ? "" : t;
	}

	/** Text of the first descendant with this local name, "" when missing. */
	static String anyText(Element e, String local) {
		String t = text(any(e, local));
		return t == null ? "" : t;
	}

	/** anyText of a field the request must carry: the node's format error (200) when it is missing. */
	static String requerido(Element e, String local) throws Fallo {
		String t = anyText(e, local);
		if (t.isEmpty()) throw Fallo.ncd(Fallo.FORMATO, "Formato de mensaje incorrecto: falta " + local);
		return t;
	}

	static String attr(Element e, String local) {
		if (e.hasAttributeNS("http://www.w3.org/2001/XMLSchema-instance", local))
			return e.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", local);
		return e.getAttribute(local);
	}

	/** Escapes markup and writes every non-ASCII character as a numeric reference. */
	static String esc(String s) {
		if (s == null) return "";
		StringBuilder b = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); ) {
			int c = s.codePointAt(i);
			i += Character.charCount(c);
			if (c == '&') b.append("&amp;");
			else if (c == '<') b.append("&lt;");
			else if (c == '>') b.append("&gt;");
			else if (c == '"') b.append("&quot;");
			else if (c > 126 || (c < 32 && c != '\n' && c != '\r' && c != '\t')) b.append("&#").append(c).append(';');
			else b.append((char) c);
		}
		return b.toString();
	}

	/** Small writer: no namespaces on content elements (the API's dom4j XPaths need that). */
	static final class W {
		private final StringBuilder b = new StringBuilder();

		W open(String tag, String... attrs) {
			b.append('<').append(tag);
			for (int i = 0; i + 1 < attrs.length; i += 2)
				b.append(' ').append(attrs[i]).append("=\"").append(esc(attrs[i + 1])).append('"');
			b.append('>');
			return this;
		}

		W close(String tag) {
			b.append("</").append(tag).append('>');
			return this;
		}

		/** Element with text; skipped when the value is null. */
		W el(String tag, Object value) {
			if (value != null) b.append('<').append(tag).append('>').append(esc(String.valueOf(value))).append("</").append(tag).append('>');
			return this;
		}

		W raw(String xml) {
			b.append(xml);
			return this;
		}

		@Override
		public String toString() {
			return b.toString();
		}
	}
}
