/*
 * Robolectric tests of how Utils backs up ad records under the app's files dir in guohe/unit: a
 * record must read back intact, writes must rotate through ten numbered slot files, and
 * getCacheDir must depend on external storage state. Helpers build records that differ only by
 * refresh time, deserialize one slot file back, and backdate every file so the next write treats
 * them as from another day.
 */
package com.mirerio.sdk.utils;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	Application app;
	File records;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		records = new File(app.getFilesDir(), "guohe/unit");
	}

	AdRecordInfo record(long refreshTime) {
		AdRecordInfo record = new AdRecordInfo();
		record.setRefreshTime(refreshTime);
		return record;
	}

	/**
	 * Reads MirerioRecord<slot> as one serialized AdRecordInfo; the refresh time tells which write
	 * landed in that slot.
	 */
	long refreshTimeInSlot(int slot) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(records, "MirerioRecord" + slot)))) {
			return ((AdRecordInfo) in.readObject()).getRefreshTime();
		}
	}

	/**
	 * Backdates by 2*24*3600*1000 = 172,800,000 ms; listFiles gives null if the folder is absent,
	 * so call this only after a write.
	 */
	void ageRecords() {
		for (File file : records.listFiles())
			file.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
	}

	@Test
	public void backedUpRecordIsRestored() {
		AdRecordInfo record = record(30000);
		record.setStyleWidth(320);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("html", "<a href='x'>ad</a>");
		record.setParamsHash(params);
		new Utils(app).backupAdRecord(record, "unit");
		AdRecordInfo restored = new Utils(app).restoreAdRecord("unit");
		assertEquals(30000, restored.getRefreshTime());
		assertEquals(320, restored.getStyleWidth());
		assertEquals(params, restored.getParamsHash());
	}

	@Test
	public void writesCycleThroughTenSlotsAndStopAfterTen() throws Exception {
		Utils first = new Utils(app);
		for (int i = 0; i < 3; i++)
			first.backupAdRecord(record(i), "unit");
		Utils second = new Utils(app);
		for (int i = 0; i < 11; i++) {
			ageRecords();
			second.backupAdRecord(record(100 + i), "unit");
		}
		// The first Utils fills slots 0–2 with 0–2; the second continues at slot 3 with 100–106,
		// wraps to put 107–109 in slots 0–2, and its eleventh write, 110, is stored nowhere.
		long[] expected = {107, 108, 109, 100, 101, 102, 103, 104, 105, 106};
		for (int slot = 0; slot < 10; slot++)
			assertEquals(expected[slot], refreshTimeInSlot(slot));
		assertEquals(10, records.listFiles().length);
	}

	@Test
	public void fullFolderIsCoveredOnlyWhenTenthFileIsFromAnotherDay() throws Exception {
		Utils filler = new Utils(app);
		for (int i = 0; i < 10; i++)
			filler.backupAdRecord(record(i), "unit");
		// Ten same-day files: a new Utils leaves slot 0 at 0, but once they are aged it overwrites
		// slot 0 with 60.
		new Utils(app).backupAdRecord(record(50), "unit");
		assertEquals(0, refreshTimeInSlot(0));
		ageRecords();
		new Utils(app).backupAdRecord(record(60), "unit");
		assertEquals(60, refreshTimeInSlot(0));
	}

	@Test
	public void cacheDirOnlyWithMountedStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertNull(Utils.getCacheDir());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String cacheDir = Utils.getCacheDir();
		// The path is the failure message, so a mismatch shows the actual directory.
		assertTrue(cacheDir, cacheDir.endsWith("/MireRio/.Pro/cache/"));
		assertTrue(new File(cacheDir).isDirectory());
	}
}
