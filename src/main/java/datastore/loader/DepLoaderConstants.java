package datastore.loader;

/**
 * Token literal values and constants.
 */
public interface DepLoaderConstants {

  // End of File.
  int EOF = 0;
  // RegularExpression Id.
  int DIGIT = 4;
  // RegularExpression Id.
  int CHAR = 5;
  // RegularExpression Id.
  int NEWLINE = 6;
  // Lexical state.
  int DEFAULT = 0;

  // Literal token values.
  String[] tokenImage = {
    "<EOF>",
    "\".\"",
    "\",\"",
    "\" \"",
    "<DIGIT>",
    "<CHAR>",
    "<NEWLINE>",
  };

}
