package util;

import datastore.DataColumn;

import gui.TSCreator;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ImageIcon;

import path.DatapackPath;

/**
 * Utilities for performing simple file operations and other related
 * services.
 */
public class FileUtils
{
   /** Returns the extension of the file - i.e. the text after
    * the trailing dot. Returns null if no extension is found.
    */
   public static String getExtension(URL url)
   {
      return getExtension(url.toString());
   }

   /** Returns the name of the file in the URL. */
   public static String getName(URL url)
   {
      return getName(url.toString());
   }

   /** Returns the extension of the file - i.e. the text after
    * the trailing dot. Returns null if no extension is found.
    */
   public static String getExtension(String filename)
   {
      // Only the last path element is examined, so dots in directory names are ignored: "a.b/c"
      // gives null.
      File f=new File(filename);
      filename=f.getName();

      int dot=filename.lastIndexOf('.');
      if (dot<0) return null;
      return filename.substring(dot+1);
   }

   /** Returns the name of the file (no directory element). */
   public static String getName(String filename)
   {
      File f=new File(filename);
      filename=f.getName();
      return filename;
   }

   /** Appends extension ext to the path PATH given. Doesn't append
    * if PATH already has .ext as its extension, in which case it just
    * returns path.
    */
   public static String appendExtension(String path, String ext)
   {
      // return path if it already has the extension, case insensitive
      if (path.regionMatches(true, path.length()-ext.length()-1,
                             "."+ext, 0, ext.length()))
         return path;
      else
         return path+"."+ext;
   }

   /** Returns the parent directory of the path, or null if there is none.
    */
   public static String getDirname(String path)
   {
      if (path==null) return null;
      File f=new File(path);
      return f.getParent();
   }

   /** Gets a ImageIcon. */
   public static ImageIcon getImageIcon(String filename)
   {
      if (filename==null) return null;
      else return new ImageIcon(getURL(filename));
   }

   /** Returns the path to an existing image file named FILENAME
    * from the data column on TSC. fileInfo contains information about
    * the datacolumn.
    *
    * Returns null if no such file exists.
    */
   protected static String getAbsoluteImageFilename_File(String filename,
      DataColumn.FileInfo fileInfo)
   {
      if (fileInfo==null || fileInfo.workingDir==null) return null;

      String workingDir=fileInfo.workingDir;

      // Try the file itself
      File fn=new File(workingDir+filename);
      // This covers a workingDir that already ends with a separator. The next try inserts one for
      // when it doesn't.
      if (fn.isFile()) return fn.getAbsolutePath();

      // Try the working directory
      fn=new File(workingDir+System.getProperty("file.separator")+filename);
      if (fn.isFile()) return fn.getAbsolutePath();

      return null;
   }


   /** Returns the path to an existing image filename from the builtin
    * data conveyed by JAR file. Returns null if no such file exists.
    */
   protected static URL getAbsoluteImageURL_Builtin(String filename)
   {
      // If it begins with $TSC, that means just use the builtin image set
      // resource path
      if (filename.startsWith("$TSC/"))
         filename=filename.substring(5);

      // "$TSC/" is 5 characters long, so the prefix has been stripped before the path is resolved.
      String path1=DatapackPath.resolveImageSetFilepath(filename);

      // If filename already contains a file extension, just try it and return
      // whatever happens.
      if (FileUtils.getExtension(path1)!=null)
      {
         try
         {
            URL url=getURL(path1);
            if (url==null) return null;
            // Opening and closing the stream checks that the target exists. A URL that can't be
            // opened counts as not found.
            InputStream is=url.openStream(); is.close();
            return url;
         }
         catch (Exception e)
         {
            return null;
         }
      }

      // Try the possible image file extensions to see if one works,
      // return that.
      StringTokenizer exts=new StringTokenizer("svg,png,jpg", ",");
      // Extensions are tried in the order svg, png, jpg. The first one that opens wins.
      while (exts.hasMoreTokens())
      {
         String ext=exts.nextToken();
         String tryPath=FileUtils.appendExtension(path1, ext);
         try
         {
            URL url=getURL(tryPath);
            if (url==null) continue;
            InputStream is=url.openStream(); is.close();
            return url;
         }
         catch (Exception e) { }
      }

      return null;
   }

   public static URL getAbsoluteImageURL(String filename, DataColumn.FileInfo fileInfo)
   {
      String path=null;

      try
      {
         // A filename that parses as a URL is returned without checking that it can be opened.
         URL url=new URL(filename);
         return url;
      }
      catch (MalformedURLException e)
      { }

      // fileInfo must not be null here, because it is dereferenced unconditionally.
      if (fileInfo.baseURL!=null)
      {
         // firstly look in the web local directory, that seems to be the
         // most likely place that the image will be
         path=fileInfo.baseURL.toString()+filename;
         try
         {
            URL url=new URL(path);
            // This is an existence probe. Any failure falls through to the built-in image set.
            InputStream is=url.openStream(); is.close();
            return url;
         }
         catch (Exception e) { }
      }

      // look in the builtin imageset dir last, hopefully there isn't a
      // conicting image.
      URL url=getAbsoluteImageURL_Builtin(filename);
      if (url!=null) return url;

      Debug.critical("Unable to find image URL '"+filename+"' from the "+
         "datapack. baseURL="+fileInfo.baseURL);
      return null;
   }

