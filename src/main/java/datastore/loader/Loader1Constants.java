package datastore.loader;

/**
 * Token literal values and constants.
 */
public interface Loader1Constants {

  // End of File.
  int EOF = 0;
  // RegularExpression Id.
  int FORMAT = 1;
  // RegularExpression Id.
  int DATE = 2;
  // RegularExpression Id.
  int OUTCROP = 3;
  // RegularExpression Id.
  int PRIMARY = 4;
  // RegularExpression Id.
  int SECONDARY = 5;
  // RegularExpression Id.
  int STRING = 7;
  // RegularExpression Id.
  int TAB = 8;

  // Lexical state.
  int DEFAULT = 0;

  // Literal token values.
  String[] tokenImage = {
    "<EOF>",
    "<FORMAT>",
    "<DATE>",
    "<OUTCROP>",
    "<PRIMARY>",
    "<SECONDARY>",
    "\":\"",
    "<STRING>",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\\n\"",
    "\"\\r\"",
    "\"\\f\"",
  };

}
