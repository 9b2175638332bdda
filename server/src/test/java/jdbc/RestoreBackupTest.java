/*
 * Builds a schema, seeds one row each in CollectData and HostDetails, and zips a backup. Its data
 * entry holds insert statements grouped in one block per table, and its .xml entry defines the
 * dynamic tables. jdbc.RestoreBackup then runs over the whole backup and over a subset listed in
 * TablesToRestore.conf. Which seeded rows survive shows which tables were dropped, and a backup
 * cut off inside a block must make the run fail.
 */
package jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class RestoreBackupTest
{
	/**
	 * The second CollectData statement spans two lines and must still run as one statement. The
	 * NoSuchTable insert is meant to fail and show up in the restore log. STATSDATA12_10_2026 is
	 * not made by CreateSchema and exists only through TABLES.
	 */
	private static final String BACKUP = "<BACKUP-DATA>\n<CollectData>\n<STMT>\ninsert into CollectData values ('host1','HostResource','Standalone','true')\n</STMT>\n"
		+ "<STMT>\ninsert into CollectData values ('ora1','Oracle',\n'Standalone','false')\n</STMT>\n</CollectData>\n"
		+ "<HostDetails>\n<STMT>\ninsert into HostDetails values ('host1','Linux,Server')\n</STMT>\n<STMT>\ninsert into NoSuchTable values (1)\n</STMT>\n</HostDetails>\n"
		+ "<STATSDATA12_10_2026>\n<STMT>\ninsert into STATSDATA12_10_2026 values (1, 1000, 42, 'cpu')\n</STMT>\n</STATSDATA12_10_2026>\n</BACKUP-DATA>\n";
	/**
	 * Column definitions for the dynamic table: four columns for the four values of its insert in
	 * BACKUP.
	 */
	private static final String TABLES = "<BACKUP>\n<DATABASE Name=\"PostgreSQL\"/>\n<DB-TYPES/>\n"
		+ "<TABLE Name=\"STATSDATA12_10_2026\" Fields=\"(POLLID BIGINT NOT NULL, TTIME BIGINT NOT NULL, VAL BIGINT, INSTANCE VARCHAR(100))\"/>\n</BACKUP>\n";

	private DBToolHome backupHome(String db) throws Exception
	{
		DBToolHome h = new DBToolHome(db);
		assertEquals(h.output, 0, h.run("jdbc.CreateSchema", "NMS_HOME", "./"));
		// These rows are not in the backup. If 'old' disappears, CollectData was dropped before
		// restoring; if 'keep' stays, HostDetails was left alone.
		h.sql("insert into CollectData values ('old','HostResource','Standalone','true')", "insert into HostDetails values ('keep','Server')");
		zip(h, BACKUP);
		return h;
	}

	private static void zip(DBToolHome h, String backup) throws Exception
	{
		// restoresAllTables passes only the file name and restoresListedTablesOnly passes the full
		// path, so both forms have to reach this file under working/backup.
		File zip = new File(h.working, "backup/amb_backup.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			out.putNextEntry(new ZipEntry("amb_backup"));
			out.write(backup.getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("amb_backup.xml"));
			out.write(TABLES.getBytes(StandardCharsets.UTF_8));
		}
	}

	// TABLES="ALL" drops and recreates every table and the backup's dynamic ones, runs every statement, logs the failing one
	@Test(timeout = 120000)
	public void restoresAllTables() throws Exception
	{
		// The 120 s timeout turns a restore that never returns into a failure instead of a hung
		// build.
		DBToolHome h = backupHome("amb_t_restore");
		assertEquals(h.output, 0, h.run("jdbc.RestoreBackup", "FILE", "amb_backup.zip"));
		assertTrue(h.output, h.output.contains("Restoring is Successfully completed."));
		// Only host1 and ora1 are expected, so the seeded 'old' row is gone; order by 1 keeps the
		// result independent of row order.
		assertEquals("host1 ora1", h.sql("select RESOURCENAME from CollectData order by 1"));
		assertEquals("host1", h.sql("select RESOURCENAME from HostDetails"));
		assertEquals("42", h.sql("select VAL from STATSDATA12_10_2026"));
		String log = h.read("working/backup/amb_backup.zip_restore.log");
		assertTrue(log, log.contains("InsertString : insert into NoSuchTable values (1)"));
		// No CollectData line in the log means both of its statements ran without error, the
		// two-line one included.
		assertFalse(log, log.contains("CollectData"));
	}

	// TABLES="LISTED": only the tables of TABLE_NAMES are dropped and restored
	@Test(timeout = 120000)
	public void restoresListedTablesOnly() throws Exception
	{
		DBToolHome h = backupHome("amb_t_listed");
		File listed = new File(h.home, "listed");
		listed.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(listed, "TablesToRestore.conf")))
		{
			// The XML comment must be skipped. InetService is listed but has no block in the
			// backup, so it is dropped though nothing is inserted into it.
			out.write("<TABLES_TO_RESTORE>\n<!-- data only -->\n<RESTORE TABLES=\"LISTED\" TABLE_NAMES=\"CollectData, InetService\"/>\n</TABLES_TO_RESTORE>\n".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(h.output, 0, h.run("jdbc.RestoreBackup", "FILE", new File(h.working, "backup/amb_backup.zip").getPath(), "-DbackupHome=" + listed));
		assertTrue(h.output, h.output.contains("drop table InetService accomplished"));
		assertFalse(h.output, h.output.contains("drop table HostDetails"));
		assertEquals("host1 ora1", h.sql("select RESOURCENAME from CollectData order by 1"));
		assertEquals("keep", h.sql("select RESOURCENAME from HostDetails"));
		// The dynamic table is not listed, so it is not created from TABLES.
		assertFalse(h.tables().contains(" statsdata12_10_2026 "));

		// a backup cut off inside a listed table's block: the failed restore exits 1 (the spinner thread kept it running)
		zip(h, BACKUP.substring(0, BACKUP.indexOf("</CollectData>")));
		assertEquals(h.output, 1, h.run("jdbc.RestoreBackup", "FILE", new File(h.working, "backup/amb_backup.zip").getPath(), "-DbackupHome=" + listed));
		assertFalse(h.output, h.output.contains("Restoring is Successfully completed."));
	}
}
