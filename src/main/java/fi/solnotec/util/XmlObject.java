package fi.solnotec.util;

import fi.solnotec.log.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of objects that are parsed from an XML DOM element and its children.
 * A new instance gets its parent first, then its own element, then each element child,
 * and onFinishParse() when its whole subtree has been parsed.
 */
public abstract class XmlObject {

  private final static String TAG = "XmlObject";

  /**
   * Gives this object the object that contains it.
   */
  public abstract void setParent(Object parent);

  /**
   * Parses the element of this object itself.
   *
   * @return this object when the tag name is the one of this object, else null
   */
  public abstract XmlObject parseElement(Element element, String tagName, Object param);

  /**
   * Parses one element child of this object's element.
   */
  public abstract boolean parseChild(Element child, String childName, Object param);

  /**
   * Signaled when this object and all of its children have been parsed.
   */
  public void onFinishParse() {
  }

  /**
   * Parses each element child of the container into an object of the given class.
   *
   * @return the parsed objects, children that did not parse are left out
   */
  public static <T extends XmlObject> T[] parseChildList(Element container, Class<T> cls, Object parent, Object param) {
    ArrayList<T> list = new ArrayList<T>();
    NodeList children = container.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        T obj = parseChildObject((Element) node, cls, parent, param);
        if (obj != null) {
          list.add(obj);
        }
      }
    }
    @SuppressWarnings("unchecked")
    T[] array = (T[]) Array.newInstance(cls, list.size());
    return list.toArray(array);
  }

  /**
   * Parses the first element child of the container that parses into an object of the given class.
   *
   * @return the object, or null if no child parsed
   */
  public static <T extends XmlObject> T parseChildListFirst(Element container, Class<T> cls, Object parent, Object param) {
    T[] list = parseChildList(container, cls, parent, param);
    return list.length > 0 ? list[0] : null;
  }

  /**
   * Parses the given element itself into a new object of the given class.
   *
   * @return the object, or null if the element is not of that class
   */
  public static <T extends XmlObject> T parseChildObject(Element element, Class<T> cls, Object parent, Object param) {
    T obj;
    try {
      obj = cls.newInstance();
    } catch (Exception e) {
      Logger.logE(TAG, "Cannot create " + cls.getName(), e);
      return null;
    }
    obj.setParent(parent);
    if (obj.parseElement(element, element.getNodeName(), param) == null) {
      return null;
    }
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node node = children.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        obj.parseChild((Element) node, node.getNodeName(), param);
      }
    }
    obj.onFinishParse();
    return obj;
  }

  /**
   * Parses a boolean: "1" and "true" (any case) are true, anything else is false.
   */
  public static boolean parseBoolean(String text) {
    return text != null && (text.trim().equals("1") || text.trim().equalsIgnoreCase("true"));
  }
}
