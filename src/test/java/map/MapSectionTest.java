/*
 * Loads a datapack's map section once for all tests and checks what the Datastore holds: each
 * map's name, parent, image path and coordinate box, its locations in file order with their notes,
 * a transect tied to two of those locations, and the conversion from longitude and latitude to
 * pixels. The shared Datastore is filled in the class setup before any test runs.
 */
package map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import datastore.DataColumn;
import datastore.Datastore;

/**
 * A datapack with a map section (src/test/resources/map/mappack.txt): a world map with two
 * locations and a transect, and a child map of Europe with one location.
 */
public class MapSectionTest {
	private static File dir;
	private static Datastore ds;

	@BeforeClass
	public static void load() throws Exception {
		// Set before any AWT class is used, since the headless setting is read when the graphics
		// environment first starts.
		System.setProperty("java.awt.headless", "true");
		// The resource becomes a File through its URI so that its parent folder can serve as the
		// working directory for files named in the datapack.
		File pack = new File(MapSectionTest.class.getResource("/map/mappack.txt").toURI());
		dir = pack.getParentFile();
		DataColumn.FileInfo fi = new DataColumn.FileInfo();
		fi.loadPath = pack.getPath();
		fi.workingDir = dir.getPath();
		fi.ensureTrailingSlashes();
		ds = new Datastore();
		ds.load(fi);
	}

	/**
	 * convertCoordinates takes longitude, latitude, image width and height in one Object array and
	 * returns an Object, here cast to a Point.
	 */
	private static Point pixel(MapCoordinates c, double lon, double lat, int w, int h) {
		return (Point)c.convertCoordinates(new Object[] { Double.valueOf(lon), Double.valueOf(lat),
				Integer.valueOf(w), Integer.valueOf(h) });
	}

	@Test
	public void loadsTheMapAndItsLocations() {
		MapInformation world = ds.getMap("World");
		assertNotNull(world);
		assertEquals("World", world.mapName);
		assertNull(world.parentName);
		// Both sides are made absolute, so the check holds whether imageName is stored relative or
		// absolute.
		assertEquals(new File(dir, "world.png").getAbsoluteFile(), new File(world.imageName).getAbsoluteFile());

		MapRectangularCoordinates c = (MapRectangularCoordinates)world.coordinates;
		assertEquals(-180, c.upperLeft.x, 0);
		assertEquals(90, c.upperLeft.y, 0);
		assertEquals(180, c.lowerRight.x, 0);
		assertEquals(-90, c.lowerRight.y, 0);

		assertEquals(3, world.locations.size());
		MapLocation a = world.locations.get(0);
		assertTrue(a instanceof MapCircle);
		assertEquals("Site A", a.getLocationName());
		assertEquals(-90, a.longitude, 0);
		assertEquals(45, a.latitude, 0);
		assertEquals("Northern site", a.getNote());
		assertNotNull(ds.getColumnByName(a.locationName));
		MapLocation b = world.locations.get(1);
		assertEquals("Site B", b.locationName);
		assertEquals(120, b.longitude, 0);
		assertEquals(-30, b.latitude, 0);
		// A location without a note gives an empty string, not null.
		assertEquals("", b.getNote());

		MapTransect t = (MapTransect)world.locations.get(2);
		assertEquals("Transect AB", t.locationName);
		// assertSame: the transect's ends are the very location objects in the map's list.
		assertSame(a, t.getStartLocation());
		assertSame(b, t.getEndLocation());
		assertEquals("Between the sites", t.getNote());
	}

	@Test
	public void loadsTheChildMap() {
		MapInformation europe = ds.getMap("Europe");
		assertNotNull(europe);
		assertEquals("World", europe.parentName);
		MapRectangularCoordinates box = (MapRectangularCoordinates)europe.parentCoordinates;
		assertEquals(-20, box.upperLeft.x, 0);
		assertEquals(70, box.upperLeft.y, 0);
		assertEquals(40, box.lowerRight.x, 0);
		assertEquals(35, box.lowerRight.y, 0);
		assertEquals(1, europe.locations.size());
		assertEquals("Site C", europe.locations.get(0).locationName);
		assertEquals(52.5, europe.locations.get(0).latitude, 0);

		// A set makes the check independent of the iterator's order.
		Set<String> names = new HashSet<String>();
		for (Iterator<MapInformation> it = ds.getMapIterator(); it.hasNext();)
			names.add(it.next().mapName);
		assertEquals(2, names.size());
		assertTrue(names.contains("World") && names.contains("Europe"));
	}

	@Test
	public void convertsLongitudeAndLatitudeToPixels() {
		MapCoordinates world = ds.getMap("World").coordinates;
		// The expected points follow x = (lon + 180) / 360 · w and y = (90 − lat) / 180 · h; for
		// example lon 120, lat −30 at 360×180 gives (300, 120).
		assertEquals(new Point(180, 90), pixel(world, 0, 0, 360, 180));
		assertEquals(new Point(90, 45), pixel(world, -90, 45, 360, 180));
		assertEquals(new Point(300, 120), pixel(world, 120, -30, 360, 180));
		// The lower right corner maps to (w, h), so the scale follows the image size.
		assertEquals(new Point(720, 360), pixel(world, 180, -90, 720, 360));

		MapCoordinates europe = ds.getMap("Europe").coordinates;
		// For a box from (−20, 70) to (40, 35), lon 10 gives 30 / 60 · 600 = 300 and lat 52.5
		// gives 17.5 / 35 · 350 = 175.
		assertEquals(new Point(300, 175), pixel(europe, 10, 52.5, 600, 350));
		assertEquals(new Point(0, 0), pixel(europe, -20, 70, 600, 350));
	}
}
