/*
 * Keeps a static table from resource idents to paths under the resources/ folder, and turns idents
 * into root-prefixed paths, rootless paths, directory or file names, and jar-safe URL strings or
 * URLs. The static block fills the table when the class loads, so a static field elsewhere such as
 * DatapackPath.imageset_basedir can call getPath during its own initialization.
 * initializeDependentData adds the one entry whose value comes from ProgramInfo; until it is
 * called, that ident looks up as null. Each ident lookup tests containsKey first and gives null
 * for an unknown ident.
 */
package path;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import util.Debug;
import util.JavaVMOptions;
import util.ProgramInfo;

public class ResPath {
    /**
     * Maps ident to a path relative to res_root. A later put under the same key replaces the
     * earlier value, and the map is public, so other code can add entries at run time as
     * initializeDependentData does.
     */
    public static final HashMap<String, String> paths = new HashMap<>();

    /**
     * Prefix added by getPath, getDirname, getFilename and the jar-safe URL builder; stripRoot and
     * the leading-root check in getJarSafeResourcePathFromRootlessPath match the same text as a
     * literal, so they would have to change along with it.
     */
    private static final String res_root = "resources/";


	static {
		// Datapack files are bare names with no folder, so getPath("datapacks.datapack_info")
		// gives "resources/datapack_info.txt".
		paths.put("datapacks.default_data_filename", "default_data.txt");
		paths.put("datapacks.datapack_info", "datapack_info.txt");
	
		// For example getPath("gui.tick") gives "resources/gui/tick.gif" and
		// getFilename("gui.tick") gives "tick.gif".
		paths.put("gui.arrow_down", "gui/arrow-down.gif");
		paths.put("gui.arrow_up", "gui/arrow-up.gif");
		paths.put("gui.rect", "gui/rect.gif");
		paths.put("gui.round", "gui/round.gif");
		paths.put("gui.tick", "gui/tick.gif");
		paths.put("gui.UNESCO", "gui/UNESCO.gif");
		paths.put("gui.USGS", "gui/USGS.gif");
	
		// Page file names differ from their keys in places (html.features_summary gives
		// featuresSummary.html, html.quickstart gives quickstart.htm), so look a page up by ident
		// rather than building its name.
		paths.put("html.about", "html/about.html");
		paths.put("html.bigerror_cannotsave", "html/bigerror-cannotsave.html");
		paths.put("html.bigerror_cansave", "html/bigerror-cannotsave.html");
		paths.put("html.change_in_ages", "html/change_in_ages.html");
		paths.put("html.features_summary", "html/featuresSummary.html");
		paths.put("html.file_format_guide", "html/file_format_guide.html");
		paths.put("html.introscreen", "html/introscreen.html");
		paths.put("html.license", "html/license.html");
		paths.put("html.quickstart", "html/quickstart.htm");
		paths.put("html.tour", "html/tour.html");
		paths.put("html.contact", "html/contact.html");
	
		// Icon files mix gif and png, so the extension comes from this table and not from the key.
		paths.put("icons.checkmark", "icons/checkmark.png");
		paths.put("icons.col_icon_age", "icons/col_icon_age.png");
		paths.put("icons.col_icon_blank", "icons/col_icon_blank.png");
		paths.put("icons.col_icon_block", "icons/col_icon_block.png");
		paths.put("icons.col_icon_chron", "icons/col_icon_chron.png");
		paths.put("icons.col_icon_event", "icons/col_icon_event.png");
		paths.put("icons.col_icon_group", "icons/col_icon_group.png");
		paths.put("icons.col_icon_point", "icons/col_icon_point.png");
		paths.put("icons.col_icon_range", "icons/col_icon_range.png");
		paths.put("icons.col_icon_sequence", "icons/col_icon_sequence.png");
		paths.put("icons.col_icon_trend", "icons/col_icon_trend.png");
		paths.put("icons.dashed", "icons/dashed.gif");
		paths.put("icons.dotted", "icons/dotted.gif");
		paths.put("icons.events", "icons/events.gif");
		paths.put("icons.fx", "icons/fx.png");
		paths.put("icons.ranges", "icons/ranges.gif");
		paths.put("icons.ranges", "icons/ranges.gif");
		paths.put("icons.solid", "icons/solid.gif");
		paths.put("icons.x", "icons/x.png");
	
		paths.put("icons.zoom100", "icons/zoom100.png");
		paths.put("icons.zoomfit", "icons/zoomfit.png");
		paths.put("icons.zoomin", "icons/zoomin.png");
		paths.put("icons.zoomout", "icons/zoomout.png");
		paths.put("icons.time_scale", "icons/time_scale.png");
		paths.put("icons.showline", "icons/showline.png");
		paths.put("icons.refresh", "icons/Refresh.png");
		
		// Most entries here have a "Sel" counterpart below naming the selected-state image, e.g.
		// icons.closed and icons.closedSel; icons.fad and icons.lad have none.
		paths.put("icons.closed", "icons/closedPoint.png");
		paths.put("icons.open", "icons/openPoint.png");
		paths.put("icons.fad", "icons/fadPoint.png");
		paths.put("icons.lad", "icons/ladPoint.png");
		paths.put("icons.timelines", "icons/timelines.png");
		paths.put("icons.hide", "icons/hideDots.png");
		paths.put("icons.popup", "icons/popup.png");
		paths.put("icons.limits", "icons/limitingBox.png");
		paths.put("icons.ageline", "icons/ageline_locker.png");
		paths.put("icons.depthline", "icons/depthline_locker.png");
		
		paths.put("icons.closedSel", "icons/closedPointSelected.png");
		paths.put("icons.openSel", "icons/openPointSelected.png");
		paths.put("icons.timelinesSel", "icons/timelinesSelected.png");
		paths.put("icons.hideSel", "icons/hideDotsSelected.png");
		paths.put("icons.popupSel", "icons/popupSelected.png");
		paths.put("icons.limitsSel", "icons/limitingBoxSel.png");
		paths.put("icons.agelineSel", "icons/ageline_locker_Sel.png");
		paths.put("icons.depthlineSel", "icons/depthline_locker_Sel.png");
		
		paths.put("logos.default_tscreator", "logos/TSCreator_Icon.gif");
	
		paths.put("svg.facies_patterns", "svg/FaciesPatterns.svg");
	
		paths.put("settings_xml.coloring", "settings_xml/coloring.xml");
		paths.put("settings_xml.pattern_widths", "settings_xml/patternWidths.txt");
		paths.put("settings_xml.versioninfo", "settings_xml/versioninfo.xml");
		paths.put("settings_xml.default_settings", "settings_xml/default_settings.tsc");
		paths.put("settings_xml.serverpacksInfo", "settings_xml/serverpacksInfo.xml");
		paths.put("settings_xml.language_info", "settings_xml/language_info.txt");
	
		// builtin_imagesets ends in a slash, which DatapackPath relies on when it appends a
		// relative path straight onto getPath's result, e.g. "Blakey/a.png" becomes
		// "resources/builtin_imagesets/Global_reconstructions_Blakey/a.png".
		paths.put("basedir.builtin_imagesets", "builtin_imagesets/");
		paths.put("basedir.resources_html", "html/");
		// Unlike the two lines above, these have no trailing slash, so getPath gives
		// "resources/html/file_format_guide_images" and a caller appending a file name must add
		// the "/" itself.
		paths.put("basedir.file_format_images", "html/file_format_guide_images");
		paths.put("basedir.features_summary_images", "html/features_summary_images");
	
		// getPath gives "resources/../", a relative path one level above the resources folder.
		paths.put("root.global", "../");
	
		// No extension or trailing slash: getFilename("textures") returns "textures" and
		// getDirname("textures") returns "resources".
		paths.put("textures", "textures");
		paths.put("crossplot_temp", "temp/settingsTemp.txt");
		
		//Crossplot JS values
		paths.put("CrossplotJS.mouseOverText", "CrossplotJS/mouseOverText.js");
		paths.put("CrossplotJS.browserfix", "CrossplotJS/browserfix.js");
		paths.put("CrossplotJS.chartTools", "CrossplotJS/chartTools.js");
		paths.put("CrossplotJS.crossplotTools", "CrossplotJS/crossplotTools.js");
		
		//Crossplot pattern paths
		paths.put("Patterns.Banded Iron", "Patterns/Banded Iron.PNG");
		// Pattern keys and file names keep their spaces, e.g. getPath("Patterns.Clayey limestone")
		// gives "resources/Patterns/Clayey limestone.PNG"; java.net.URL does not escape its input,
		// so the jar-safe URLs carry the space as is.
		paths.put("Patterns.Basement", "Patterns/Basement.PNG");
		paths.put("Patterns.Brackish", "Patterns/Brackish.PNG");
		paths.put("Patterns.Chalk", "Patterns/Chalk.PNG");
		paths.put("Patterns.Chert", "Patterns/Chert.PNG");
		paths.put("Patterns.Clayey limestone", "Patterns/Clayey limestone.PNG");
		paths.put("Patterns.Clayey sandstone", "Patterns/Clayey sandstone.PNG");
		paths.put("Patterns.Claystone", "Patterns/Claystone.PNG");
		paths.put("Patterns.Coal", "Patterns/Coal.PNG");
		paths.put("Patterns.Coarse clastics", "Patterns/Coarse clastics.PNG");
		paths.put("Patterns.Coarse-grained sandstone", "Patterns/Coarse-grained sandstone.PNG");
		paths.put("Patterns.Conglomerate", "Patterns/Conglomerate.PNG");
		paths.put("Patterns.Continental marl", "Patterns/Continental marl.PNG");
		paths.put("Patterns.Continental to marine fine-grained clastics", "Patterns/Continental to marine fine-grained clastics.PNG");
		paths.put("Patterns.Dolomite", "Patterns/Dolomite.PNG");
		paths.put("Patterns.Dolomitic limestone", "Patterns/Dolomitic limestone.PNG");
		paths.put("Patterns.Evaporite", "Patterns/Evaporite.PNG");
		paths.put("Patterns.Fine-grained sandstone", "Patterns/Fine-grained sandstone.PNG");
		paths.put("Patterns.Gap", "Patterns/Gap.PNG");
		paths.put("Patterns.Glacial", "Patterns/Glacial.PNG");
		paths.put("Patterns.Gneiss", "Patterns/Gneiss.PNG");
		paths.put("Patterns.Grantic", "Patterns/Grantic.PNG");
		paths.put("Patterns.Gypsiferous claystone", "Patterns/Gypsiferous claystone.PNG");
		paths.put("Patterns.Gypsum-Anhydrite", "Patterns/Gypsum-Anhydrite.PNG");
		paths.put("Patterns.Halite", "Patterns/Halite.PNG");
		paths.put("Patterns.Lacustrine", "Patterns/Lacustrine.PNG");
		paths.put("Patterns.Lava", "Patterns/Lava.PNG");
		paths.put("Patterns.Limestone", "Patterns/Limestone.PNG");
		paths.put("Patterns.Metavolcanics", "Patterns/Metavolcanics.PNG");
		paths.put("Patterns.Mixed marine", "Patterns/Mixed marine.PNG");
		paths.put("Patterns.No Data", "Patterns/No Data.PNG");
		paths.put("Patterns.Oolitic limestone", "Patterns/Oolitic limestone.PNG");
		paths.put("Patterns.Pelagic biogenic", "Patterns/Pelagic biogenic.PNG");
		paths.put("Patterns.Pelagic marl", "Patterns/Pelagic marl.PNG");
		paths.put("Patterns.Reef limestone", "Patterns/Reef limestone.PNG");
		paths.put("Patterns.Saline", "Patterns/Saline.PNG");
		paths.put("Patterns.Sandstone", "Patterns/Sandstone.PNG");
		paths.put("Patterns.Sandy claystone", "Patterns/Sandy claystone.PNG");
		// This and the line above are two distinct keys, one with a space and one with an
		// underscore, each naming its own file.
		paths.put("Patterns.Sandy_claystone", "Patterns/Sandy_claystone.PNG");
		paths.put("Patterns.Shallow-marine carbonite", "Patterns/Shallow-marine carbonite.PNG");
		paths.put("Patterns.Shallow-marine marl", "Patterns/Shallow-marine marl.PNG");
		paths.put("Patterns.Siliceous chalk", "Patterns/Siliceous chalk.PNG");
		paths.put("Patterns.Siliceous limestone", "Patterns/Siliceous limestone.PNG");
		paths.put("Patterns.Siltstone", "Patterns/Siltstone.PNG");
		paths.put("Patterns.Soil", "Patterns/Soil.PNG");
		paths.put("Patterns.Unknown", "Patterns/Unknown.PNG");
		paths.put("Patterns.Volcanic_ash", "Patterns/Volcanic_ash.PNG");
		paths.put("Patterns.Volcanics", "Patterns/Volcanics.PNG");
		
		// The NZ patterns use underscores, not spaces, in both key and file name.
		paths.put("Patterns.NZ_Chalk", "Patterns/NZ_Chalk.PNG");
		paths.put("Patterns.NZ_Chert_nodule_limestone", "Patterns/NZ_Chert_nodule_limestone.PNG");
		paths.put("Patterns.NZ_Chert", "Patterns/NZ_Chert.PNG");
		paths.put("Patterns.NZ_Clayey_limestone", "Patterns/NZ_Clayey_limestone.PNG");
		paths.put("Patterns.NZ_Clayey_marl", "Patterns/NZ_Clayey_marl.PNG");
		paths.put("Patterns.NZ_Clayey_sandstone", "Patterns/NZ_Clayey_sandstone.PNG");
		paths.put("Patterns.NZ_Claystone", "Patterns/NZ_Claystone.PNG");
		paths.put("Patterns.NZ_Coal_clayey_sandstone", "Patterns/NZ_Coal_clayey_sandstone.PNG");
		paths.put("Patterns.NZ_Coal_claystone", "Patterns/NZ_Coal_claystone.PNG");
		paths.put("Patterns.NZ_Coal_conglomerate", "Patterns/NZ_Coal_conglomerate.PNG");
		paths.put("Patterns.NZ_Coal_pebbly_sandstone", "Patterns/NZ_Coal_pebbly_sandstone.PNG");
		paths.put("Patterns.NZ_Coal_sandstone", "Patterns/NZ_Coal_sandstone.PNG");
		paths.put("Patterns.NZ_Coal_siltstone", "Patterns/NZ_Coal_siltstone.PNG");
		paths.put("Patterns.NZ_Coal_silty_claystone", "Patterns/NZ_Coal_silty_claystone.PNG");
		paths.put("Patterns.NZ_Conglomerate_flysch", "Patterns/NZ_Conglomerate_flysch.PNG");
		paths.put("Patterns.NZ_Conglomerate", "Patterns/NZ_Conglomerate.PNG");
		paths.put("Patterns.NZ_Fan_sands", "Patterns/NZ_Fan_sands.PNG");
		paths.put("Patterns.NZ_Fine-grained_sandstone", "Patterns/NZ_Fine-grained_sandstone.PNG");
		paths.put("Patterns.NZ_Flysch", "Patterns/NZ_Flysch.PNG");
		paths.put("Patterns.NZ_Limestone", "Patterns/NZ_Limestone.PNG");
		paths.put("Patterns.NZ_Marl_limestone", "Patterns/NZ_Marl_limestone.PNG");
		paths.put("Patterns.NZ_Marl", "Patterns/NZ_Marl.PNG");
		paths.put("Patterns.NZ_Mid_bathyal_carbonate", "Patterns/NZ_Mid_bathyal_carbonate.PNG");
		paths.put("Patterns.NZ_Mid_bathyal_clastic_marl", "Patterns/NZ_Mid_bathyal_clastic_marl.PNG");
		paths.put("Patterns.NZ_Mid_bathyal_marl", "Patterns/NZ_Mid_bathyal_marl.PNG");
		paths.put("Patterns.NZ_Mid_bathyal_mud", "Patterns/NZ_Mid_bathyal_mud.PNG");
		paths.put("Patterns.NZ_Muddy_sandstone", "Patterns/NZ_Muddy_sandstone.PNG");
		paths.put("Patterns.NZ_Pebbly_sandstone", "Patterns/NZ_Pebbly_sandstone.PNG");
		paths.put("Patterns.NZ_Sandstone", "Patterns/NZ_Sandstone.PNG");
		paths.put("Patterns.NZ_Sandy_claystone", "Patterns/NZ_Sandy_claystone.PNG");
		paths.put("Patterns.NZ_Sandy_limestone", "Patterns/NZ_Sandy_limestone.PNG");
		paths.put("Patterns.NZ_Sandy_mudstone", "Patterns/NZ_Sandy_mudstone.PNG");
		paths.put("Patterns.NZ_Sandy_siltstone", "Patterns/NZ_Sandy_siltstone.PNG");
		paths.put("Patterns.NZ_Shelf_mud", "Patterns/NZ_Shelf_mud.PNG");
		paths.put("Patterns.NZ_Shelf_sand_mud", "Patterns/NZ_Shelf_sand_mud.PNG");
		paths.put("Patterns.NZ_Shelf_silt", "Patterns/NZ_Shelf_silt.PNG");
		paths.put("Patterns.NZ_Shoreface_gravel", "Patterns/NZ_Shoreface_gravel.PNG");
		paths.put("Patterns.NZ_Shoreface_sand_mud", "Patterns/NZ_Shoreface_sand_mud.PNG");
		paths.put("Patterns.NZ_Shoreface_sand", "Patterns/NZ_Shoreface_sand.PNG");
		paths.put("Patterns.NZ_Siliceous_chalk", "Patterns/NZ_Siliceous_chalk.PNG");
		paths.put("Patterns.NZ_Siliceous_limestone", "Patterns/NZ_Siliceous_limestone.PNG");
		paths.put("Patterns.NZ_Siltstone", "Patterns/NZ_Siltstone.PNG");
		paths.put("Patterns.NZ_Silty_claystone", "Patterns/NZ_Silty_claystone.PNG");
		paths.put("Patterns.NZ_Silty_marl", "Patterns/NZ_Silty_marl.PNG");
		paths.put("Patterns.NZ_Terrestrial_coal", "Patterns/NZ_Terrestrial_coal.PNG");
		paths.put("Patterns.NZ_Tuff", "Patterns/NZ_Tuff.PNG");
		paths.put("Patterns.NZ_Tuffaceous_claystone", "Patterns/NZ_Tuffaceous_claystone.PNG");
		paths.put("Patterns.NZ_Tuffaceous_conglomerate", "Patterns/NZ_Tuffaceous_conglomerate.PNG");
		paths.put("Patterns.NZ_Tuffaceous_sandstone", "Patterns/NZ_Tuffaceous_sandstone.PNG");
		paths.put("Patterns.NZ_Tuffaceous_siltstone", "Patterns/NZ_Tuffaceous_siltstone.PNG");
		paths.put("Patterns.NZ_Upper_bathyal_clastic_marl", "Patterns/NZ_Upper_bathyal_clastic_marl.PNG");
		paths.put("Patterns.NZ_Upper_bathyal_marl", "Patterns/NZ_Upper_bathyal_marl.PNG");
		paths.put("Patterns.NZ_Upper_bathyal_mud", "Patterns/NZ_Upper_bathyal_mud.PNG");
		paths.put("Patterns.NZ_Volcanics", "Patterns/NZ_Upper_Volcanics.PNG");
	}

