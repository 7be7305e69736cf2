/*
 * Builds a fixed list of literal text substitutions once, when the class loads, from program info,
 * the expiry date, resource paths and the current year. process obtains HTML text, either directly
 * or by opening a file, resource or URL, and applies every rule in list order.
 * findAndFixDatapackLinks separately rewrites relative href and src values so they point into a
 * datapack's working directory or at a located image. getGlobalBaseDirectory and
 * getResourceDirectory build the base URLs for HTML resources and end the process with status 1 if
 * a URL cannot be formed.
 */
package util;

import datastore.DataColumn;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import path.ResPath;

/**
 * This class reads HTML files and then performs commonly-needed
 * text replacements in the HTML source file so that the truly
 * dynamic content in the HTML file can be reduced.
 *
 * For example, certain TSC-related data such as TSC version can
 * be replaced in each HTML document.
 *
 */
public class HTMLPreprocessor
{
   // TODO:
   // should parse HTML source and do actual DOM document manipulation
   // rather than text replacement; right now if a piece of $TAG text
   // appears mulitple times it will be replaced each time... and it is
   // *much* nicer to have real static analysis for stuff like this anyway


   private static Vector<ReplaceRule> replace_rules=
      new Vector<ReplaceRule>();

   /**
    * Runs once per class load, so every value is captured at that moment; for example $CUR_YEAR
    * keeps the year the class loaded in, even if the program runs past New Year.
    */
   static
   {
      // Initialize list of all HTML replacement rules:
      replace_rules.add(new ReplaceRule("$TSC_VERSION",
         ProgramInfo.get("TSC_VERSION")));

      // Both branches register the same three patterns, so these tags are always replaced and only
      // their text differs between the two program types.
      if (!(ProgramInfo.isPublic()))
      {
         replace_rules.add(new ReplaceRule("$TSC_LICENSEE_INFO",
            "Licensed to "+ProgramInfo.get("TSC_LICENSEE")+
            "<br>website: <a href=\""+ProgramInfo.get("TSC_WEBSITE_URL")+"\""+
            "></a><br>username and password can be found in Help-&gt;Website."));
         replace_rules.add(new ReplaceRule("$TSC_PROGNAME", "TSCreator Pro"));
         replace_rules.add(new ReplaceRule("$TSC_LICENSE_FINE_PRINT",
            "Under this license agreement TSCreator Pro can be licensed for "+
            "commercial use at a fee.<br><br>"+
            "You may not give copies of the Software to others. You must not "+
            "charge any money for the Software itself or the act of copying "+
            "the Software. You may not distribute the Software, single or as "+
            "part of a larger package."));
      }
      else
      {
         replace_rules.add(new ReplaceRule("$TSC_LICENSEE_INFO", ""));
         replace_rules.add(new ReplaceRule("$TSC_PROGNAME", "TSCreator"));
         replace_rules.add(new ReplaceRule("$TSC_LICENSE_FINE_PRINT",
            "Under this license agreement, TSCreator can be used by private "+
            "persons for purposes that do not generate any income and by "+
            "registered not-for-profit organizations which are not primarily "+
            "funded with proceeds from any kind of taxes imposed by a "+
            "government on its people.<br><br>"+
            "You may give copies of the Software to others. You must not "+
            "charge any money for the Software itself or the act of copying "+
            "the Software."));
      }

      replace_rules.add(new ReplaceRule("$TSC_LOGO",
         ResPath.getPath("logos.default_tscreator")));

      // An empty icon filename yields an empty tag rather than an img element with an empty src.
      if (ProgramInfo.get("TSC_ICON_FILENAME").length()==0)
      {
         replace_rules.add(new ReplaceRule("$TSC_ICON_IMG_TAG", ""));
      }
      else
      {
         replace_rules.add(new ReplaceRule("$TSC_ICON_IMG_TAG", "<img src=\""+
            ProgramInfo.get("TSC_ICON_FILENAME")+"\">"));
      }

      // doesExpire is false only for the sentinel date; Calendar months are zero-based, hence the
      // +1, and nothing is zero-padded, so an expiry of 2010-06-30 prints as "2010-6-30".
      if (Dater.doesExpire())
      {
         Calendar date=Dater.getExpireDate();
         replace_rules.add(new ReplaceRule("$TSC_EXPIRATION_INFO",
            "<strong><font color=\"red\">Trial expires "+
            date.get(Calendar.YEAR)+"-"+(date.get(Calendar.MONTH)+1)+
            "-"+date.get(Calendar.DAY_OF_MONTH)+"</font></strong> "));
      }
      else
      {
         replace_rules.add(new ReplaceRule("$TSC_EXPIRATION_INFO", ""));
      }

      replace_rules.add(new ReplaceRule("$TSC_NOTICE_TEXT",
         ProgramInfo.get("TSC_NOTICE_TEXT")));

      replace_rules.add(new ReplaceRule("$CUR_YEAR",
         new SimpleDateFormat("yyyy").format(new Date())));
      replace_rules.add(new ReplaceRule("$RESOURCES_HTML_BASEDIR",
         ResPath.getPath("basedir.resources_html")));

      replace_rules.add(new ReplaceRule("$FEATURES_SUMMARY_IMAGES_BASEDIR",
         ResPath.getPath("basedir.features_summary_images")));
      replace_rules.add(new ReplaceRule("$FILE_FORMAT_GUIDE_IMAGES_BASEDIR",
         ResPath.getPath("basedir.file_format_images")));
   }

