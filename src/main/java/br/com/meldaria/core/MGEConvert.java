/*
 * Copies access permissions from the MGE tables into the tddper table. convert drives the flow: it
 * reads still-valid user permissions from tsiper/tsiusu, matches each permission to idAcesso rows
 * in trdpco, looks up each match's resourceID value, then inserts a tddper row or updates its
 * ACESSO when one exists. The helpers store each freshly prepared statement in a public field, and
 * convert closes statements through those fields, so a field only holds the statement from the
 * latest call. getAcessoWge turns the access type into the hex ACESSO string.
 */
package br.com.meldaria.core;

import com.meldaria.util.MGEAcesso;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MGEConvert {
	
	/**
	 * Caller-supplied connection; convert switches it to manual commit.
	 */
	public Connection conn = null; 	

	/**
	 * Each of these fields is reassigned on every call to its helper, so the previous statement is
	 * no longer reachable through it.
	 */
	public PreparedStatement psPermissaoMGE;		
	
	public PreparedStatement psIdAcesso;		
		
	public PreparedStatement psResourceID;		
	
	public PreparedStatement psPermissaoWGE;
	
	public PreparedStatement psAltPermissaoWGE;
	
	public PreparedStatement psSelPermissaoWGE;
	
	public MGEConvert(Connection connection) {
		this.conn = connection;
	}
	
	/**
	 * Returns the start of the current day in the default time zone, in epoch milliseconds, by
	 * clearing every time-of-day field.
	 */
	public static long getToday() {
		GregorianCalendar agora = new GregorianCalendar();
	    agora.setTime(new Date());
	    agora.clear(Calendar.HOUR_OF_DAY);
	    agora.clear(Calendar.HOUR);
	    agora.clear(Calendar.AM_PM);
	    agora.clear(Calendar.MINUTE);
	    agora.clear(Calendar.SECOND);
	    agora.clear(Calendar.MILLISECOND);
        return agora.getTime().getTime();
	}
	  
	/**
	 * Builds a bit field from four permission checks on MGEAcesso and returns it in hex; codgrupo
	 * does not affect the result. Row i of mat holds the value passed to getPermissao and a slot
	 * number; slot s sets bit (s-1)*3. Trace: when all four checks pass, the bits are 1, 8, 64 and
	 * 512, giving 585, returned as "249".
	 */
	public static String getAcessoWge(int codusu, int codgrupo, int tipoacesso) throws SQLException {
		  
		int[][] mat = new int[][] {{(int)Math.pow(2, 3), 1}, {(int)Math.pow(2, 4), 2}, {(int)Math.pow(2, 5), 3}, {(int)Math.pow(2, 0), 4}};
		int bitField=0,dom_size=3,mask=1;
		int acessoWge = 0;
		MGEAcesso acesso = null;
				
	    // A non-zero codusu passes tipoacesso as the first constructor argument, otherwise as the
	    // second.
	    if (codusu!=0)
	        acesso = new MGEAcesso(tipoacesso,0);
	    else // codusu must be equal zero
	        acesso = new MGEAcesso(0, tipoacesso);
	    
	    for (int i =0; i<mat.length;i++){
	    	bitField = acesso.getPermissao(mat[i][0]) ? 1 : 0;
	        // For slots after the first, mask becomes 1 << (slot-1)*3; XOR with 1 then decrement
	        // leaves exactly mask, e.g. slot 2: 1^8 = 9, minus 1 = 8.
	        if (bitField>0 && i>0)
	        {
	            mask = (mask << (mat[i][1]-1)*dom_size);
	            bitField = bitField ^ mask;
	            bitField--;
	        }
	        acessoWge = acessoWge | bitField;
	        // Reset so the next row's shift starts from 1 rather than compounding.
	        mask=1;
	    }
	    
	    return Integer.toHexString(acessoWge);
		  
	}
	
	public ResultSet selPermissaoMGE() throws SQLException {
		
		/* Pega as permissoes do mge dos usuarios com acesso ainda valido */		
		Timestamp hoje = new Timestamp(getToday());
		
		// Keeps users with no access limit or a limit later than today's midnight, so a limit
		// falling during today is excluded.
		psPermissaoMGE = conn.prepareStatement("select per.codgrupo,per.codusu,usu.nomeusu,usu.dtlimacesso,per.permissao,per.TIPOACESSO " +
											  						  "from tsiper per, tsiusu usu " +
											  						  "where usu.codusu=per.codusu and (usu.dtlimacesso is null or  usu.dtlimacesso > ?) " +
											  						  "order by per.codgrupo desc, per.codusu");		
		psPermissaoMGE.setTimestamp(1, hoje);

		ResultSet rs = psPermissaoMGE.executeQuery();
		
		return rs;
		
	}
	
	public ResultSet selIdAcesso ( String permissao ) throws SQLException {
		
		// VALOR is matched with LIKE, so wildcard characters in permissao widen the match.
		psIdAcesso = conn.prepareStatement("select NUCONTROLE, NOME, VALOR  from trdpco where NOME=? and VALOR like ?");
		
		psIdAcesso.setString(1, "idAcesso");
		
		psIdAcesso.setString(2, permissao);																		
		
		ResultSet rs = psIdAcesso.executeQuery();
		
		return rs;
	}
	
	public ResultSet selResourceID( int nucontrole ) throws SQLException {
		
		psResourceID = conn.prepareStatement("select VALOR from trdpco where NOME=? and NUCONTROLE=?");	 
		
		psResourceID.setString(1, "resourceID");
		
		psResourceID.setInt(2, nucontrole);			
		
		ResultSet rs = psResourceID.executeQuery();
		
		return rs;
	}
	
	public ResultSet selPermissaoWGE( String valor, String codusu, String codgrupo ) throws SQLException {
		
		psSelPermissaoWGE = conn.prepareStatement("select IDACESSO, CODUSU, CODGRUPO  from tddper where IDACESSO=? and CODUSU=? and CODGRUPO=? ");
		
		psSelPermissaoWGE.setString(1,valor);			
		
		psSelPermissaoWGE.setString(2,codusu);
		
		psSelPermissaoWGE.setString(3,codgrupo);		
		
		ResultSet rs = psSelPermissaoWGE.executeQuery(); 
		
		return rs;
		
	}
	
	public boolean insPermissaoWGE(String valor, int codusu, int codgrupo, int tipoacesso) throws SQLException {
		
		boolean res;
		
		psPermissaoWGE = conn.prepareStatement("insert into tddper (IDACESSO, CODUSU, CODGRUPO, ACESSO) values (?, ?, ?, ?)");
		
		psPermissaoWGE.setString(1,valor);			
		
		psPermissaoWGE.setInt(2,codusu);
		
		psPermissaoWGE.setInt(3,codgrupo);
		
		psPermissaoWGE.setString(4, getAcessoWge(codusu, codgrupo, tipoacesso));
		
		// True when at least one row was inserted.
		res = (psPermissaoWGE.executeUpdate() > 0 ? true : false);		
		
		return res;
		
	}
	
	public boolean altPermissaoWGE(String valor, int codusu, int codgrupo, int tipoacesso ) throws SQLException {
		
		boolean res;
		
		// ACESSO is recomputed from tipoacesso, overwriting whatever value the row held.
		psAltPermissaoWGE = conn.prepareStatement("update tddper set ACESSO = ? where IDACESSO = ? and CODUSU = ? and CODGRUPO = ?");
		
		psAltPermissaoWGE.setString(1, getAcessoWge(codusu, codgrupo, tipoacesso));			
		
		psAltPermissaoWGE.setString(2,valor);
		
		psAltPermissaoWGE.setInt(3,codusu);
		
		psAltPermissaoWGE.setInt(4,codgrupo);
		
		res = (psAltPermissaoWGE.executeUpdate() > 0 ? true : false);		
		
		return res;
		
	}
	
	/**
	 * Returns true when tddper has no rows; only the first row is fetched.
	 */
	public boolean tddPerIsEmpty() throws SQLException {
		
		PreparedStatement psTddPer = conn.prepareStatement( "select codgrupo, codusu, idacesso, acesso from tddper" );		
		
		ResultSet rsTddPer = psTddPer.executeQuery();
		
		boolean ret = true;
		
		if (rsTddPer.next())
			ret = false;
		
		rsTddPer.close();
		
		psTddPer.close();
		
		return ret;
		
	}

	public void convert() throws Exception {		
		
		int qtdInsert = 0;
		
		int qtdRead = 0;
		
		int qtdAlt = 0;
		
		// Each insert or update is committed on its own, so a later failure rolls back only the
		// current uncommitted change.
		conn.setAutoCommit(false);
		
		ResultSet rsPermissao = selPermissaoMGE();
		
		while ( rsPermissao.next() ) {
			
			ResultSet rsIdAcesso = selIdAcesso ( rsPermissao.getString("PERMISSAO") );
			
			while ( rsIdAcesso.next() ) {
				
				ResultSet rsResourceID = selResourceID( rsIdAcesso.getInt("NUCONTROLE") );
					
				while ( rsResourceID.next() ) {						
					
					try {
						
						// Existence check on the (IDACESSO, CODUSU, CODGRUPO) triple decides
						// between insert and update.
						ResultSet rsPermissaoWGE = selPermissaoWGE( rsResourceID.getString("VALOR"), rsPermissao.getString("CODUSU"), rsPermissao.getString("CODGRUPO") );
						
						if ( !rsPermissaoWGE.next() ) {	
							
							if (insPermissaoWGE( rsResourceID.getString("VALOR"), rsPermissao.getInt("CODUSU"), rsPermissao.getInt("CODGRUPO"), rsPermissao.getInt("TIPOACESSO") )){
								
								// Closes the statement just prepared by insPermissaoWGE, reached
								// through its field.
								psPermissaoWGE.close();
								
								qtdInsert++;						
							}									
							
							conn.commit();
							
						}else {							
							
							if ( altPermissaoWGE( rsResourceID.getString("VALOR"), rsPermissao.getInt("CODUSU"), rsPermissao.getInt("CODGRUPO"), rsPermissao.getInt("TIPOACESSO") ) ) {								
								
								psAltPermissaoWGE.close();
								
								qtdAlt++;
							}									
								
							conn.commit();
						}
						
						psSelPermissaoWGE.close();
						
						rsPermissaoWGE.close();						
											
					}catch(SQLException e){
						
						conn.rollback();
						
						// Wraps the error with the resourceID value being processed and keeps the
						// SQLException as cause.
						Exception ex = new Exception(e.getMessage()+" --> "+rsResourceID.getString("VALOR"));
						
						ex.initCause(e);
						
						throw ex;
						
					}
				}
				
				psResourceID.close();
				
				rsResourceID.close();
			}
				
			psIdAcesso.close();
			
			rsIdAcesso.close();				
			
			// Counts MGE permission rows read, not tddper writes.
			qtdRead++;
			
		}
		
		psPermissaoMGE.close();
		rsPermissao.close();
		
		System.out.println("lidos: "+qtdRead);
		System.out.println("inseridos: "+qtdInsert);
		System.out.println("alterados: "+qtdAlt);
		
	}
	
	public static Connection getConnection() {
		
		Connection con = null;
		
		try {			
			
			String driverName = "oracle.jdbc.driver.OracleDriver";
			Class.forName(driverName);
			String serverName = "192.168.0.216";
			String portNumber = "1521";
			String sid = "ORCL3";
			// The mge.url, mge.user and mge.password system properties override the built-in
			// defaults.
			String url = System.getProperty("mge.url", "jdbc:oracle:thin:@" + serverName + ":" + portNumber + ":" + sid);
			String username = System.getProperty("mge.user", "db_user");
			String password = System.getProperty("mge.password", "<PASSWORD>");			
			con = DriverManager.getConnection(url, username, password);		

		} catch (ClassNotFoundException e) {
			
			e.printStackTrace();
			
		} catch (SQLException e) {
			
			e.printStackTrace();
			
		}
		// Null when the driver class or the connection fails; the stack trace is printed first.
		return con;
		
	  }
	
	public static void main(String[] args) throws Exception{
		
		MGEConvert mgeconvert = new MGEConvert(getConnection());
		
		if (mgeconvert.conn == null) System.exit(1); // getConnection has already printed the error
		
		mgeconvert.convert();
		
	}
	
}
