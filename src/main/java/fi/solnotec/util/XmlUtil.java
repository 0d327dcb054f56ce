package fi.solnotec.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reading and writing of XML DOM documents.
 */
public class XmlUtil {

  /**
   * Parses an XML document from a stream (not namespace aware) and closes the stream.
   */
  public static Document parseXML(InputStream in) throws ParserConfigurationException, SAXException, IOException {
    try {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    } finally {
      in.close();
    }
  }

  /**
   * Writes an XML document to a stream and closes the stream.
   */
  public static void serializeXML(Document doc, OutputStream out) throws TransformerException {
    try {
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    } finally {
      try {
        out.close();
      } catch (IOException e) {
        throw new TransformerException(e);
      }
    }
  }
}
