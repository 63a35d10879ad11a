/*
 * Turns the XML part of a decoder answer into a list of hypothesis strings in document order. The
 * parser's SAXException, a wrong root and an empty result all become IllegalArgumentException, so
 * a caller needs only one catch for bad content. Configuration and I/O errors pass through
 * unchanged.
 */
package it.quaretix.transcription;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the n-best list the decoder server sends back for one recording.
 *
 * The decoder's whole HTTP answer (UTF-8) is the decoding time in milliseconds on the first
 * line, then the XML; SendThread keeps the first line as decoder_time and passes the rest here:
 *
 * <pre>
 * 1520
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;results&gt;
 *   &lt;utterance&gt;ciao come stai&lt;/utterance&gt;
 *   &lt;utterance&gt;ciao come sta&lt;/utterance&gt;
 * &lt;/results&gt;
 * </pre>
 *
 * The root element is results; it holds one utterance element per hypothesis, best first, at
 * most the "nbests" the request asked for. Each utterance's text is taken trimmed. XML that does
 * not parse, another root element, or no utterance at all throws IllegalArgumentException,
 * which SendThread reports as not parsable.
 */
public class TranscriptionResultParser {

	public static List<String> parseResults(Reader reader) throws ParserConfigurationException, IOException {
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
		} catch (SAXException e) {
			// Only the message is carried over; the SAXException itself is not attached as the
			// cause.
			throw new IllegalArgumentException(e.getMessage());
		}
		if (!doc.getDocumentElement().getTagName().equals("results")) {
			throw new IllegalArgumentException("root element is " + doc.getDocumentElement().getTagName());
		}
		// getElementsByTagName searches all descendants, so an utterance nested below another
		// element is collected too, in document order.
		NodeList nodes = doc.getDocumentElement().getElementsByTagName("utterance");
		if (nodes.getLength() == 0) {
			throw new IllegalArgumentException("no utterance");
		}
		List<String> utterances = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++) {
			// getTextContent joins the text of all child nodes. An empty utterance gives an empty
			// string rather than being skipped.
			utterances.add(nodes.item(i).getTextContent().trim());
		}
		return utterances;
	}
}
