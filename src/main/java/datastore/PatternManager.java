package datastore;

import gui.ErrorHandler;
import gui.ImageGenerator;
import gui.StringWrappingInfo;
import gui.TSCFont;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import path.ResPath;

import util.FileUtils;

/**
 * Manages patterns
 * 
 */
public class PatternManager {
  public static final String patternsFilename = ResPath.getPath("svg.facies_patterns");
  /**
   * Maps lc no spaces or underscores pattern names to Element's of the actual SVG pattern elements.
   * Uses a synchronized map for thread safety!
   */
  public Map patterns = Collections.synchronizedMap(new HashMap());
  protected List patternUsageHolders = Collections.synchronizedList(new Vector());
  
  public void loadDefaultPatterns() {
    readPatternsFromSVG(patternsFilename, true);
  }
  /**
   * Gets the pattern names, lowercased with all spaces and underscores removed, sorted.
   */
  public String[] getPatternNames() {
    Vector names = new Vector();
    Iterator iter = patterns.keySet().iterator();
    while (iter.hasNext()) {
      String name = (String)iter.next();
      // Keys are already normalised by readPattern, so this repeats the normalisation without
      // changing any name.
      name = name.replace(" ", "").replace("_", "").toLowerCase();
      names.add(name);
    }
    Collections.sort(names);
    String[] ret = new String[names.size()];
    names.toArray(ret);
    return ret;
  }
  public String getPatternFill(String name) {
    name = name.replace(" ", "").replace("_", "").toLowerCase();
    Object p = patterns.get(name);
    // An unknown pattern falls back to plain white, and no usage is recorded for it.
    if (p == null)
      return "white";
    // Recording the name here lets writePatternsToIG emit only the pattern definitions that were
    // actually used.
    updatePatternUsageHolders(name);
    return "url(#" + getSVGPatName(name) + ")";
  }
  public String getPatternStyle(String name) {
	  name = name.replace(" ", "").replace("_", "").toLowerCase();
	  Object p = patterns.get(name);
	  if (p == null)
		  return "stroke-width: 0.5; stroke: black; fill: white;";
	  updatePatternUsageHolders(name);
	  return "stroke-width: 0.5; stroke: black; fill: url(#" + getSVGPatName(name) + ");";
  }
  public void readPatterns(String filePath) {
    DOMParser parser = new DOMParser();
    try {
      //never fetch external entities
      parser.setEntityResolver(new EntityResolver() {
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      parser.parse(filePath);
    }
    catch (SAXException se) {
      ErrorHandler.printException(se);
      return;
    }
    catch (IOException ioe) {
      ErrorHandler.printException(ioe);
      return;
    }
    // A parse error is printed and returned on, so processing continues only with a parsed document.
    Document document = (Document)parser.getDocument();
    Element root = document.getDocumentElement();
    NodeList nl = root.getChildNodes();
    for (int nodeIndex = 0; nodeIndex < nl.getLength(); nodeIndex++) {
      Node node = nl.item(nodeIndex);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        String name = node.getNodeName();
        if (name.compareToIgnoreCase("lithologyPatterns") == 0) {
          NodeList pat_nl = node.getChildNodes();
          for (int patIndex = 0; patIndex < pat_nl.getLength(); patIndex++) {
            Node pat_node = pat_nl.item(patIndex);
            if (pat_node.getNodeType() == Node.ELEMENT_NODE) {
              String pat_name = pat_node.getNodeName();
              if (pat_name.compareToIgnoreCase("pattern") == 0)
                readPattern((Element)pat_node);
            }
          }
        }
      }
    } 
  }
  
  /**
   * Loads the pattern elements from an SVG file, searching the whole document.
   * @param filePath the path of the SVG file
   * @param jar whether this is a resource in the jar
   */
  public void readPatternsFromSVG(String filePath, boolean jar) {
    DOMParser parser = new DOMParser();
    try {
      parser.setEntityResolver(new EntityResolver() {
        // Every external entity resolves to empty input, as in readPatterns.
        public InputSource resolveEntity(java.lang.String publicId, java.lang.String systemId) 
          throws SAXException, java.io.IOException {
          return new InputSource(new StringReader(""));
        } 
      });
      InputStream is;
      if (jar)
        is = FileUtils.getInputStream(filePath);
      else {
        is = new FileInputStream(filePath);
      }
      parser.parse(new InputSource(is));
    }
    catch (SAXException se) {
      ErrorHandler.showError(se, null, "Error parsing SVG", 3);
      return;
    }
    catch (IOException ioe) {
      ErrorHandler.showError(ioe, null, "Error parsing SVG", 3);
      return;
    }
    catch (Exception e) {
      ErrorHandler.showError(e, null, "Error parsing SVG", 3);
      return;
    }
    Document document = (Document)parser.getDocument();
    Element root = document.getDocumentElement();
    scavangePatternsFromNode(root);
  }
  
  /**
   * Recursively searches the given node's child elements for elements with the tag name of pattern.
   */
  protected void scavangePatternsFromNode(Node rootNode) {
    NodeList nl = rootNode.getChildNodes();
    for (int nodeIndex = 0; nodeIndex < nl.getLength(); nodeIndex++) {
      Node node = nl.item(nodeIndex);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        String tagName = node.getNodeName();
        // A pattern element is read but not searched further, and any other element is searched
        // recursively.
        if (tagName.compareToIgnoreCase("pattern") == 0)
          readPattern((Element)node);
        else
          scavangePatternsFromNode(node);
      }
    }

    
  }
  public void readPattern(Element p) {
    String name = p.getAttribute("id");
    // A pattern without an id cannot be named by a column or referenced by a fill.
    if (name.length() == 0)
      return;
    // The id is stored under its human name, so duplicate normalised ids keep only the last
    // element read.
    patterns.put(getHumanPatName(name), p);
  }  
  /**
   * Given a "human" representation of a pattern name ("user input"), changes it to a legal SVG ID
   * name.<br/>
   * This ends up being:<br/>
   * changing any instance of a right or left paren with its encoded string (_x28_). These ids defined here are of the
   * lowercase names with spaces and underscores removed. 
   * @param humanName the "human" name (eg, with parens)
   * @return the name acceptable for an SVG element's ID attribute (eg, with parens encoded)
   */  
  public String getSVGPatName(String humanName) {
    // Spaces and underscores go before the parens are encoded, so "a(b)" becomes "a_x28_b_x29_",
    // which getHumanPatName turns back into "a(b)".
    String ret = humanName.replace(" ", "").replace("_", "").toLowerCase();
    ret = ret.replaceAll("\\)", "_x29_");
    ret = ret.replaceAll("\\(", "_x28_");
    return ret;
    
  }
  /**
   * Given an xml-encoded name of a pattern name (such as with _x28_ in place of parens) converts to
   * a human readable pattern name (literal parens).
   * @return a name acceptable for the GUI
   */
  public String getHumanPatName(String svgName) {
    String name = svgName.replaceAll("_x28_", "(");
    name = name.replaceAll("_x29_", ")");
    name = name.replace(" ", "").replace("_", "").toLowerCase();
    return name;
  }
  /**
   * Returns a Set that keeps track of what pattern names have been requested as fills.
   * Pass this Set back to writePatternsToIG(ImageGenerator, Set) to write the pattern elements out to the IG.
   * <br/>
   * Add Set to list of sets managed by this pattern manager that are updated as URL fills are requested.
   */
  public Set getPatternUsageHolder() {
    Set ret = new TreeSet(); //sorted
    patternUsageHolders.add(ret);
    return ret;
  }

