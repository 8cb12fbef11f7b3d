/*
 * Drives sbeditAccelerator.main end to end: each test writes images into a temporary directory,
 * lists them in an XML file, and passes the list path plus that directory as the output root.
 * Results are read back from img/L, img/M and img/S under the root, named with a png extension, at
 * widths 640, 320 and 160 with 4:3 heights, or 16:9 in wide mode.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.logging.LogManager;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as a user does, on images made here. Each image path is loaded once per JVM:
 * AWT keeps loaded images by name.
 */
class sbeditAcceleratorTest {
	/**
	 * JUnit injects a new directory for each test, which serves as both the input folder and the
	 * output root.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void closeLogs() {
		// Closes the handlers the program configured, which releases their log files before the
		// directory is deleted.
		LogManager.getLogManager().reset();
	}

	private File image(String name, int w, int h, Color c) throws IOException {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = b.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		File f = dir.resolve(name).toFile();
		ImageIO.write(b, name.substring(name.lastIndexOf('.') + 1), f);
		return f;
	}

	private String list(String body) throws IOException {
		Path xml = dir.resolve("list.xml");
		// Always rewrites the same list.xml, so a later call replaces a list that an earlier call
		// returned.
		Files.writeString(xml, "<list>" + body + "</list>");
		return xml.toString();
	}

	private static String img(File f) {
		return "<img>" + f.getPath() + "</img>";
	}

	private File cache(char type, String name) {
		return dir.resolve("img").resolve(String.valueOf(type)).resolve(name).toFile();
	}

	private void assertCache(char type, String name, int w, int h, Color c) throws IOException {
		BufferedImage b = ImageIO.read(cache(type, name));
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight(), type + "/" + name);
		// Only the centre pixel is sampled, and each channel may differ by less than 8 to absorb
		// resampling and JPEG drift.
		Color got = new Color(b.getRGB(w / 2, h / 2));
		assertTrue(Math.abs(got.getRed() - c.getRed()) < 8 && Math.abs(got.getGreen() - c.getGreen()) < 8
				&& Math.abs(got.getBlue() - c.getBlue()) < 8, type + "/" + name + " " + got);
	}

	@Test
	void makesTheThreeCachesOfEveryImage() throws IOException {
		String xml = list(img(image("red.jpg", 800, 600, Color.RED)) + img(image("blue.png", 300, 200, Color.BLUE)));
		sbeditAccelerator.main(new String[] {xml, dir.toString()});
		for (String name : new String[] {"red.png", "blue.png"}) {
			Color c = name.startsWith("red") ? Color.RED : Color.BLUE;
			// Both an 800x600 and a 300x200 source come out as 640x480, so L is a fixed size
			// whether the image is scaled down or up.
			assertCache('L', name, 640, 480, c);
			assertCache('M', name, 320, 240, c);
			assertCache('S', name, 160, 120, c);
		}
	}

	@Test
	void wideModeMakesSixteenByNine() throws IOException {
		String xml = list("<wide>wide</wide>" + img(image("w.png", 1000, 500, Color.GREEN)));
		sbeditAccelerator.main(new String[] {xml, dir.toString()});
		assertCache('L', "w.png", 640, 360, Color.GREEN);
		assertCache('M', "w.png", 320, 180, Color.GREEN);
		assertCache('S', "w.png", 160, 90, Color.GREEN);
	}

	@Test
	void copiesASourceOfTheLSize() throws IOException {
		File src = image("exact.png", 640, 480, Color.YELLOW);
		sbeditAccelerator.main(new String[] {list(img(src)), dir.toString()});
		// A source that is already 640x480 is copied to L byte for byte rather than re-encoded.
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(cache('L', "exact.png").toPath()));
		assertCache('M', "exact.png", 320, 240, Color.YELLOW);
		assertCache('S', "exact.png", 160, 120, Color.YELLOW);
	}

	@Test
	void remakesOnlyCachesOlderThanTheSource() throws IOException {
		File src = image("a.png", 400, 300, Color.RED);
		String xml = list(img(src));
		long t = src.lastModified();
		for (char type : new char[] {'L', 'M', 'S'}) {
			File stale = cache(type, "a.png");
			stale.getParentFile().mkdirs();
			Files.writeString(stale.toPath(), "stale");
			// Stale caches ten seconds older than the source must be regenerated.
			stale.setLastModified(t - 10000);
		}
		sbeditAccelerator.main(new String[] {xml, dir.toString()});
		assertCache('L', "a.png", 640, 480, Color.RED);
		assertCache('M', "a.png", 320, 240, Color.RED);
		assertCache('S', "a.png", 160, 120, Color.RED);

		for (char type : new char[] {'L', 'M', 'S'}) {
			// Caches newer than the source must be left alone, and an unchanged timestamp proves
			// they were not rewritten.
			cache(type, "a.png").setLastModified(t + 10000);
		}
		sbeditAccelerator.main(new String[] {xml, dir.toString()});
		for (char type : new char[] {'L', 'M', 'S'}) {
			assertEquals(t + 10000, cache(type, "a.png").lastModified(), "touched " + type);
		}
	}

	@Test
	void skipsWhatCannotBeRead() throws IOException {
		String xml = list(img(image("ok.png", 200, 100, Color.BLUE)));
		// With one argument, or with a null array, main returns without making output and without
		// throwing.
		sbeditAccelerator.main(new String[] {xml});
		sbeditAccelerator.main(null);
		assertFalse(dir.resolve("img").toFile().exists(), "ran with one argument");

		// Truncated XML makes the parse fail before any cache is made.
		Files.writeString(Path.of(xml), "<list><img>");
		sbeditAccelerator.main(new String[] {xml, dir.toString()});
		assertFalse(dir.resolve("img").toFile().exists(), "ran on a broken list");

		Files.writeString(dir.resolve("bad.jpg"), "not an image");
		list(img(dir.resolve("missing.jpg").toFile()) + img(dir.resolve("ok.png").toFile())
				+ img(dir.resolve("bad.jpg").toFile()));
		// The timeout checks that the missing and undecodable files are skipped without hanging.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> sbeditAccelerator.main(new String[] {xml, dir.toString()}));
		assertCache('L', "ok.png", 640, 480, Color.BLUE);
		assertFalse(cache('L', "missing.png").exists());
		for (char type : new char[] {'L', 'M', 'S'}) {
			assertFalse(cache(type, "bad.png").exists(), type + "/bad.png");
		}
	}

	@Test
	void logsWhereAlogPropertiesSaysElseToSbeditA0() throws IOException {
		String xml = list("");
		Path log = dir.resolve("alog.log");
		// An Alog.properties in the output root configures logging; here it sets a file handler
		// whose log must mention the list path.
		Files.writeString(dir.resolve("Alog.properties"), "handlers=java.util.logging.FileHandler\n"
				+ "java.util.logging.FileHandler.pattern=" + log + "\n");
		sbeditAccelerator.main(new String[] {xml, dir.toString()});
		assertTrue(Files.readString(log).contains(xml));

		LogManager.getLogManager().reset();
		Path noConfig = Files.createDirectory(dir.resolve("noconfig"));
		sbeditAccelerator.main(new String[] {xml, noConfig.toString()});
		// Without that file, logging falls back to sbeditA0.log in the working directory, and that
		// log must name the output root.
		assertTrue(Files.readString(Path.of("sbeditA0.log")).contains(noConfig.toString()));
	}
}
