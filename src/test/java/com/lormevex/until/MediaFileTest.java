/*
 * Checks that every listed video extension is recognised in any case, that only the last extension
 * of the final name counts, and how Utils.getTime formats milliseconds.
 */
package com.lormevex.until;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediaFileTest {

	@Test
	public void videoFormatsAreKnownByExtensionInAnyCase() {
		for (String name : new String[] { "a.mp4", "a.M4V", "a.3gp", "a.AVI", "a.mkv", "a.mov",
				"a.wmv", "a.asf", "a.flv", "a.mpg", "a.mpeg", "a.ts", "a.vob", "a.rm", "a.RmVb",
				"a.webm", "/mnt/arco_sd/x.y/film.mp4" }) {
			MediaFile.MediaFileType type = MediaFile.getFileType(name);
			assertTrue(name, type != null && MediaFile.isVideoFileType(type.getFileType()));
		}
		// Here x.mp4 is a directory and .part is the last extension, so both must give null.
		for (String name : new String[] { "a.txt", "a.mp3", "mp4", "/mnt/arco_sd/x.mp4/film",
				"a.mp4.part" }) {
			assertNull(name, MediaFile.getFileType(name));
		}
		assertFalse(MediaFile.isVideoFileType(0));
	}

	@Test
	public void timesShowAsHoursMinutesAndSeconds() {
		assertEquals("00:00:00", Utils.getTime(999));
		// 3723000 ms is 3723 s, which is 1 h, 2 min and 3 s.
		assertEquals("01:02:03", Utils.getTime(3723000));
	}
}
