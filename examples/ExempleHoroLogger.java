// Exemple : la part de l'appelant de HoroLogger. Arguments : <url JDBC> <eddos_bin> <certificat> <clé> <fichier du mot de passe>
import com.welronix.tedetis.eddos.HoroLogger;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

public class ExempleHoroLogger
{
	public static void main(String[] args) throws Exception
	{
		// A single statement carries both logger calls and the final query, so the printed rows
		// include the two entries just logged.
		Statement st = DriverManager.getConnection(args[0]).createStatement();
		// Arguments follow the header's order: eddos_bin directory, certificate, key, then the
		// file holding the key's password.
		HoroLogger logger = new HoroLogger(args[1], args[2], args[3], args[4]);
		Timestamp maintenant = new Timestamp(System.currentTimeMillis());
		logger.log(maintenant, "exemple", "admin", 0, "public", "Premier log", st, HoroLogger.INFO);
		logger.log(maintenant, "exemple", "admin", 7, "prive", "Second log", st, HoroLogger.WARNING);

		// The timestamp column holds each row's signature as PEM text.
		ResultSet rs = st.executeQuery("SELECT id, date, module, severity, issuer, user_id, visibility, message, timestamp FROM logs ORDER BY id");
		while (rs.next())
			for (int i = 1; i <= 9; i++)
				System.out.println(rs.getMetaData().getColumnName(i) + " : " + rs.getString(i));
	}
}
