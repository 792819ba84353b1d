package com.welronix.tedetis.eddos;

import com.welronix.tedetis.actes.TeDeTisException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.concurrent.atomic.AtomicInteger;

public class HoroLogger
{
	private String eddos_bin;
	private String certificat;
	private String cle;
	private String pass;

	private static AtomicInteger cpt = new AtomicInteger();

	// sévérités des logs
	public static int DEBUG = 0;
	public static int INFO = 1;
	public static int WARNING = 2;
	public static int ERROR = 3;
	public static int CRITICAL = 4;


	public HoroLogger(String eddos_bin, String certificat, String cle, String pass)
	{
		this.eddos_bin = eddos_bin;
		this.certificat = certificat;
		this.cle = cle;
		this.pass = pass;
	}

	public void log(Timestamp a_date, String a_module, String a_issuer, int a_user_id, String a_visibility, String a_message, Statement a_statement, int a_severity)
			throws EDDOSException, com.welronix.tedetis.actes.TeDeTisException, java.sql.SQLException
	{
		try
		{
			SimpleDateFormat dfo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// on insère les données dans la table
			a_statement.execute("BEGIN");
			PreparedStatement insert = a_statement.getConnection().prepareStatement(
					"INSERT INTO logs (date, module, issuer, user_id, message, visibility, severity) VALUES (?, ?, ?, ?, ?, ?, ?)");
			try
			{
				insert.setTimestamp(1, a_date);
				insert.setString(2, a_module);
				insert.setString(3, a_issuer);
				if (a_user_id == 0)
					insert.setNull(4, Types.INTEGER);
				else
					insert.setInt(4, a_user_id);
				insert.setString(5, a_message);
				insert.setString(6, a_visibility);
				insert.setInt(7, a_severity);
				insert.execute();
			}
			finally
			{
				insert.close();
			}

			// et on récupère l'id du log
			ResultSet rs = a_statement.executeQuery("SELECT currval(pg_get_serial_sequence('logs', 'id'))");
			rs.next();
			int id = rs.getInt(1);

			 // on commence par former le buffer qui va contenir le log sous forme : XXXX**||**2xxx-xx-xx xx:xx:xx**||**yyyyy**(||**nnnnn)
            StringBuffer concat = new StringBuffer(Integer.toString(id));          // l'id d'abord
            concat.append("**||**");
            concat.append(dfo.format(a_date.getTime()));              // la date du log
            concat.append("**||**");
            concat.append(a_module);                                  // l'id du module a l'origine du log
            concat.append("**||**");
            concat.append(a_severity);                                // la sévérité
            concat.append("**||**");
            concat.append(a_issuer);                                  // la personne responsable du log
            concat.append("**||**");
            if (a_user_id != 0)
            	concat.append(a_user_id);      							  // l'id utilisateur...
            concat.append("**||**");
            concat.append(a_visibility);                              // et la visibilité
            concat.append("**||**");
            concat.append(a_message);                                 // puis le message

			// on écrit le log dans un fichier temporaire
			String logfile = "temp/timestamp_"+cpt.incrementAndGet();
			Writer fw = new isoLatin1Writer(new OutputStreamWriter(new FileOutputStream(logfile), "iso-8859-1"));
			fw.write(concat.toString());
			fw.close();

			// On va lire le mot de passe
			Process p = Runtime.getRuntime().exec("sudo /bin/cat "+pass);
			InputStream passstream = p.getInputStream();
			concat = new StringBuffer("");
			int c;
			while ((c = passstream.read()) != -1)
				concat.append((char)c);
			passstream.close();
			p.waitFor();
			String password = concat.toString();

			// puis on appelle l'exécutable d'EDDOS pour horodater le log
			File lf = new File(logfile);
			concat = new StringBuffer(eddos_bin);
			concat.append("/timestamp -in ");
			concat.append(lf.getAbsoluteFile());
			concat.append(" -out ");
			concat.append(lf.getAbsoluteFile());
			concat.append(".sig");
			concat.append(" -outform PEM -cert ");
			concat.append(certificat);
			concat.append(" -key ");
			concat.append(cle);
			concat.append(" -passin stdin");
			p = Runtime.getRuntime().exec(concat.toString());

			// le mot de passe passe par l'entrée standard de l'outil, pas par sa ligne de commande
			OutputStream passin = p.getOutputStream();
			passin.write(password.getBytes("iso-8859-1"));
			passin.close();

            // On attend le retour...
			int ret = p.waitFor();

			// et on efface le fichier de log
			p = Runtime.getRuntime().exec("rm "+lf.getAbsolutePath());
			p.waitFor();

            // on lance une exception si on a une erreur
			switch (ret)
			{
				case 0:
					// Cela s'est bien passé, on met à jour la table des logs tout en récupérant la sig !
					  FileReader fr = new FileReader(logfile+".sig");
                      StringBuffer timestamp = new StringBuffer("");
                      while ((c=fr.read()) != -1)
                    	  timestamp.append((char)c);
                      fr.close();
                      p = Runtime.getRuntime().exec("rm "+lf.getAbsolutePath()+".sig");
                      p.waitFor();

					a_statement.execute("UPDATE logs SET timestamp = '"+timestamp.toString()+"' WHERE id = "+id);
					a_statement.execute("COMMIT");
					return;
				case 1:
					throw new EDDOSException("Erreur EDDOS pendant la signature d'un log : Parameter problem");
				case 2:
					throw new EDDOSException("Erreur EDDOS pendant la signature d'un log : Could not read signer certificate");
				case 3:
					throw new EDDOSException("Erreur EDDOS pendant la signature d'un log : Could not read signer private key");
				case 4:
					throw new EDDOSException("Erreur EDDOS pendant la signature d'un log : Could not open/read the data file");
				case 5:
					throw new EDDOSException("Erreur EDDOS pendant la signature d'un log : Could not open/write the output file");
				case 6:
					throw new EDDOSException("Erreur EDDOS pendant la signature d'un log : Signature generation error");
				case 7:
					throw new EDDOSException("Erreur EDDOS pendant la signature d'un log : Invalid output format");
				default:
					throw new EDDOSException("Erreur EDDOS inconnue pendant la signature d'un log...");
			}
		}
		catch (java.io.IOException e)
		{
			a_statement.execute("ROLLBACK");
			throw new TeDeTisException("Erreur d'entr\u00e9e sortie pendant le g\u00e9n\u00e9ration des logs...", e);
		}
		catch (Exception e)
		{
			a_statement.execute("ROLLBACK");
			throw new TeDeTisException("Erreur EDDOS pendant le g\u00e9n\u00e9ration des logs...", e);
		}
	}



