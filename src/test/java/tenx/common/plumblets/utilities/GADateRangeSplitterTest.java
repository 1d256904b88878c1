/*
 * Checks GADateRangeSplitter, which cuts a date range into consecutive inclusive chunks of a given
 * number of days and returns each chunk as a start and end string pair. Absolute dates come out in
 * the output format, and relative words such as 10daysAgo stay relative. Reversed ranges,
 * unsupported words and mismatched time zones are refused.
 */
package tenx.common.plumblets.utilities;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class GADateRangeSplitterTest
{
	private static DateTime day(int d)
	{
		// Fixed afternoon UTC times, so the time of day must not move the formatted date.
		return new DateTime(2024, 1, d, 15, 30, DateTimeZone.UTC);
	}

	@Test
	void splitsAnAbsoluteRangeIntoInclusiveChunks() throws Exception
	{
		// Seven days in chunks of three gives 1–3, 4–6 and a short last chunk 7–7.
		List<Pair<String, String>> chunks = new GADateRangeSplitter().newDateRange().setStartDate(day(1)).setEndDate(day(7))
				.setOutputDateFormat("yyyy-MM-dd").setSplitSizeInDays(3).split();
		assertEquals(Arrays.asList(Pair.of("2024-01-01", "2024-01-03"), Pair.of("2024-01-04", "2024-01-06"),
				Pair.of("2024-01-07", "2024-01-07")), chunks);
	}

	@Test
	void splitsRelativeAndHybridRanges() throws Exception
	{
		GADateRangeSplitter splitter = new GADateRangeSplitter();
		List<Pair<String, String>> relative = splitter.newDateRange().setStartDate("10daysAgo").setEndDate("3daysAgo").setSplitSizeInDays(3).split();
		List<Pair<String, String>> expected = Arrays.asList(Pair.of("10daysAgo", "8daysAgo"), Pair.of("7daysAgo", "5daysAgo"),
				Pair.of("4daysAgo", "3daysAgo"));
		assertEquals(expected, relative);

		// A DateTime five days back is written as 5daysAgo; 5daysAgo to yesterday spans five days,
		// so the chunks hold 3 days and then 2.
		DateTime fiveDaysAgo = DateTime.now().minusDays(5);
		assertEquals(Arrays.asList(Pair.of("5daysAgo", "3daysAgo"), Pair.of("2daysAgo", "yesterday")),
				splitter.newDateRange().setStartDate(fiveDaysAgo).setEndDate("yesterday").setSplitSizeInDays(3).split());
		// Reusing the splitter leaves the ranges that an earlier split() handed out.
		assertEquals(expected, relative);
	}

	@Test
	void chronologyBadDatesAndTimeZones() throws Exception
	{
		GADateRangeSplitter splitter = new GADateRangeSplitter();
		// With chronology enforced, a start later than the end is refused at split().
		splitter.newDateRange().enforceChronology().setStartDate(day(7)).setEndDate(day(1)).setOutputDateFormat("yyyy-MM-dd");
		assertThrows(IllegalArgumentException.class, splitter::split);

		// Without enforcement the ends are put in order, and a split size of 0 yields the whole
		// range as one chunk.
		assertEquals(Arrays.asList(Pair.of("2024-01-01", "2024-01-07")), splitter.newDateRange().doNotEnforceChronology()
				.setStartDate(day(7)).setEndDate(day(1)).setOutputDateFormat("yyyy-MM-dd").setSplitSizeInDays(0).split());

		// tomorrow is refused as soon as it is set.
		assertThrows(IllegalArgumentException.class, () -> splitter.newDateRange().setStartDate("tomorrow"));

		// A UTC start with a New York end is refused at split().
		splitter.newDateRange().setStartDate(day(1)).setEndDate(day(7).withZone(DateTimeZone.forID("America/New_York")))
				.setOutputDateFormat("yyyy-MM-dd");
		assertThrows(IllegalArgumentException.class, splitter::split);
	}
}
