/*
 * Checks HallOfFame's ranking, qualification and saving against the host's record store. The
 * @Before method builds a phone with wiped stores, so every store name opens with no record and
 * takes the constructor's defaults.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The score table's rules, on the record store of a phone that the host runs. */
public class HallOfFameTest {
	Phone phone;

	@Before
	public void start() {
		phone = new Phone(true);
	}

	@After
	public void stop() throws Exception {
		phone.stop();
	}

	/**
	 * Lists table 0 only, as "name score," for each rank, so one assertion covers the whole order.
	 */
	static String table(HallOfFame hall) {
		String text = "";
		for (int i = 0; i < hall.getCount(); i++) {
			text += hall.getName(0, i) + " " + hall.getScore(0, i) + ",";
		}
		return text;
	}

	@Test
	public void entriesGoInRankOrderAndOnlyABetterScoreQualifies() throws Exception {
		HallOfFame high = new HallOfFame("high", "aaa", 0, 1, 3, true);
		assertFalse(high.qualifies(0, 0));
		high.addEntry(0, "b", 5);
		high.addEntry(0, "c", 9);
		// A tie goes below the equal score already there: d 5 does not beat c 9 or b 5, so it
		// lands at index 2 and the last default drops out.
		high.addEntry(0, "d", 5);
		assertEquals("c 9,b 5,d 5,", table(high));
		assertFalse(high.qualifies(0, 5));
		assertTrue(high.qualifies(0, 6));
		// A score that beats no entry leaves rank equal to the count, so addEntry writes nothing.
		high.addEntry(0, "e", 1);
		assertEquals("c 9,b 5,d 5,", table(high));

		HallOfFame low = new HallOfFame("low", "aaa", 100, 1, 3, false);
		assertTrue(low.qualifies(0, 99));
		low.addEntry(0, "b", 50);
		low.addEntry(0, "c", 20);
		assertEquals("c 20,b 50,aaa 100,", table(low));
	}

	@Test
	public void aNewTableReadsBackWhatSaveWrote() throws Exception {
		HallOfFame hall = new HallOfFame("scores", "aaa", 0, 2, 3, true);
		hall.addEntry(0, "ace", 42);
		hall.addEntry(1, "two", 7);
		hall.save();

		// The store now holds a record, so these defaults are ignored and the saved "aaa 0"
		// entries come back; only the fresh "other" store takes zzz 9.
		HallOfFame again = new HallOfFame("scores", "zzz", 9, 2, 3, true);
		assertEquals("ace 42,aaa 0,aaa 0,", table(again));
		assertEquals("two", again.getName(1, 0));
		assertEquals(7, again.getScore(1, 0));
		assertEquals("zzz 9,zzz 9,zzz 9,", table(new HallOfFame("other", "zzz", 9, 2, 3, true)));
	}
}