  /**
   * Update the patternUsageHolders with new pattern name that was just requested
   */
  public void updatePatternUsageHolders(String patName) {  
    Iterator iter = patternUsageHolders.iterator();
    while (iter.hasNext()) {
      ((Set)iter.next()).add(patName);
    }
  }
  
  public void writePatternsToIG(ImageGenerator ig) {
    Iterator iter = patterns.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      Element pat = (Element)entry.getValue();
      String name = entry.getKey().toString();
      if (name == null || name.length() == 0)
        continue;
      // The element's id is rewritten so it matches the url(#...) reference built by
      // getPatternFill.
      pat.setAttribute("id", getSVGPatName(name));
      ig.addPattern(pat);
    }
  }
  
  public void writePatternsToIG(ImageGenerator ig, Set patternUsageHolder) {
    Iterator iter = patternUsageHolder.iterator();
    while (iter.hasNext()) {
      String name = iter.next().toString();
      Element pat = (Element)patterns.get(name);
      if (pat == null)
    	  continue;
      pat.setAttribute("id", getSVGPatName(name));
      ig.addPattern(pat);
    }
    //we used it, so remove it from our list of holders
    patternUsageHolders.remove(patternUsageHolder);
  }
  
  public SVGDocument generatePatternList() {
    ImageGenerator ig = new ImageGenerator(null, null, this);
    writePatternsToIG(ig);
    int 
      BOX_WIDTH = 200, 
      BOX_HEIGHT = 200,
      MARGIN_Y = 5, 
      MARGIN_X = 5,
      MARGIN_BOX_TEXT = 5;
    String[] patternNames = getPatternNames();
    
    StringWrappingInfo[] swi = new StringWrappingInfo[patternNames.length];
    TSCFont font = new TSCFont("Arial", 0, 12.0, Color.BLACK);
    double maxWidth = 0;
    for (int i = 0; i < patternNames.length; i++) {
      swi[i] = ig.getSWIOneLine(patternNames[i], font, 1, null);
      double width = swi[i].getWidth();
      if (width > maxWidth) maxWidth = width;
    }
    
    // Canvas width holds the swatch, a gap and the widest label between the side margins. Its
    // height is 205 per pattern.
    ig.setCanvasSize(MARGIN_X + BOX_WIDTH + MARGIN_BOX_TEXT + maxWidth + MARGIN_X, 
        swi.length * (BOX_HEIGHT + MARGIN_Y));
    
    for (int i = 0; i < swi.length; i++) {

      // Row i starts at i * 205, with the 5 margin after each 200-high box.
      double y = i * (BOX_HEIGHT + MARGIN_Y); 
      ig.drawRect(MARGIN_X, y, BOX_WIDTH, BOX_HEIGHT, getPatternStyle(patternNames[i]));
      ig.drawString(swi[i], MARGIN_X + BOX_WIDTH + MARGIN_BOX_TEXT, y, swi[i].getWidth(),  
          BOX_HEIGHT, 2);
    }
    return ig.getDocument();
  } 
}
