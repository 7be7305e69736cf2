package datastore.loader;

/**
 * Token literal values and constants.
 */
public interface DatLoaderConstants {

  // End of File.
  int EOF = 0;
  // RegularExpression Id.
  int CHAR = 1;
  // RegularExpression Id.
  int NEWLINE = 2;

  // Lexical state.
  int DEFAULT = 0;

  // Literal token values.
  String[] tokenImage = {
    "<EOF>",
    "<CHAR>",
    "<NEWLINE>",
  };

}
