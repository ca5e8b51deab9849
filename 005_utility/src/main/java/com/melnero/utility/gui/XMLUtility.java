/*
 * Pretty-prints an XML string by parsing it into a DOM, with external entities and external DTD
 * loading turned off, then walking from the root element. Each element starts on a new indented
 * line with its attributes, followed by comments and non-blank text. Every piece goes through
 * addString into a StringBuffer and, when enabled, into a StyledDocument with a style per kind of
 * token. On any failure the input is returned unchanged and styled output is turned off for the
 * instance; the buffer is reset per format call while the styled document keeps growing.
 */
package com.melnero.utility.gui;

import java.awt.Color;
import java.io.StringReader;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

public class XMLUtility
{
	public static final String INDENT = "    ";

	public static final String CDATA_FORMAT = "<![CDATA[%s]]>";

	public static final String TAG_NAME_STYLE = "tag-name";
	public static final String ATTRIBUTE_NAME_STYLE = "attr-name";
	public static final String ATTRIBUTE_VALUE_STYLE = "attr-value";
	public static final String COMMENT_STYLE = "comment";
	public static final String HEADER_STYLE = "header";
	public static final String TEXT_STYLE = "text";

	private boolean makeStyledDocument = false;
	private StyledDocument sd = null;
	private StringBuffer sb = new StringBuffer();
	private Style def = null;

	public XMLUtility(boolean makeStyledDocument)
	{
		this.makeStyledDocument = makeStyledDocument;

		if (makeStyledDocument)
		{
			sd = new DefaultStyledDocument();

			initStyles(sd);
		}
	}

	public StyledDocument getStyledDocument()
	{
		return sd;
	}

	private void initStyles(StyledDocument sd)
	{
		// This is the shared default style of the default StyleContext, so these font settings
		// reach everything that uses that style.
		def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

		StyleConstants.setFontFamily(def, "Courier New");
		StyleConstants.setFontSize(def, 14);

		// Every named style derives from text, which derives from def, so all share the monospaced
		// font.
		Style text = sd.addStyle(TEXT_STYLE, def);
		Style tagName = sd.addStyle(TAG_NAME_STYLE, text);
		StyleConstants.setBold(tagName, true);
		StyleConstants.setForeground(tagName, Color.BLUE);
		Style attName = sd.addStyle(ATTRIBUTE_NAME_STYLE, text);
		StyleConstants.setForeground(attName, Color.GREEN);
		Style attValue = sd.addStyle(ATTRIBUTE_VALUE_STYLE, text);
		StyleConstants.setForeground(attValue, Color.PINK);
		Style comment = sd.addStyle(COMMENT_STYLE, text);
		StyleConstants.setForeground(comment, Color.ORANGE);
		Style header = sd.addStyle(HEADER_STYLE, text);
		StyleConstants.setForeground(header, Color.DARK_GRAY);
	}

	private void removeStyles(StyledDocument sd)
	{
		sd.removeStyle(TEXT_STYLE);
		sd.removeStyle(TAG_NAME_STYLE);
		sd.removeStyle(COMMENT_STYLE);
		sd.removeStyle(ATTRIBUTE_NAME_STYLE);
		sd.removeStyle(ATTRIBUTE_VALUE_STYLE);
		sd.removeStyle(HEADER_STYLE);
	}
	
	/**
	 * Uses a throwaway instance with no styled document.
	 */
	public static String formatXml(String xml)
	{
		return (new XMLUtility(false)).format(xml);
	}

	public String format(String xml)
	{
		try
		{
			sb = new StringBuffer();
			// Only the document element is walked below, so this fixed declaration replaces any
			// prolog from the input, and comments outside the root are dropped.
			addString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", HEADER_STYLE);

			int indentLevel = 0;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs from the input
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(xml)));
			Element element = doc.getDocumentElement();
			
			formatElement(element, indentLevel);