    /**
     * The setting is passed through stripRoot so that getPath can add res_root back without
     * doubling it, e.g. a setting of "resources/datapacks/x.txt" is stored as "datapacks/x.txt".
     * Calling this again overwrites the entry with the current setting.
     */
    public static void initializeDependentData() {
        //This is used for builtin datapacks, which use a setting to specify the builtin datapack location
		paths.put("datapacks.builtin_data", stripRoot(ProgramInfo.get("TSC_DEFAULT_DATAPACK")));
    }

    // Append the path registered for 'ident' to res_root.  Return null if no path matching the ident exists.
    public static String getPath(String ident){
        if (paths.containsKey(ident)) {
            return res_root + paths.get(ident);
        } else {
            return null;
        }
    }

    // Return the path registered for 'ident', without the root.  Return null if no path matching the ident exists.
    public static String getRootlessPath(String ident){
        // Gives the value as stored, e.g. "gui/tick.gif", which is the form
        // getJarSafeResourcePathFromRootlessPath expects.
        if (paths.containsKey(ident)) {
            return paths.get(ident);
        } else {
            return null;
        }
    }
    // Obtain the dirname of a resource ident.  Return NULL on failure.
    public static String getDirname(String ident){
        if (paths.containsKey(ident)) {
            // java.io.File turns "/" into the platform separator and drops a trailing one, so
            // "gui.tick" gives "resources/gui" on Unix-like systems and "resources\gui" on
            // Windows, and "basedir.builtin_imagesets" gives "resources".
            File pathfile = new File(res_root + paths.get(ident));
            return pathfile.getParent();
        } else {
            return null;
        }
    }
    // Obtain the filename of a resource ident.  Return NULL on failure.
    public static String getFilename(String ident){
        if (paths.containsKey(ident)) {
            // Because File drops the trailing separator first, "basedir.builtin_imagesets" gives
            // "builtin_imagesets" rather than an empty string.
            File pathfile = new File(res_root + paths.get(ident));
            return pathfile.getName();
        } else {
            return null;
        }
    }