   /** Returns the URL to a filename.
    *
    * @param filename The filename to return a URL for.
    * @return The URL (or null if not found) to the file.
    */
   public static URL getURL(String filename)
   {
      // Inside a jar, a bundled resource of the same name wins over an external file or URL.
      if (JavaVMOptions.isJar())
      {
         // first try for resource, and if no such resource exists,
         // try it as an absolute URL or a file URL
         URL url=FileUtils.class.getResource("/"+filename);
         if (url==null) return getURLExternOnly(filename);
         else return url;
      }
      else
      {
         // try it as an absolute URL or a file URL
         return getURLExternOnly(filename);
      }
   }

   /** Checks whether filename is a URL. */
   public static boolean isURL(String s)
   {
      try
      {
         URL url=new URL(s);
         return true;
      }
      catch (MalformedURLException mue)
      { return false; }
   }

   /** Same as getURL, but never returns a resource-based URL, and only returns
    * "external" (i.e. absolutely referenced) URLs or file URLs.
    */
   public static URL getURLExternOnly(String filename)
   {
      // first try for abs path, if it is a URL
      try
      {
         URL url=new URL(filename);
         return url;
      }
      catch (MalformedURLException e)
      {
         // otherwise try it as a filename
         try
         {
            // No slashes are added, so a relative filename yields a relative file URL.
            return new URL("file:"+filename);
         }
         catch (Exception e1)
         {
            return null;
         }
      }
   }

   /** Gets an input stream to the given filename. The filename can be
    * a path or a URL. If in JAR mode, a resource will first be looked for -
    * thus overriding file-based or URL-based data with what is inside the
    * JAR (if both are present.)
    *
    * @param filename File to open, as a path or a URL.
    * @return An input stream, or null if it failed to open a stream. */
   public static InputStream getInputStream(String filename)
   {
      InputStream in=null;
      // The lookup order is jar resource, then local file, then URL. The first one that opens is
      // returned.
      if (JavaVMOptions.isJar())
      {
         in=TSCreator.class.getResourceAsStream("/"+filename);
         if (in!=null) return in;
      }

      try
      {
         in=new FileInputStream(filename);
         return in;
      }
      catch (FileNotFoundException fnfe)
      { }

      try
      {
         URL url=new URL(filename);
         return url.openStream();
      }
      catch (Exception e)
      { }

      return null;
   }

   /**
    * The caller owns the returned stream and must close it.
    */
   public static InputStream getInputStream(String filename, boolean resource)
      throws Exception
   {
      // If resource is set to true, this method opens the stream via
      // getInputStream(filename) (resource, file or URL) and throws on
      // failure. Otherwise, it opens only a file (or URL).
      InputStream in;
      if (resource)
      {
         in=getInputStream(filename);
         if (in==null) throw new Exception("failed to open resource!");
      }
      else
      {
         // open only a file or URL, but not resource
         try
         {
            in=new FileInputStream(filename);
         }
         catch (Exception e)
         {
            try
            {
               // works for HTTP or file:/// or file:
               URL url=new URL(filename);
               // This covers http: and file: strings that FileInputStream can't open as paths.
               return url.openStream();
            }
            catch (Exception e2)
            {
               // The message reports the file error, not the URL error.
               throw new Exception("open file failed:\n"+
                  e.toString());
            }
         }
      }

      return in;
   }


   private static class LFFIDFileFilter implements FileFilter
   {
      public String filename;

      public LFFIDFileFilter(String f)
      {
         filename=f;
      }

      /**
       * The name comparison ignores case, so "A.TXT" matches "a.txt".
       */
      public boolean accept(File file)
      { return file.getName().compareToIgnoreCase(filename)==0; }
   }

   /** Searches a directory and all subdirectories for a file with the
    * given name. Returns the first file found, or null if no file
    * with that name is found.
    */
   public static File lookForFileInDirectory(File dir, String filename)
   {
      // The search is depth-first. A match in dir itself is found before any subdirectory is
      // searched.
      if (!dir.isDirectory()) return null;

      // look locally for a file with the filename on it
      FileFilter fileFilter=new LFFIDFileFilter(filename);
      File[] files=dir.listFiles(fileFilter);
      if (files!=null && files.length>=1)
      {
         // we have found the file.
         return files[0];
      }

      // Search subdirectories
      files=dir.listFiles();
      for (int i=0; i<files.length; i++)
      {
         if (files[i].isDirectory())
         {
            File ret=lookForFileInDirectory(files[i], filename);
            if (ret!=null) return ret;
         }
      }

      return null;
   }

