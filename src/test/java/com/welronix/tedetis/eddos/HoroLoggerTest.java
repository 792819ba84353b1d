/*
 * Integration tests for HoroLogger against a real database and openssl. Each test gets a fresh
 * logs table and a new certificate whose key is encrypted with "secret". The timestamp tool runs
 * through a wrapper that records its command lines. The signature in each row's timestamp column
 * is checked by rebuilding the signed record and verifying it with openssl.
 */
package com.welronix.tedetis.eddos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welronix.tedetis.actes.TeDeTisException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HoroLoggerTest
{
	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	String url;
	Statement st;
	File dir;
	Timestamp date = Timestamp.valueOf("2026-12-17 10:20:30");

	@Before
	public void prepare() throws Exception
	{
		url = System.getenv("EDDOS_JDBC_URL");
		assertNotNull("EDDOS_JDBC_URL manquante", url);
		st = DriverManager.getConnection(url).createStatement();
		// Recreating the table from the schema keeps earlier rows out of the counts and the id
		// order checked below.
		st.execute("DROP TABLE IF EXISTS logs");
		st.execute(Files.readString(Path.of("src/main/sql/logs.sql")));
		new File("temp").mkdir();
		dir = Outils.certificat(dossier.getRoot());
	}

	HoroLogger logger(String motdepasse) throws Exception
	{
		File pass = new File(dir, "pass");
		Files.writeString(pass.toPath(), motdepasse + "\n");
		// l'outil passe par un relais qui note sa ligne de commande dans "commandes"
		File outil = new File(dir, "timestamp");
		Files.writeString(outil.toPath(), "#!/bin/sh\necho \"$@\" >> " + dir + "/commandes\nexec "
				+ new File("stubs/eddos/timestamp").getAbsolutePath() + " \"$@\"\n");
		outil.setExecutable(true);
		// dir is also the tool directory, so HoroLogger runs the recording wrapper named
		// timestamp.
		return new HoroLogger(dir.getPath(), dir + "/cert.pem", dir + "/key.pem", pass.getPath());
	}

	@Test
	public void logEnregistreEtHorodate() throws Exception
	{
		HoroLogger logger = logger("secret");
		logger.log(date, "actes", "admin", 0, "public", "D\u00e9p\u00f4t \u20ac", st, HoroLogger.INFO);
		// pendant le second log, une autre connexion ajoute un log entre l'INSERT et la lecture de l'id
		Statement autre = DriverManager.getConnection(url).createStatement();
		// The proxy forwards every call to st, but on executeQuery it first inserts a row from
		// another connection, so that row takes an id after the second log's.
		Statement relais = (Statement)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Statement.class }, (o, m, a) ->
		{
			if (m.getName().equals("executeQuery"))
				autre.execute("INSERT INTO logs (message) VALUES ('Autre')");
			return m.invoke(st, a);
		});
		logger.log(date, "actes", "admin", 42, "prive", "Second", relais, HoroLogger.ERROR);

		// Each record without its leading id: fields joined by **||**, severity 1 for INFO and 3
		// for ERROR, user 0 left empty, and the non-Latin-1 character written as a numeric
		// reference.
		String[] records = { "**||**2026-12-17 10:20:30**||**actes**||**1**||**admin**||****||**public**||**D\u00e9p\u00f4t &#8364;",
				"**||**2026-12-17 10:20:30**||**actes**||**3**||**admin**||**42**||**prive**||**Second" };
		Integer[] users = { null, 42 };
		ResultSet rs = st.executeQuery("SELECT id, user_id, timestamp FROM logs ORDER BY id");
		for (int i = 0; i < 2; i++)
		{
			assertTrue(rs.next());
			assertEquals(users[i], rs.getObject(2));
			File record = new File(dir, "record"), sig = new File(dir, "record.sig");
			// Prepending the row's own id rebuilds the exact signed bytes, so verification fails
			// if the logger signed with the concurrent row's id.
			Files.write(record.toPath(), (rs.getInt(1) + records[i]).getBytes("ISO-8859-1"));
			Files.writeString(sig.toPath(), rs.getString(3));
			assertTrue(Outils.verifie(record, sig, dir));
		}
		// The third row comes from the other connection and has no signature.
		assertTrue(rs.next());
		assertNull(rs.getString(3));
		assertFalse(rs.next());
		// le mot de passe n'est pas sur la ligne de commande de l'outil
		assertFalse(Files.readString(new File(dir, "commandes").toPath()).contains("secret"));
	}

	@Test
	public void mauvaisMotDePasseAnnuleLeLog() throws Exception
	{
		try
		{
			logger("faux").log(date, "actes", "admin", 0, "public", "Refus\u00e9", st, HoroLogger.INFO);
			fail("pas d'exception");
		}
		catch (TeDeTisException e)
		{
			assertTrue(e.getCause().getMessage().endsWith("Could not read signer private key"));
		}
		ResultSet rs = st.executeQuery("SELECT count(*) FROM logs");
		rs.next();
		// No row may remain once signing fails.
		assertEquals(0, rs.getInt(1));
	}
}
