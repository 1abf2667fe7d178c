/*
 * Checks that Player's static parsers refuse links they cannot translate: non-audio wrzuta kinds
 * fail getMediaURL and getMediaName with different messages, and other hosts fail both.
 */
package net.selsarix.gdr.wrzutoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class PlayerTest {
	@Test
	public void onlyAudioLinksOfWrzutaAreTranslated() {
		for (String kind : new String[] {"film", "obraz", "plik"}) {
			String link = "http://someone.wrzuta.pl/" + kind + "/k3Y/name";
			assertRefused("Only audio is supported", () -> Player.getMediaURL(link));
			assertRefused("Unknown URL format", () -> Player.getMediaName(link));
		}
		assertRefused("Unknown URL format", () -> Player.getMediaURL("http://someone.example.pl/audio/k3Y/name"));
		assertRefused("Unknown URL format", () -> Player.getMediaName("http://someone.example.pl/audio/k3Y/name"));
	}

	private interface Parse {
		String run() throws ParseException;
	}

	/**
	 * Passes only if run throws a ParseException with exactly this message; a returned value fails
	 * and is shown.
	 */
	private static void assertRefused(String message, Parse parse) {
		try {
			fail("parsed as " + parse.run());
		} catch (ParseException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