			return sb.toString();
		}
		catch (Exception e)
		{
			// Reached on parse errors and also when the parser rejects one of the features above.
			e.printStackTrace();

			if (sd != null)
			{
				removeStyles(sd);
			}

			makeStyledDocument = false;
			sd = null;

			return xml;
		}
	}

	/**
	 * Handles elements, comments and text including CDATA sections; other node kinds, such as
	 * processing instructions, produce nothing.
	 */
	private void formatNode(Node node, int indentLevel)
	{
		if (node instanceof Element)
		{
			formatElement((Element)node, indentLevel);
		}
		else if (node instanceof Comment)
		{
			String text = node.getNodeValue();

			addString(getIndent(INDENT, indentLevel), null);
			addString("<!--", null);
			addString(text, COMMENT_STYLE);
			addString("-->", null);
		}
		else if (node instanceof Text)
		{
			String text = node.getTextContent();
			
			// Whitespace-only text is dropped, which is what discards the input's own indentation.
			if ((text != null) && (!text.trim().equals("")))
			{
				if (node instanceof CDATASection)
				{
					text = String.format(CDATA_FORMAT, text);
				}
				else
				{
					text = escape(text);
				}
			}
			else
			{
				return;
			}

			text = text.replaceAll("\n\r", " ");
			
			// Trimming places the text right after the opening tag with no surrounding whitespace.
			addString(text.trim(), TEXT_STYLE);
		}
	}

	private void formatElement(Element element, int indentLevel)
	{
		String indent = getIndent(INDENT, indentLevel);
		NodeList nodes = element.getChildNodes();
		// With a single text child the closing tag stays on the line: <a>hi</a> stays one line,
		// while <a><b/></a> puts </a> on its own indented line.
		boolean inLine = ((nodes.getLength() == 1) && (nodes.item(0) instanceof Text));

		addString("\n", null);
		getElementTagString(element, indent);

		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);

			formatNode(node, indentLevel+1);
		}

		if (element.hasChildNodes())
		{
			if (!inLine)
			{
				addString("\n", null);
				addString(indent, null);
			}

			addString("</", null);
			addString(element.getTagName(), TAG_NAME_STYLE);
			addString(">", null);
		}
	}

	private void getElementTagString(Element element, String indent)
	{
		NamedNodeMap attMap = element.getAttributes();

		addString(indent, null);
		addString("<", null);
		addString(element.getTagName(), TAG_NAME_STYLE);

		for (int i = 0; i < attMap.getLength(); i++)
		{
			Attr att = (Attr)attMap.item(i);

			addString(" ", null);
			addString(att.getName(), ATTRIBUTE_NAME_STYLE);
			addString("=", null);
			// Escaping runs before the quote replacement so the & in &quot; is not turned into
			// &amp;quot;.
			addString("\"" + escape(att.getValue()).replace("\"", "&quot;") + "\"", ATTRIBUTE_VALUE_STYLE);
		}

		// Elements with no children at all are written self-closing, e.g. <a/>.
		addString(element.hasChildNodes() ? ">" : "/>", null);
	}

	private void addString(String string, String context)
	{
		sb.append(string);

		// Any BadLocationException turns styled output off for the rest of this instance's life
		// while the buffer keeps growing.
		if (makeStyledDocument)
		{
			try
			{
				if (context != null)
				{
					sd.insertString(sd.getLength(), string, sd.getStyle(context));
				}
				else
				{
					sd.insertString(sd.getLength(), string, def);
				}
			}
			catch (BadLocationException e)
			{
				e.printStackTrace();

				makeStyledDocument = false;

				removeStyles(sd);

				sd = null;
			}
		}
	}

	private static String escape(String text)
	{
		// The & is replaced first so the entities added next aren't re-escaped: a<b&c becomes
		// a&lt;b&amp;c.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String getIndent(String indent, int level)
	{
		// Level 2 with INDENT gives eight spaces; level 0 gives an empty string.
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < level; i++)
		{
			sb.append(indent);
		}

		return sb.toString();
	}
}
