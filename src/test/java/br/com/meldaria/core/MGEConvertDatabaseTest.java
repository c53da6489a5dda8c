package br.com.meldaria.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs against the MariaDB that stands in for the Oracle database: 127.0.0.1:3306, root, database test. */
class MGEConvertDatabaseTest {

	static final String URL = "jdbc:mariadb://127.0.0.1:3306/test";

	Connection conn;

	@BeforeEach
	void criaTabelas() throws Exception {
		// These properties carry the same URL and credentials as the test's own connection, so
		// MGEConvert.getConnection reaches the same database.
		System.setProperty("mge.url", URL);
		System.setProperty("mge.user", "root");
		System.setProperty("mge.password", "");
		conn = DriverManager.getConnection(URL, "root", "");
		apagaTabelas();
		// The script is split on every semicolon, so no statement in schema.sql may contain a
		// semicolon inside a literal.
		String schema = new String(MGEConvert.class.getResourceAsStream("/schema.sql").readAllBytes(), StandardCharsets.UTF_8);
		for (String sql : schema.split(";"))
			if (!sql.isBlank())
				exec(sql);
	}

	@AfterEach
	void fecha() throws SQLException {
		apagaTabelas();
		conn.close();
	}

	void apagaTabelas() throws SQLException {
		// Dropping the tables both before and after each test means every test starts from a fresh
		// schema, even when an earlier test failed partway.
		exec("drop table if exists tsiusu, tsiper, trdpco, tddper");
	}

	void exec(String sql, Object... valores) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++)
				ps.setObject(i + 1, valores[i]);
			ps.execute();
		}
	}

	void usuario(int codusu, LocalDate dtlimacesso) throws SQLException {
		exec("insert into tsiusu (codusu, nomeusu, dtlimacesso) values (?, ?, ?)", codusu, "U" + codusu, dtlimacesso == null ? null : Date.valueOf(dtlimacesso));
	}

	void permissao(int codgrupo, int codusu, String permissao, int tipoacesso) throws SQLException {
		exec("insert into tsiper (codgrupo, codusu, permissao, tipoacesso) values (?, ?, ?, ?)", codgrupo, codusu, permissao, tipoacesso);
	}

	void pco(int nucontrole, String nome, String valor) throws SQLException {
		exec("insert into trdpco (nucontrole, nome, valor) values (?, ?, ?)", nucontrole, nome, valor);
	}

	/** A group, a user valid until tomorrow, one with no limit and one expired yesterday. */
	void dados() throws SQLException {
		LocalDate hoje = LocalDate.now();
		usuario(0, null);
		usuario(5, hoje.plusDays(1));
		usuario(6, null);
		usuario(9, hoje.minusDays(1));
		pco(1, "idAcesso", "CADASTRO");
		pco(1, "resourceID", "r.cad1");
		pco(1, "resourceID", "r.cad2");
		pco(2, "idAcesso", "VENDAS");
		pco(2, "resourceID", "r.ven");
		// Row codusu 0 is the group row for codgrupo 2; 57 becomes 249 for both CADASTRO
		// resources, r.cad1 and r.cad2.
		permissao(2, 0, "CAD%", 8 | 16 | 32 | 1);
		permissao(0, 5, "VENDAS", 16);
		permissao(0, 6, "VENDAS", 8);
		// User 9's access ended yesterday, so the expected rows leave out r.ven for user 9.
		permissao(0, 9, "VENDAS", 1);
	}

	static String executa() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// The finally block puts the real System.out back even when main throws, which the
		// refused-write test depends on.
		System.setOut(new PrintStream(saida, true));
		try {
			MGEConvert.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return saida.toString();
	}

	List<String> tddper() throws SQLException {
		List<String> linhas = new ArrayList<>();
		try (ResultSet rs = conn.createStatement().executeQuery("select idacesso, codusu, codgrupo, acesso from tddper order by idacesso, codusu")) {
			while (rs.next())
				linhas.add(rs.getString(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getString(4));
		}
		return linhas;
	}

	@Test
	void convertInsertsThenUpdatesValidUsersPermissions() throws Exception {
		dados();
		List<String> esperado = List.of("r.cad1 0 2 249", "r.cad2 0 2 249", "r.ven 5 0 8", "r.ven 6 0 1");

		String primeira = executa();
		assertTrue(primeira.contains("lidos: 3") && primeira.contains("inseridos: 4") && primeira.contains("alterados: 0"), primeira);
		assertEquals(esperado, tddper());

		// Every acesso is overwritten with "x", so the second run has to rewrite all 4 rows: 0
		// inserted and 4 altered, with the same final contents.
		exec("update tddper set acesso = ?", "x");
		String segunda = executa();
		assertTrue(segunda.contains("inseridos: 0") && segunda.contains("alterados: 4"), segunda);
		assertEquals(esperado, tddper());
	}

	@Test
	void tddPerIsEmptyUntilAConversion() throws Exception {
		assertTrue(new MGEConvert(MGEConvert.getConnection()).tddPerIsEmpty());
		dados();
		executa();
		assertFalse(new MGEConvert(MGEConvert.getConnection()).tddPerIsEmpty());
	}

	@Test
	void refusedWriteIsRolledBackAndNamesTheResource() throws Exception {
		// This resource ID is 42 characters long, and the test expects the database to refuse
		// writing it.
		String longo = "r." + "x".repeat(40);
		usuario(5, null);
		pco(1, "idAcesso", "CADASTRO");
		pco(1, "resourceID", "r.ok");
		pco(1, "resourceID", longo);
		permissao(0, 5, "CADASTRO", 16);

		Exception e = assertThrows(Exception.class, MGEConvertDatabaseTest::executa);
		assertTrue(e.getMessage().endsWith(" --> " + longo), e.getMessage());
		assertInstanceOf(SQLException.class, e.getCause());
		// The r.ok row stays in tddper, and nothing is kept for the long resource.
		assertEquals(List.of("r.ok 5 0 8"), tddper());
	}

	@Test
	void getConnectionReturnsNullWhenNothingListens() throws Exception {
		int porta;
		// Port 0 asks the system for a free port, and the socket is closed before use, so nothing
		// listens on that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			porta = socket.getLocalPort();
		}
		System.setProperty("mge.url", "jdbc:mariadb://127.0.0.1:" + porta + "/test");
		assertNull(MGEConvert.getConnection());
	}

}
