package datastore.loader;

/**
 * Token literal values and constants.
 */
public interface RichTextParserConstants {

  // End of File.
  int EOF = 0;
  // RegularExpression Id.
  int WHITESPACE = 1;
  // RegularExpression Id.
  int STRING = 2;
  // RegularExpression Id.
  int QUOTE = 3;
  // Lexical state.
  int DEFAULT = 0;
  // Literal token values.
  String[] tokenImage = {
    "<EOF>",
    "<WHITESPACE>",
    "<STRING>",
    "<QUOTE>",
    "\"<\"",
    "\">\"",
    "\"/\"",
    "\"=\"",
  };

}
