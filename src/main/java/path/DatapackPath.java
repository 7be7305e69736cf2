package path;

import java.util.HashMap;

/**
 * Maps image-set paths through a directory rename table, then roots them under the built-in
 * image-set directory.
 */
public class DatapackPath {
	
	//Maps from ImageSet directory prefixes to the directories they now resolve to
	public static final HashMap<String, String> imageset_paths = new HashMap<String, String>();
	
	/**
	 * Resolved once at class load from the resource table, so it carries the "resources/" prefix.
	 */
	public static final String imageset_basedir = ResPath.getPath("basedir.builtin_imagesets");

	//Note: Keys end in a slash, matching the directory prefix taken from the filepath.
	static {
		imageset_paths.put("Blakey/", "Global_reconstructions_Blakey/");
		imageset_paths.put("Impact_and_LIPs/", "Other/");
	}	
	
	/**
	 * Only the first path segment is matched. For example, "Blakey/map.png" becomes basedir +
	 * "Global_reconstructions_Blakey/map.png", and "Other/x.png" only gets the prefix.
	 */
	public static String resolveImageSetFilepath(String filepath) {
		
		int index_of_first_slash = filepath.indexOf("/");
				
		if (index_of_first_slash < 0) {
			return imageset_basedir + filepath; //Doesn't have a parent folder path, prepend the basedir and nothing else
		} else if (index_of_first_slash >= filepath.length()-1) {
			// For example, "Blakey/" alone lands here and is not remapped.
			return imageset_basedir + filepath; //Slash is at the very end of the filepath, which is invalid.  Prepend and hope for the best.
		} else {
			//Break the path into its first directory and the rest
			String dirname = filepath.substring(0, index_of_first_slash + 1);
			String filename = filepath.substring(index_of_first_slash + 1);
			
			if (imageset_paths.containsKey(dirname)) {
				//Replace the first part with its substitution and return
				return imageset_basedir + imageset_paths.get(dirname) + filename;
			} else {
				//We don't have a mapping to a new dirname, keep the original filepath.
				return imageset_basedir + filepath;
			}				
		}
	}
}
