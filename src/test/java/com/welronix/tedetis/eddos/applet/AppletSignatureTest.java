/*
 * Tests AppletSignature as a program and as an applet, signing temporary files with a certificate
 * that openssl creates for each test and checking each .sig file with openssl. Acting as the host,
 * the test passes the files as numbered parameters and then drives the Swing interface from the
 * test thread. Clicks go to the event thread, dialogs are polled for, and the message shown after
 * each signing is read and dismissed.
 */
package com.welronix.tedetis.eddos.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.tedetis.eddos.Outils;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppletSignatureTest
{
	@Rule
	public TemporaryFolder dossier = new TemporaryFolder();

	File fichier(String nom) throws Exception
	{
		return Files.writeString(new File(dossier.getRoot(), nom).toPath(), "Contenu de " + nom).toFile();
	}

	@Test
	public void mainSigneRapportDoc() throws Exception
	{
		File dir = Outils.certificat(dossier.getRoot());
		File rapport = fichier("rapport.doc"), sig = new File(dir, "rapport.doc.sig");
		// main runs in a child JVM whose working directory holds rapport.doc and the key files,
		// and it is expected to leave a PEM detached signature named rapport.doc.sig there.
		Outils.lance(dir, System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				AppletSignature.class.getName());
		String pem = Files.readString(sig.toPath());
		assertTrue(pem.startsWith("-----BEGIN PKCS7-----\n"));
		assertTrue(Outils.verifie(rapport, sig, dir));
		// l'empreinte est SHA-256
		byte[] der = java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z0-9 ]*-----", ""));
		// With the armour removed and the body decoded, the first signer's digest algorithm must
		// be SHA-256.
		SignerInformation signataire = (SignerInformation)new CMSSignedData(der).getSignerInfos().getSigners().iterator().next();
		assertEquals(CMSSignedDataGenerator.DIGEST_SHA256, signataire.getDigestAlgOID());
	}

	// le rôle de l'hôte : les paramètres fichier1, fichier2... puis init()
	AppletSignature demarre(File... fichiers) throws Exception
	{
		AppletSignature applet = new AppletSignature();
		applet.setStub(new AppletStub()
		{
			public String getParameter(String nom)
			{
				// fichier1 maps to the first file, and past the last file null ends the list; any
				// name not of the form fichierN throws.
				int n = Integer.parseInt(nom.substring("fichier".length()));
				return n <= fichiers.length ? fichiers[n - 1].getPath() : null;
			}
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int largeur, int hauteur) { }
		});
		// init and showing the frame run on the event thread, and the wait ensures the buttons
		// exist before the test looks for them.
		SwingUtilities.invokeAndWait(() ->
		{
			applet.init();
			JFrame cadre = new JFrame();
			cadre.add(applet);
			cadre.pack();
			cadre.setVisible(true);
		});
		return applet;
	}

	static <T extends Component> T trouve(Container c, Class<T> type, Predicate<T> condition)
	{
		for (Component f : c.getComponents())
		{
			// The exact class must match, so a JPasswordField is never taken for a JTextField; the
			// search is depth first and returns the first hit, or null.
			if (f.getClass() == type && condition.test(type.cast(f)))
				return type.cast(f);
			T t = f instanceof Container ? trouve((Container) f, type, condition) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	static JDialog dialogue() throws Exception
	{
		// Polls every 50 ms, about ten seconds in all, and returns the first showing dialog.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					return (JDialog) w;
		throw new AssertionError("aucune fen\u00eatre de dialogue");
	}

	static void clique(Container c, String texte)
	{
		JButton bouton = trouve(c, JButton.class, b -> b.getText().equals(texte));
		// invokeLater leaves the test thread free, since the click may open a dialog that the test
		// must then close itself.
		SwingUtilities.invokeLater(bouton::doClick);
	}

	// "Signer", puis ferme le message affiché et le rend
	static String signe(AppletSignature applet) throws Exception
	{
		clique(applet, "Signer");
		JDialog d = dialogue();
		String message = (String) trouve(d, JOptionPane.class, o -> true).getMessage();
		// Disposing on the event thread and waiting means the dialog is gone before the next
		// lookup.
		SwingUtilities.invokeAndWait(d::dispose);
		return message;
	}

	@Test
	public void appletSigneLesFichiers() throws Exception
	{
		File dir = Outils.certificat(dossier.getRoot());
		File a = fichier("a.txt"), b = fichier("b.odt");
		AppletSignature applet = demarre(a, b);
		clique(applet, "Choisir un certificat");
		JFileChooser choix = trouve(dialogue(), JFileChooser.class, f -> true);
		SwingUtilities.invokeAndWait(() ->
		{
			choix.setSelectedFile(new File(dir, "exemple.p12"));
			choix.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> trouve(applet, JPasswordField.class, p -> true).setText("CHANGE_ME"));
		assertTrue(signe(applet).startsWith("L'op\u00e9ration est termin\u00e9e"));
		assertTrue(Outils.verifie(a, new File(a + ".sig"), dir));
		assertTrue(Outils.verifie(b, new File(b + ".sig"), dir));
	}

	@Test
	public void appletRefuseSansCertificatOuAvecMauvaisMotDePasse() throws Exception
	{
		File dir = Outils.certificat(dossier.getRoot());
		File a = fichier("a.txt");
		AppletSignature applet = demarre(a);
		assertTrue(signe(applet).startsWith("Pas de certificat s\u00e9lectionn\u00e9"));
		SwingUtilities.invokeAndWait(() ->
		{
			// The path is typed straight into the field, skipping the chooser, and the key
			// password is wrong.
			trouve(applet, JTextField.class, t -> true).setText(new File(dir, "exemple.p12").getPath());
			trouve(applet, JPasswordField.class, p -> true).setText("faux");
		});
		assertTrue(signe(applet).startsWith("Erreur lors d'une signature"));
		// A failed signature must leave no .sig file.
		assertFalse(new File(a + ".sig").exists());
	}
}