    /*Strip the root path from a filepath.  Removes every occurrence, not only a leading one. */
    public static String stripRoot(String filepath){
		// Plain text replace, not a regex: "resources/datapacks/x.txt" becomes "datapacks/x.txt".
		// A null filepath throws NullPointerException.
		return (filepath.replace("resources/", ""));
    }

    // Returns a path that contains a URI (useful and sometimes necessary with resources - like jpgs - contained within binaries).
    public static String getJarSafeResourcePathFromRootlessPath(String path){

        //The root is prepended below, so drop a leading one here.
        if (path.startsWith("resources/")) {
            // replaceFirst takes a regex, but "resources/" has no special characters, and after
            // the startsWith test the first match is the leading one, e.g.
            // "resources/gui/tick.gif" becomes "gui/tick.gif". Only one leading root is removed.
            path = path.replaceFirst("resources/", "");
        }

        // Any exception raised while building the string, such as from the JavaVMOptions calls, is
        // printed through Debug and turns into null.
        try {
            String URL = "";
            // Inside a jar the entry is addressed as jar:file:<jar path>!/resources/..., e.g.
            // ending "!/resources/gui/tick.gif"; otherwise a relative URL such as
            // "file:resources/gui/tick.gif" is built.
            if (JavaVMOptions.isJar()) {
                URL = "jar:file:" + JavaVMOptions.getJarfile() + "!/" + res_root + path;
            } else {
                URL = "file:" + res_root + path;
            }

            return URL;
        } catch (Exception e) {
            Debug.print("Unable to construct PATH for path " + path);
            return null;
        }
    }
    // Returns a URI (useful and sometimes necessary with resources - like jpgs - contained within binaries).
    public static java.net.URL getJarSafeResourceURLFromRootlessPath(String path){
        URL url;
        try {
            // The string from the builder is parsed here; a MalformedURLException is printed
            // through Debug and the method falls through to return null.
            url = new URL(getJarSafeResourcePathFromRootlessPath(path));
            return url;
        } catch (MalformedURLException e) {
            Debug.print("Unable to construct URL for path " + path);
        }
        return null;
    }

    // Returns a URI (useful and sometimes necessary with resources - like jpgs - contained within binaries).
    public static java.net.URL getJarSafeResourceURL(String ident){
        URL url;
        // An unknown ident gives null without printing anything; only a URL parse failure is
        // reported.
        if (paths.containsKey(ident)) {
            try {
                // The stored rootless path goes through the same builder, so "gui.tick" gives the
                // same URL as getJarSafeResourceURLFromRootlessPath("gui/tick.gif").
                url = new URL(getJarSafeResourcePathFromRootlessPath(paths.get(ident)));
                return url;
            } catch (MalformedURLException e) {
                Debug.print("Unable to construct URL for ident " + ident);
            }
        }
        return null;
    }

    /**
     * Same lookup as getJarSafeResourceURL, but the URL text is returned without being parsed;
     * unknown idents give null.
     */
    public static String getJarSafeResourcePath(String ident){
        String checked_path;
        if (paths.containsKey(ident)) {
            checked_path = getJarSafeResourcePathFromRootlessPath(paths.get(ident));
            return checked_path;
        }
        return null;
    }
}
