package com.welronix.tedetis.eddos;

import java.io.File;

// outils des tests : openssl pour le certificat et la vérification des signatures
public class Outils
{
	public static int lance(File dossier, String... commande) throws Exception
	{
		return new ProcessBuilder(commande).directory(dossier).inheritIO().start().waitFor();
	}

	// cert.pem, key.pem (chiffrée par "secret") et exemple.p12 (mot de passe CHANGE_ME)
	public static File certificat(File dossier) throws Exception
	{
		lance(dossier, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-subj", "/CN=Essai", "-days", "2",
				"-keyout", "key.pem", "-out", "cert.pem", "-passout", "pass:secret");
		lance(dossier, "openssl", "pkcs12", "-export", "-in", "cert.pem", "-inkey", "key.pem", "-passin", "pass:secret",
				"-out", "exemple.p12", "-passout", "pass:CHANGE_ME");
		return dossier;
	}

	// vérifie la signature PEM détachée du contenu avec le certificat du dossier
	public static boolean verifie(File contenu, File sig, File dossier) throws Exception
	{
		return lance(null, "openssl", "cms", "-verify", "-binary", "-inform", "PEM", "-in", sig.getPath(),
				"-content", contenu.getPath(), "-CAfile", new File(dossier, "cert.pem").getPath(), "-out", "/dev/null") == 0;
	}
}
