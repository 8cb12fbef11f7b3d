/*
 * Runs MakeFileList as a SAX handler over small XML lists and checks what it gathers: the cache
 * order chosen by size, the wide flag, and the img files.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class MakeFileListTest {
	/**
	 * Wraps body in a list root and parses it as UTF-8, then returns the handler so the getters
	 * can read the state the parse left.
	 */
	private static MakeFileList parse(String body) throws Exception {
		MakeFileList mfl = new MakeFileList();
		SAXParserFactory.newInstance().newSAXParser().parse(
				new ByteArrayInputStream(("<list>" + body + "</list>").getBytes(StandardCharsets.UTF_8)), mfl);
		return mfl;
	}

	@Test
	void sizeSetsTheCacheOrder() throws Exception {
		assertEquals("LMS", String.valueOf(parse("").getCashType()));
		assertEquals("LSM", String.valueOf(parse("<size>mid&#100;le</size>").getCashType()));
		assertEquals("MSL", String.valueOf(parse("<SIZE>Large</SIZE>").getCashType()));
		// A later size overrides an earlier one, while an unrecognized value such as huge leaves
		// the earlier order in place.
		assertEquals("LMS", String.valueOf(parse("<size>large</size><size>small</size>").getCashType()));
		assertEquals("MSL", String.valueOf(parse("<size>large</size><size>huge</size>").getCashType()));
	}

	@Test
	void wideTextSetsWideMode() throws Exception {
		assertFalse(parse("").getWideMode());
		assertFalse(parse("<wide>narrow</wide>").getWideMode());
		assertTrue(parse("<wide>WIDE</wide>").getWideMode());
	}

	@Test
	void collectsEveryImgInReverseOrder() throws Exception {
		MakeFileList mfl = parse("<img>a&amp;b.jpg</img><size>small</size><IMG>/p/b.png</IMG><wide>wide</wide><img>c</img>");
		// The last img comes first, and entity references arrive decoded.
		assertEquals(List.of(new File("c"), new File("/p/b.png"), new File("a&b.jpg")), mfl.getImgFileList());
	}
}
