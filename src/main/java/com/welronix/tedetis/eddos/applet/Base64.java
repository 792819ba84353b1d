package com.welronix.tedetis.eddos.applet;

public class Base64
{
	// conversion d'un objet DER en texte PEM (lignes de 64 caractères)
	public static String der2pem(byte[] der, String type)
	{
		StringBuffer pem = new StringBuffer("-----BEGIN " + type + "-----\n");
		String b64 = java.util.Base64.getEncoder().encodeToString(der);
		for (int i = 0; i < b64.length(); i += 64)
		{
			pem.append(b64, i, Math.min(i + 64, b64.length()));
			pem.append("\n");
		}
		pem.append("-----END " + type + "-----\n");
		return pem.toString();
	}
}
