/*
 * Integration tests for the multi-step remote signing flow. The first drives the console demo
 * CFServer_Remote through stdin in a temp working directory and verifies its four outputs with
 * CFServer FILE. The second starts the socket server and walks REMOTE steps 1, 2, 31 and 32,
 * producing each external signature locally from the test PKCS#12 key. It then checks rejections
 * for an unknown token, corrupt step 2 data and a serialized object that is not a signature
 * object.
 */
package com.fd.firmaDigital;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** J4: firma remota (pasos 1, 2, 3, 31, 32) con la demo de consola y la operación REMOTE de CFServer */
class RemoteIT {

	@Test
	void consoleDemoSignsXmlAndPdfOnlineAndBatchWithTheCard() throws Exception {
		File LvarDir = Files.createTempDirectory("demo").toFile();
		// A relative path inside the temp directory, which becomes the demo's working directory;
		// on Unix "c:" is just a folder name.
		File LvarEj = new File(LvarDir, "c:/java_test/Ejemplos");
		LvarEj.mkdirs();
		Files.write(new File(LvarEj, "test_xml1.xml").toPath(), Jobs.XML.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(LvarEj, "test_pdf1.pdf").toPath(), Jobs.pdf());
		Process LvarP = Jobs.java("com.fd.firmaDigital.CFServer_Remote").directory(LvarDir)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// Menu choices one per line, ending with S; closing stdin marks the end of input.
		LvarP.getOutputStream().write("XO\nPO\nXB\nPB\nS\n".getBytes());
		LvarP.getOutputStream().close();
		String LvarOut = new String(LvarP.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(LvarP.waitFor(300, TimeUnit.SECONDS));
		// Counts "FINAL" markers through split: "a FINAL b FINAL c" gives 3 pieces, so 2 markers.
		assertEquals(4, LvarOut.split("FINAL").length - 1, LvarOut);
		for (String LvarOpt : new String[]{"XO.xml", "PO.pdf", "XB.xml", "PB.pdf"}) {
			// Output names use the "test_pdf_" prefix for every option, XML ones included, such as
			// "test_pdf_XO.xml".
			String LvarRes = Jobs.run("com.fd.firmaDigital.CFServer", "FILE", new File(LvarEj, "test_pdf_" + LvarOpt).getPath());
			assertTrue(LvarRes.contains("\"Resultado\": \"FIRMA LEGAL EN CR\""), LvarOpt + ": " + LvarRes);
			assertTrue(LvarRes.contains("\"FechaTSA_CN\": \"TSA PRUEBAS\""), LvarRes);
			assertTrue(LvarRes.contains("-BASELINE-LT\""), LvarRes);
		}
	}

	/** Firma del signatario externo (SHA256withRSA con la llave de la PKI de pruebas), en ZipBase64 */
	static String firmaExterna(PrivateKey pKey, byte[] pData) throws Exception {
		// SHA256withRSA hashes pData itself, so at step 2, where pData is already a SHA-256
		// digest, the key signs a hash of that digest.
		Signature LvarSig = Signature.getInstance("SHA256withRSA");
		LvarSig.initSign(pKey);
		LvarSig.update(pData);
		return Criptografia.zipCompress(LvarSig.sign());
	}

	@Test
	void remoteOpSignsPdfWithWholeChainThroughSignObjectAndRefusesBadInput() throws Exception {
		int LvarPort = Jobs.freePort();
		Process LvarSrv = Jobs.java("com.fd.firmaDigital.CFServer", "SRV", "" + LvarPort, "2").start();
		try {
			Jobs.waitPort(LvarPort);
			// pasos 1, 2 (cadena completa: firmante y raíz), 31 y 32 para un PDF
			KeyStore LvarKS = KeyStore.getInstance("PKCS12");
			try (FileInputStream LvarIS = new FileInputStream(Jobs.PKI + "firmante.p12")) {
				LvarKS.load(LvarIS, "clave-p12".toCharArray());
			}
			PrivateKey LvarKey = (PrivateKey) LvarKS.getKey("firmante", "clave-p12".toCharArray());
			String LvarCadena = "";
			for (Certificate LvarC : LvarKS.getCertificateChain("firmante"))
				LvarCadena += (LvarCadena.isEmpty() ? "" : "\u001E") + Criptografia.zipCompress(LvarC.getEncoded());
			assertEquals("OK", new JSONObject(Jobs.socket(LvarPort, "REMOTE", "1\u001FTPDF\u001FPDF\u001F" + Criptografia.zipCompress(Jobs.pdf()))).getString("Resultado"));
			// Step 2 sends token, chain and a signature over SHA-256 of "TPDF," followed by that
			// same chain string.
			JSONObject LvarRes = new JSONObject(Jobs.socket(LvarPort, "REMOTE", "2\u001FTPDF\u001F" + LvarCadena + "\u001F"
					+ firmaExterna(LvarKey, MessageDigest.getInstance("SHA-256").digest(("TPDF," + LvarCadena).getBytes()))));
			String LvarFirma = firmaExterna(LvarKey, Criptografia.zipDecompressToByteArray(LvarRes.getString("DATA_TO_SIGN")));
			LvarRes = new JSONObject(Jobs.socket(LvarPort, "REMOTE", "31\u001FTPDF\u001F" + LvarFirma));
			// SIGN_OBJ from step 31 is passed unchanged to step 32, which takes no token.
			LvarRes = new JSONObject(Jobs.socket(LvarPort, "REMOTE", "32\u001F" + LvarRes.getString("SIGN_OBJ")));
			assertEquals("OK", LvarRes.getString("Resultado"), LvarRes.toString());
			File LvarPDF = Jobs.file("remoto.pdf", Criptografia.zipDecompressToByteArray(LvarRes.getString("PDF_ZIP64")));
			String LvarVer = Jobs.run("com.fd.firmaDigital.CFServer", "FILE", LvarPDF.getPath());
			assertTrue(LvarVer.contains("\"Resultado\": \"FIRMA LEGAL EN CR\"") && LvarVer.contains("\"Formato\": \"PAdES-BASELINE-LT\""), LvarVer);

			// Step 3 with an unknown token must answer ERROR with the expired-or-missing message.
			LvarRes = new JSONObject(Jobs.socket(LvarPort, "REMOTE", "3\u001Fdesconocido\u001FAAAA"));
			assertEquals("ERROR", LvarRes.getString("Resultado"));
			assertTrue(LvarRes.getString("MSG").endsWith("El token no existe o ha expirado"), LvarRes.toString());

			// A caller-chosen token, 77, is echoed back in TOKEN.
			LvarRes = new JSONObject(Jobs.socket(LvarPort, "REMOTE", "1\u001F77\u001FXML\u001F" + Criptografia.zipCompress(Jobs.XML)));
			assertEquals("77", LvarRes.getString("TOKEN"));
			String LvarCert = Criptografia.zipCompress(Files.readAllBytes(new File(Jobs.PKI + "firmante.der").toPath()));
			// A signature of 256 zero bytes must produce exactly this step 2 message.
			LvarRes = new JSONObject(Jobs.socket(LvarPort, "REMOTE", "2\u001F77\u001F" + LvarCert + "\u001F" + Criptografia.zipCompress(new byte[256])));
			assertEquals("CFServer_Remote - PASO 2: java.lang.Exception: Datos corruptos en PASO 2", LvarRes.getString("MSG"));

			// Sign_Serial.FILTRO ends in !* and admits no java.io class, and the step 32 reply
			// must report the REJECTED filter status.
			ByteArrayOutputStream LvarObj = new ByteArrayOutputStream(); // un objeto serializado que no es de firma
			try (ObjectOutputStream LvarOOS = new ObjectOutputStream(LvarObj)) {
				LvarOOS.writeObject(new File("otro.obj"));
			}
			LvarRes = new JSONObject(Jobs.socket(LvarPort, "REMOTE", "32\u001F" + Criptografia.zipCompress(LvarObj.toByteArray())));
			assertTrue(LvarRes.getString("MSG").contains("java.io.InvalidClassException: filter status: REJECTED"), LvarRes.toString());
		} finally {
			// destroy in finally keeps a failed assertion from leaving the server running.
			LvarSrv.destroy();
		}
	}
}