    // faire un replace en java
    String replace(String a_chaine, String a_from, String a_to)
    {
        // on verifie que la chaine et la chaine a remplacer ne sont pas nulles
        if (a_chaine == null)
            return a_chaine;
        if (a_from == null)
            return a_chaine;
        // par contre, si on remplace par null, on remplace par une chaine vide
        if (a_to == null)
            a_to= "";

        // Puis on recherche toutes les occurences de "from". Celles-ci seront remplacées par "to".
        int index = a_chaine.indexOf(a_from);
        while (index != -1)
        {
            a_chaine = a_chaine.substring(0, index).concat(a_to).concat(a_chaine.substring(index+a_from.length()));

            //On continue
            index += a_to.length();
            index = a_chaine.indexOf(a_from, index);
        }
        return a_chaine;
    }

   // classe pour remplacer les caractères hors latin-1 par des entités &#nnn;
   class isoLatin1Writer extends FilterWriter
   {

       public isoLatin1Writer(Writer out)
       {
           super(out);
       }

       public void write(int c)
            throws IOException
       {
           if (c < 256)
               super.write(c);
           else
           {
               super.write("&#");
               super.write(Integer.toString(c));
               super.write(";");
           }
       }

       public void write(char cbuf[], int off, int len)
            throws IOException
       {
           for (int i = 0; i < len; i++)
               write(cbuf[off+i]);

       }

       public void write(String str, int off, int len)
            throws IOException
       {
           for (int i = 0; i < len; i++)
               write(str.charAt(off+i));

       }

   }

}
