/*
 * Signs a list of files in the browser with a PKCS12 keystore the user picks. init reads the file
 * names from numbered applet parameters, shows them, and builds a certificate chooser and a
 * password field. Pressing the sign button checks the inputs, then calls sign once per file in
 * order. It stops at the first failure and shows an error dialog, and files signed before that
 * failure keep their .sig. sign loads the keystore and writes a detached CMS signature in PEM next
 * to each file; main runs the same signing once without the applet.
 */
package com.welronix.tedetis.eddos.applet;

import com.welronix.tedetis.eddos.EDDOSException;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

/**
 * Applet pour la signature des documents.
 * Elle accepte un certain nombre de noms de fichiers passés en paramètres
 * et les signe avec le fichier PKCS12 choisi par l'utilisateur, ouvert
 * avec le mot de passe saisi.
 */
public class AppletSignature extends JApplet
{
  	private static final long serialVersionUID = 2640668289897998206L;

  	Font police =  new Font("Times New Roman",Font.BOLD,14);
	/**
	 * Filled once by init, then shown by the list and walked in order by the sign listener.
	 */
	Vector<File>  fichiers = new Vector<File>();
	File certificat = null;
	String password = null;

	/**
	 * Holds the keystore path, either from the chooser or typed by hand; the sign listener reads
	 * it again on each click.
	 */
	JTextField nom_certificat =  new JTextField("");
	JPasswordField affiche_password =  new JPasswordField("");

