package jdbc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/** A copy of the Applications Manager home (server/working, server/conf) on a database of its own, and the tools run in it as their users run them. */
class DBToolHome
{
	final File home, working;
	final String db;
	String output;

	DBToolHome(String db) throws Exception
	{
		this.db = db;
		// A fresh temporary home for each instance; it is not deleted here.
		home = Files.createTempDirectory("amhome").toFile();
		working = new File(home, "working");
		// These paths are relative to the test JVM's working directory, which must therefore hold
		// working/conf and conf.
		FileUtils.copyDirectory(new File("working/conf"), new File(working, "conf"));
		FileUtils.copyDirectory(new File("conf"), new File(home, "conf"));
		// Points the JDBC URL at this test's database; if "/amdb?" is not in the file, nothing
		// changes and the shipped database is used.
		edit("working/conf/database_params.conf", "/amdb?", "/" + db + "?");
		// WITH (FORCE) ends other sessions on the database, so a connection left open by an
		// earlier run cannot block the drop.
		sqlIn("postgres", "DROP DATABASE IF EXISTS " + db + " WITH (FORCE)");
	}

	void edit(String file, String from, String to) throws Exception
	{
		File f = new File(home, file);
		// A literal replace of every occurrence; a missing text changes nothing, silently.
		FileUtils.writeStringToFile(f, FileUtils.readFileToString(f, StandardCharsets.UTF_8).replace(from, to), StandardCharsets.UTF_8);
	}

	String read(String file) throws Exception
	{
		return FileUtils.readFileToString(new File(home, file), StandardCharsets.UTF_8);
	}

	/** runs java <props> <tool> <args> in the working directory; returns the exit code, keeps the output */
	int run(String tool, String... args) throws Exception
	{
		// The child uses the test's own JVM and class path; the fixed -D options come first.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
			"-Dwebnms.rootdir=.", "-Dam.dbserver.type=pgsql", "-DbackupHome=conf"));
		for (String a : args)
		{
			// -D arguments go before the tool class so they become JVM properties rather than
			// program arguments; a later -DbackupHome overrides the fixed one.
			if (a.startsWith("-D")) cmd.add(a);
		}
		cmd.add(tool);
		for (String a : args)
		{
			if (!a.startsWith("-D")) cmd.add(a);
		}
		// Runs in working so that -Dwebnms.rootdir=. and relative conf paths resolve there; stderr
		// is merged into the output.
		Process p = new ProcessBuilder(cmd).directory(working).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe.
		output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return p.waitFor();
	}

	/** su_password= of the shipped database_params.conf, read once (by hand: DBParamsParser would replace its shared instance) */
	static final String SU_PASSWORD = suPassword();

	/**
	 * Runs in a static initializer, so an IO error is rethrown unchecked; a missing line makes
	 * class loading, and every test, fail.
	 */
	private static String suPassword()
	{
		try
		{
			for (String line : FileUtils.readLines(new File("working/conf/database_params.conf"), StandardCharsets.UTF_8))
			{
				// 12 is the length of "su_password=".
				if (line.startsWith("su_password=")) return line.substring(12).trim();
			}
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		throw new IllegalStateException("no su_password");
	}

	static Connection connect(String db, String user, String pass) throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://localhost:5432/" + db, user, pass);
	}

	/** runs statements as the superuser; the first column of the last query's rows, joined by spaces */
	String sqlIn(String database, String... stmts) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		try (Connection c = connect(database, "postgres", SU_PASSWORD); Statement st = c.createStatement())
		{
			for (String s : stmts)
			{
				// execute is true only for a query; each query clears sb, so only the last query's
				// rows are kept, and the result is empty when there is no query or no row.
				if (st.execute(s))
				{
					sb.setLength(0);
					try (ResultSet rs = st.getResultSet())
					{
						while (rs.next()) sb.append(sb.length() > 0 ? " " : "").append(rs.getString(1));
					}
				}
			}
		}
		return sb.toString();
	}

	String sql(String... stmts) throws Exception
	{
		return sqlIn(db, stmts);
	}

	/** lower-case names of the public tables */
	String tables() throws Exception
	{
		// coalesce turns "no tables" into '', giving "  "; the names are sorted.
		return " " + sql("select coalesce(string_agg(lower(tablename), ' ' order by lower(tablename)), '') from pg_tables where schemaname='public'") + " ";
	}
}
