/*
 * Exports one recorded five-row flight as IGC and as an Excel sheet, then checks the written
 * file's name and contents. Each export reports to a listener whose success callback stores the
 * output file in a field. finish() pumps the main looper until that field is set, so each test
 * calls it before reading the file. The IGC test changes the process-wide default zone, and the
 * @After method restores it.
 */
package com.torvovio.vario.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torvovio.vario.flights.FlightManager;
import com.torvovio.vario.flights.FlightManagerTest;
import com.torvovio.vario.listeners.IExportListener;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/**
	 * Captured at construction so restoreTheZone can undo setDefault, whose change would otherwise
	 * carry into later tests.
	 */
	private final DateTimeZone zone = DateTimeZone.getDefault();
	private final Context context = RuntimeEnvironment.getApplication();
	private File written = null;

	private final IExportListener listener = new IExportListener() {
		public void progress(ExportProgress progress) {
		}

		public void success(File output) {
			written = output;
		}

		public void failure() {
		}
	};

	/**
	 * Tries up to 200 rounds of 10 ms, about two seconds, idling the main looper each round so a
	 * success callback posted there can run; fails if no file arrived.
	 */
	private void finish() throws InterruptedException {
		for (int i = 0; i < 200 && written == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(written);
	}

	@After
	public void restoreTheZone() {
		DateTimeZone.setDefault(zone);
	}

	@Test
	public void writesAnIgcFile() throws Exception {
		// The file is in UTC whatever the phone's zone.
		DateTimeZone.setDefault(DateTimeZone.forOffsetHours(-8));
		long id = FlightManagerTest.recordFlight(context, "Igc");
		ExportIgc export = new ExportIgc();
		export.setFlightDetails("1.2", "2", "FP00123", "Ann", "Bob", "Alpha", "HB-123", "42", "Sport");
		export.setFilename(context.getFilesDir());
		export.export(context, new FlightManager(context).getFlightData(id), null, listener, "Igc", null);
		finish();

		// At UTC-8 the first fix, 1000 s after the epoch, falls on the previous local day, so the
		// epoch-day date here and in HFDTE010170 holds only if the export writes UTC.
		assertEquals("1970-01-01-XXX-123-01.igc", written.getName());
		List<String> lines = Files.readAllLines(written.toPath(), StandardCharsets.UTF_8);
		assertEquals("AXXX123FLIGHTBANDITVARIO", lines.get(0));
		assertTrue(lines.contains("HFDTE010170"));
		assertTrue(lines.contains("HFPLTPILOTINCHARGE:Ann"));
		assertTrue(lines.contains("HFGIDGLIDERID:HB-123"));
		assertTrue(lines.contains("HFCCLCOMPETITIONCLASS:Sport"));
		assertTrue(lines.contains("I023638FXA3940SIU"));
		int b = lines.indexOf("B0016404730000N00815000EA010000100000507");
		assertTrue(b > 0);
		// The line just before the first fix must be an F line with the same time and the
		// satellite ids 0317.
		assertTrue(lines.get(b - 1).startsWith("F001640" + "0317"));
		// Four lines on is the fifth fix, 4 s later at 900 m, so the five fixes must be
		// consecutive lines.
		assertEquals("B0016444730000N00815000EA009000090000507", lines.get(b + 4));
	}

	@Test
	public void writesAnExcelSheet() throws Exception {
		long id = FlightManagerTest.recordFlight(context, "Excel");
		new ExportExcel().export(context, new FlightManager(context).getFlightData(id), new File(context.getFilesDir(), "My flight"), listener, null, null);
		finish();

		// The space in the given name becomes a hyphen, and .xls is appended.
		assertEquals("My-flight.xls", written.getName());
		Sheet sheet = Workbook.getWorkbook(written).getSheet(0);
		assertEquals("Flight data", sheet.getCell(0, 0).getContents());
		assertEquals("Altitude (m)", sheet.getCell(1, 3).getContents());
		// Rows 0 to 3 hold the title and headings, and rows 4 to 8 hold one row per measurement.
		assertEquals(9, sheet.getRows());
		assertEquals("1000", sheet.getCell(1, 4).getContents());
		// jxl takes the column first: column 2 of the second data row holds that row's lift, 3.5.
		assertEquals("3.5", sheet.getCell(2, 5).getContents());
		assertEquals("900", sheet.getCell(1, 8).getContents());
		assertEquals("7", sheet.getCell(7, 8).getContents());
		// The time column's format must use the 24-hour HH field.
		assertTrue(((java.text.SimpleDateFormat) ((jxl.DateCell) sheet.getCell(0, 4)).getDateFormat()).toPattern().contains("HH"));
	}
}