	public void init()
	{
		// Set before any component is built, so the labels and buttons created below take this
		// font.
		UIManager.put ( "Label.font", police);
		UIManager.put ( "Button.font", police);

		// On va récupérer tous les noms de fichiers
		int n = 1;
		String param;
		// Two equal rows: the file list on top and the certificate and password controls below.
		GridLayout gl = new GridLayout(2,1);
		setLayout(gl);
		JPanel haut =  new JPanel();
		JLabel label_liste = new JLabel("Voici la liste des fichiers \u00e0 signer : ");
		label_liste.setFont(new Font("Times New Roman",Font.BOLD,20));
		haut.add(label_liste);
		do
		{
			// Reads fichier1, fichier2, … and stops at the first missing one, so with fichier1 and
			// fichier3 only fichier1 is kept.
			param = getParameter("fichier"+n);
			if (param != null)
				fichiers.add(new File(param));
			n++;
		}
		while (param!= null);

		JList liste_fichiers =  new JList(fichiers);
		liste_fichiers.setFont(police);
		JScrollPane fichiers_scrollPane = new JScrollPane(liste_fichiers);
		haut.add(fichiers_scrollPane);
		add(haut);

		// On va créer l'interface avec l'utilisateur
		JLabel label_certificat = new JLabel("Nom du certificat utilis\u00e9 :", SwingConstants.RIGHT) ;
		JButton bouton_certificat = new JButton("Choisir un certificat");
		bouton_certificat.addActionListener(new Bouton_Certificat_Listener(this));
		JLabel label_password = new JLabel("Mot de passe du certificat :", SwingConstants.RIGHT) ;
		JButton bouton_signer = new JButton("Signer");
		bouton_signer.addActionListener(new Bouton_Signer_Listener(this));

		JPanel panel_central =  new JPanel();
		GridBagLayout gbl =  new GridBagLayout();
		GridBagConstraints gbc =  new GridBagConstraints();
		// GridBagLayout copies the constraints when they are set, so the labels keep the defaults
		// and the fields stretch. The buttons end their row, which gives two rows of label, field
		// and button.
		gbl.setConstraints(label_certificat, gbc);
		gbl.setConstraints(label_password, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbl.setConstraints(nom_certificat, gbc);
		gbl.setConstraints(affiche_password, gbc);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(bouton_certificat, gbc);
		gbl.setConstraints(bouton_signer, gbc);
		panel_central.setLayout(gbl);
		panel_central.add(label_certificat);
		panel_central.add(nom_certificat);
		panel_central.add(bouton_certificat);
		panel_central.add(label_password);
		panel_central.add(affiche_password);
		panel_central.add(bouton_signer);
		add(panel_central);
	}

//	 Listeners des boutons
	class Bouton_Certificat_Listener implements ActionListener
	{
		JApplet applet = null;

		public Bouton_Certificat_Listener(AppletSignature applet)
		{
			this.applet = applet;
		}

		public void actionPerformed(ActionEvent e)
		{
			// On va afficher la fenêtre de sélection
			JFileChooser choix_certificat =  new JFileChooser();
			// Only the approve button writes the path; cancelling leaves whatever the field
			// already held.
			int retour_choix_certificat = choix_certificat.showDialog(applet, "Utiliser ce certificat");
			if ( retour_choix_certificat == JFileChooser.APPROVE_OPTION )
				nom_certificat.setText(choix_certificat.getSelectedFile().getAbsolutePath());
		}
	}

	class Bouton_Signer_Listener implements ActionListener
	{
		JApplet applet = null;

		public Bouton_Signer_Listener(AppletSignature applet)
		{
			this.applet = applet;
		}

		public void actionPerformed(ActionEvent e)
		{
			// On va faire quelques contrôles avant de faire quoi que ce soit :
			if (fichiers.size()<1)
			{
				// Reached when the page gave no fichier1 parameter.
				JOptionPane.showMessageDialog( applet, "Pas de fichiers \u00e0 signer...", "Erreur...", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// On vérifie qu'un certificat a bien été choisi
			if (nom_certificat.getText().equals(""))
			{
				// Only emptiness is checked; a wrong path fails later inside sign, as an
				// EDDOSException.
				JOptionPane.showMessageDialog( applet, "Pas de certificat s\u00e9lectionn\u00e9...", "Erreur...", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// On lance la signature des différents fichiers
			try
			{
				for(Iterator it = fichiers.iterator(); it.hasNext(); )
				{
					// The keystore is opened again for every file, using the same path and
					// password.
					AppletSignature.sign((File)it.next(), new File(nom_certificat.getText()), affiche_password.getPassword());
				}
			}
			catch (IOException e1)
			{
				// Only reading a file to sign throws this, for example a listed file that does not
				// exist.
				JOptionPane.showMessageDialog( applet, "Impossible de charger ou d'\u00e9crire un fichier : \n"+e1.getMessage(), "Erreur...", JOptionPane.ERROR_MESSAGE);
				return;
			}
			catch (EDDOSException e1)
			{
				// Covers keystore loading, a bad password, signing and writing the .sig file,
				// because sign wraps all of these.
				JOptionPane.showMessageDialog( applet, "Erreur lors d'une signature...\nVotre mot de passe ou votre certificat est invalide :\n"+e1.getMessage(), "Erreur...", JOptionPane.ERROR_MESSAGE);
				return;
			}

			// On affiche une fenêtre de confirmation
			StringBuffer signatures_terminees =  new StringBuffer("L'op\u00e9ration est termin\u00e9e :\n");
			signatures_terminees.append("Les signatures ont \u00e9t\u00e9 cr\u00e9es dans le m\u00eame r\u00e9pertoire que les fichiers sign\u00e9s.\n");
			signatures_terminees.append("Elles portent le m\u00eame nom que les fichiers sign\u00e9s suivi de '.sig'.");
			JOptionPane.showMessageDialog( applet, signatures_terminees.toString(), "Signatures termin\u00e9es...", JOptionPane.INFORMATION_MESSAGE);
		}

	}

	/**
	 * Signs one fixed file with a fixed keystore and password, printing any failure.
	 */
	public static void main(String[] args)
	{
		File inputfile = new File("rapport.doc");
		File cle = new File("exemple.p12");
		String password = "CHANGE_ME";

		try
		{
			sign(inputfile, cle, password.toCharArray());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (EDDOSException e)
		{
			e.printStackTrace();
		}
	}

	// génération d'une signature PKCS7 détachée, écrite dans <fichier>.sig au format PEM
	static void sign(File file_to_sign, File p12, char[] password )
		throws IOException, EDDOSException
	{
		// The whole file is held in memory; readFully throws EOFException if fewer bytes than
		// length() can be read.
		byte[] buffer = new byte[(int)file_to_sign.length()];
		DataInputStream in = new DataInputStream(	new FileInputStream(file_to_sign));
		in.readFully(buffer);
		in.close();

		ArrayList certList = new ArrayList();
		try
		{
			KeyStore	store			= KeyStore.getInstance("PKCS12");
			try (FileInputStream p12in = new FileInputStream(p12))
			{
				store.load(p12in, password);
			}
			// Takes the first alias, so a keystore with several entries signs with whichever is
			// listed first.
			String alias = store.aliases().nextElement();

			CertificateFactory cf =	CertificateFactory.getInstance("X.509");
			// The stored certificate is parsed again as X.509 to get an X509Certificate for the
			// generator.
			X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(store.getCertificate(alias).getEncoded()));

			certList.add(cert);

			CertStore	certs = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList));
			CMSSignedDataGenerator	signGen	= new CMSSignedDataGenerator();
			// Asks again for the first alias, which must name the same entry as the certificate
			// above.
			PrivateKey	privatekey	= (PrivateKey)store.getKey(store.aliases().nextElement(), password);

			// The signer uses a SHA-256 digest.
			signGen.addSigner(privatekey,	cert, CMSSignedDataGenerator.DIGEST_SHA256);
			signGen.addCertificatesAndCRLs(certs);

			CMSProcessable			content	= new CMSProcessableByteArray(buffer);
			// false makes the signature detached: the file bytes are not embedded, so a verifier
			// needs the original file. Signing goes through the SunRsaSign provider.
			CMSSignedData			signedData	= signGen.generate(content,	false,	"SunRsaSign");
			byte[] signeddata	= signedData.getEncoded();

			// The path is the file's absolute path plus ".sig"; an existing .sig is overwritten.
			FileOutputStream envfos	= new FileOutputStream(file_to_sign.getAbsolutePath()+".sig");
			// getBytes() uses the platform default charset for the PEM text.
			envfos.write(Base64.der2pem(signeddata, "PKCS7").getBytes());
			envfos.close();
		}
		catch (Exception e)
		{
			// Any failure in this block, writing included, becomes an EDDOSException with the
			// original kept as its cause.
			throw new EDDOSException("Erreur pendant la cr\u00e9ation de la signature : " +e.getMessage(), e);
		}
	}
}
