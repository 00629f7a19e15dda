/*
 * Builds a DSS trusted-certificate source from the certificate entries of a JKS keystore in the
 * user's home directory, and returns an empty source when that file does not exist.
 */
package com.fd.firmaDigital;

import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.x509.CommonTrustedCertificateSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Certificados raíz de confianza: las entradas de certificado del almacén instalado
 * ~/FirmaDigital/lib/FirmaDigitalServer.lib (JKS, la clave de Server). Vacío si el archivo no existe.
 */
public class CA_RAIZ_NACIONAL {

	public static CommonTrustedCertificateSource getTrustedSource() throws Exception {
		CommonTrustedCertificateSource LvarSource = new CommonTrustedCertificateSource();
		File LvarFile = new File(System.getProperty("user.home") + File.separator + "FirmaDigital" + File.separator + "lib" + File.separator + "FirmaDigitalServer.lib");
		if (!LvarFile.exists())
			return LvarSource;
		KeyStore LvarKS = KeyStore.getInstance("JKS");
		try (InputStream LvarIS = new FileInputStream(LvarFile)) {
			LvarKS.load(LvarIS, "keystore-password".toCharArray());
		}
		Enumeration<String> LvarAliases = LvarKS.aliases();
		while (LvarAliases.hasMoreElements()) {
			String LvarAlias = LvarAliases.nextElement();
			// Only trusted-certificate entries are added; private-key entries in the same keystore
			// are skipped.
			if (LvarKS.isCertificateEntry(LvarAlias))
				LvarSource.addCertificate(new CertificateToken((X509Certificate) LvarKS.getCertificate(LvarAlias)));
		}
		return LvarSource;
	}
}