   /** Calls process(html_filename, true). */
   public static String process(String html_filename)
   {
      return process(html_filename, true);
   }


   /* Performs the actual replacement. */
   public static String process(String html_source_or_filename, boolean isFile)
   {
      // Get HTML source into String html_source
      String html_source=html_source_or_filename;
      // On any open failure an empty string is returned rather than null, so callers always get
      // text; readWholeTextFile also yields "" on a read error.
      if (isFile)
      {
         // doesFileExist opens and closes a stream through the same resource, file and URL chain,
         // so the file is opened twice on the success path.
         if (!FileUtils.doesFileExist(html_source_or_filename))
         {
            Debug.critical("Unable to open HTML file "+
               html_source_or_filename+"!");
            return "";
         }

         InputStream is=FileUtils.getInputStream(html_source_or_filename);
         if (is==null)
         {
            Debug.critical("Unable to open html file "+html_source_or_filename);
            return "";
         }
         html_source=FileUtils.readWholeTextFile(is);
      }

      // Rules run in insertion order over the output of earlier rules, so a replacement value that
      // itself contains a later pattern, such as $CUR_YEAR inside the notice text, is expanded
      // too.
      Iterator<ReplaceRule> i=replace_rules.iterator();
      while (i.hasNext())
      {
         ReplaceRule rule=i.next();
         html_source=rule.performReplace(html_source);
      }

      return html_source;
   }

   public static URL getGlobalBaseDirectory()
   {
      // returns URL to base directory where HTML resources are located.
      try
      {
         // In JAR mode the result has the form jar:file:<jarfile>!/<root.global>; otherwise it is
         // a plain file: URL relative to the working directory.
         if (JavaVMOptions.isJar())
         {
            return new URL("jar:file:"+JavaVMOptions.getJarfile()+"!/"+
               ResPath.getPath("root.global"));
         }
         else
         {
            return new URL("file:"+ResPath.getPath("root.global"));
         }
      }
      catch (Exception e)
      {
         Debug.critical("Unable to get URL for global base directory "+
            "for HTML resources! Exception was: "+e.toString());
         System.exit(1);
         return null;
      }
   }

   public static URL getResourceDirectory()
   {
      try
      {
         // The suffix is joined as text, so the base URL must end with '/' for resources/ to
         // become a subdirectory rather than part of the last path segment.
         return new URL(getGlobalBaseDirectory().toString()+"resources/");
      }
      catch (Exception e)
      {
         Debug.critical("Unable to get URL for global base directory "+
            "for HTML resources! Exception was: "+e.toString());
         System.exit(1);
         return null;
      }
   }

   /**
    * Splits the source on '=' and inspects each piece that follows one ending in href or src; for
    * <a href="doc.html"> the pieces are <a href and "doc.html">, and splitting the latter on
    * quotes gives "", doc.html and >, so index 1 is the attribute value.
    */
   public static String findAndFixDatapackLinks(String html_source,
      DataColumn.FileInfo fileInfo)
   {
      // A trailing separator is ensured so that dir plus filename forms a valid path.
      String base_directory=fileInfo.workingDir;
      if (!base_directory.endsWith(File.separator))
         base_directory=base_directory+File.separator;

      String[] parts=html_source.split("=");
      for (int i=1; i<parts.length; i++)
      {
         // check to see if it links to an href= or src= thing
         if (!(parts[i-1].endsWith("href") || parts[i-1].endsWith("src")))
            continue;

         String[] quote_parts=parts[i].split("\"");
         // Unquoted values split into fewer than three parts and are left untouched, as are values
         // that already parse as URLs.
         if (quote_parts.length<3)
            continue;

         if (FileUtils.isURL(quote_parts[1]))
            continue;

         String filename=quote_parts[1];

         String new_part="";
         // href values become plain filesystem paths, while src values go through the image lookup
         // and keep their original text when no image is found.
         if (parts[i-1].endsWith("href"))
            quote_parts[1]=base_directory+filename;
         else
            if (parts[i-1].endsWith("src"))
         {
            URL url=FileUtils.getAbsoluteImageURL(filename, fileInfo);
            if (url!=null) quote_parts[1]=url.toString();
         }

         // compose string
         for (int j=0; j<quote_parts.length; j++)
         {
            // Quotes consumed by the split are put back between the pieces.
            new_part+=quote_parts[j];
            if (j<quote_parts.length-1)
               new_part+="\"";
         }

         // splice string back
         parts[i]=new_part;
      }

      // compose string
      String ret="";
      for (int i=0; i<parts.length; i++)
      {
         ret+=parts[i];
         if (i<parts.length-1)
            ret+="=";
      }

      return ret;
   }

   // internal class for pre-processing

   private static class ReplaceRule
   {
      private String pattern="";
      private String replace_with="";

      public ReplaceRule(String pattern_param, String replace_with_param)
      {
         pattern=pattern_param;
         replace_with=replace_with_param;
      }

      public String performReplace(String input)
      {
         // String.replace with a CharSequence matches literally, so the leading '$' has no regex
         // meaning; all non-overlapping occurrences are replaced, scanning left to right.
         return input.replace(pattern, replace_with);
      }
   }

   // no constructor -- this class is not meant to be instantiated
   private HTMLPreprocessor() { }

}