   /** Returns true if zip contains this particular file. */
   public static boolean containsFile(ZipFile zip, String filename)
   {
      Enumeration entries=zip.entries();
      while (entries.hasMoreElements())
      {
         ZipEntry entry=(ZipEntry)entries.nextElement();
         String name=entry.getName();
         // This is a suffix match, so "b.txt" also matches an entry "dir/ab.txt".
         if (name.equals(filename) || name.endsWith(filename))
            return true;
      }
      return false;
   }

   /** Whether the given filename exists, using getInputStream to open
    * it to check. Supports JAR hybrid URLs and so on.
    *
    * @param filename The filename to check for.
    * @return Whether the file exists or not.
    */
   public static boolean doesFileExist(String filename)
   {
      try
      {
         // hybrid open: support for paths and URLs and resources
         InputStream is=getInputStream(filename, true);
         // The stream is opened only to test existence, then closed at once.
         is.close();
         return true;
      }
      catch (Exception e)
      {
         return false;
      }

   }

   /** Reads the complete text file pointed to by the given input stream
    * into a string and returns it.
    *
    * @param in The input stream.
    * @return The string, or an empty string on an error reading the file.
    */
   public static String readWholeTextFile(InputStream in)
   {
      // Text decodes with the platform default charset. On an IOException the text read so far is
      // returned.
      String s="";
      try
      {
         Reader r=new InputStreamReader(in);
         int size=in.available();
         // available() may be 0 or small, so the buffer is at least 1000 characters.
         if (size<1000) size=1000;
         char chars[]=new char[size];

         int numRead=0;
         while (numRead!=-1)
         {
            numRead=r.read(chars, 0, size);
            if (numRead==-1) break;

            String part=String.copyValueOf(chars, 0, numRead);
            s+=part;
         }
      }
      catch (IOException e)
      { }
      return s;
   }

   /** Creates a temporary directory to be deleted on program quit. Returns
    * null on error.
    */
   public static File createTempDir()
   {
      File temp;

      try
      {
         // createTempFile reserves a unique name. That file is deleted and recreated as a
         // directory under the same name.
         temp=File.createTempFile("temp", Long.toString(System.nanoTime()));
      }
      catch (IOException e)
      { return null; }

      if (!(temp.delete()))
         return null;
      if (!(temp.mkdir()))
         return null;
      // deleteOnExit removes the directory only if it is empty at exit.
      temp.deleteOnExit();
      return temp;
   }

   /** Exports a resource file (jar resource) overwriting if it exists.
     *
     * If path is null, the file is exported to the jar's base location.
     *
     * @ resourceName The name of the resource to export.
     * @ path The full path where the resource is to be exported to (including the filename at the end). If null, then to the jar's folder.
     * @return String The full path to the exported resource.
     */
    public String ExportResource(String resourceName, String path) throws Exception
    {
      InputStream stream = null;
      OutputStream resStreamOut = null;
      String jarFolder;

      try
      {
         String jarResourceName = resourceName;

         stream = this.getClass().getResourceAsStream("/" + jarResourceName);

         if(stream == null)
         {
            throw new Exception("Cannot get resource \"" + jarResourceName + "\" from Jar file.");
         }

         int readBytes;
         byte[] buffer = new byte[4096];
         jarFolder = new File(FileUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile().getPath().replace('\\', '/');

         String outFilePath = null;

         if (path != null)
            outFilePath = path;
         else
            outFilePath = jarFolder + "/" + resourceName;

         // Any existing file at outFilePath is overwritten.
         resStreamOut = new FileOutputStream(outFilePath);
         while ((readBytes = stream.read(buffer)) > 0)
         {
            resStreamOut.write(buffer, 0, readBytes);
         }
      }
      catch (Exception ex)
      {
         throw ex;
      }
      finally
      {
         // The input is closed before the output. Both closes run even when copying throws.
         if (stream != null)
            stream.close();
         if (resStreamOut != null)
            resStreamOut.close();
      }

      return jarFolder + "/" + resourceName;
   }


   /**
    * dest is overwritten if it exists. Both streams are closed even on failure.
    */
   public static void copyFile(File source, File dest) throws IOException
   {
      InputStream is = null;
      OutputStream os = null;
      try
      {
         is = new FileInputStream(source);
         os = new FileOutputStream(dest);
         byte[] buffer = new byte[1024];
         int length;
         while ((length = is.read(buffer)) > 0)
         {
            os.write(buffer, 0, length);
         }
      }
      finally
      {
         if (is != null)
            is.close();
         if (os != null)
            os.close();
      }
   }
}
