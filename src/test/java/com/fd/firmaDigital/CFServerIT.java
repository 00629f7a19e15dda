/*
 * Integration tests that run CFServer from the built jar as a child process. They cover FILE
 * verification of freshly signed PDF and XML, the socket batch server's ping, P12 sign, verify,
 * error and shutdown cycle, and a wrong card PIN failing within a time limit. The first two tests
 * sign with the test PKCS#12 described by Jobs.P12 at baseline B, so their signatures carry no
 * timestamp.
 */
package com.fd.firmaDigital;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** J1, J2, J3: CFServer FILE y el servidor de sockets por lotes */
class CFServerIT {

	@Test
	void fileVerifiesSignedPdfAndXmlAndRefusesOtherExtensions() throws Exception {
		// Signed in-process, then written to a temp file so that the CFServer child process
		// verifies it from disk.
		File LvarPDF = Jobs.file("firmado.pdf", Sign_PAdES.sign_pdf_ByteArray(Jobs.pdf(), null, Jobs.P12,
				SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_B, "Firmado por"));
		File LvarXML = Jobs.file("firmado.xml", Sign_XAdES.sign_xml_string(Jobs.XML, null, Jobs.P12,
				SignaturePackaging.ENVELOPED, false, SignatureLevel.XAdES_BASELINE_B, "Firmado por").getBytes(StandardCharsets.UTF_8));

		String LvarRes = Jobs.run("com.fd.firmaDigital.CFServer", "FILE", LvarPDF.getPath());
		// The JSON is checked as raw text from its start, so key order and ", " / ": " spacing
		// matter; the JSONObject parse then confirms the output is valid JSON.
		assertTrue(LvarRes.startsWith("{\"Archivo\": \"firmado.pdf\", \"Firmas\": [{\"FirmadoPor\": \"" + Jobs.SIGNER + "\", \"SubjectSN\": \"CPF-01-0101-0101\""), LvarRes);
		assertTrue(LvarRes.contains("\"Formato\": \"PAdES-BASELINE-B\""), LvarRes);
		assertEquals(Jobs.SIGNER, new JSONObject(LvarRes).getJSONArray("Firmas").getJSONObject(0).getString("FirmadoPor"));

		LvarRes = Jobs.run("com.fd.firmaDigital.CFServer", "FILE", LvarXML.getPath());
		assertTrue(LvarRes.contains("\"FirmadoPor\": \"" + Jobs.SIGNER + "\""), LvarRes);
		// Baseline B carries no timestamp, so the error list is expected to begin with the
		// missing-timestamp message.
		assertTrue(LvarRes.contains("\"Formato\": \"XAdES-BASELINE-B\", \"Errores\": [\"Timestamps: No contiene Sello de Tiempo\""), LvarRes);

		// nota.txt does not exist, yet the expected message concerns the extension only.
		assertTrue(Jobs.run("com.fd.firmaDigital.CFServer", "FILE", "nota.txt")
				.contains("ERROR: No se ha implementado la firma digital para la extension .txt"));
	}

	@Test
	void batchServerSignsWithP12AndVerifiesWhatItSigned() throws Exception {
		// Port and "5" are passed to SRV; the ISO-8859-1 default charset checks that "Señor Peña"
		// survives the round trip.
		int LvarPort = Jobs.freePort();
		// con un juego de caracteres por omisión que no es UTF-8
		Process LvarSrv = Jobs.java("-Dfile.encoding=ISO-8859-1", "com.fd.firmaDigital.CFServer", "SRV", "" + LvarPort, "5").start();
		try {
			Jobs.waitPort(LvarPort);
			assertEquals("OK", Jobs.socket(LvarPort, "ping", ""));
			String LvarP12 = "\u001F" + Criptografia.byteArrayToBase64((Jobs.PKI + "firmante.p12").getBytes())
					+ "\u001F" + Criptografia.byteArrayToBase64("clave-p12".getBytes());

			// The payload is zip-compressed; the returned PDF is unzipped and re-encoded as plain
			// Base64 for the PDF verify operation.
			JSONObject LvarRes = new JSONObject(Jobs.socket(LvarPort, "P12_PDF", Criptografia.zipCompress(Jobs.pdf()) + LvarP12));
			assertEquals("OK", LvarRes.getString("Resultado"));
			String LvarPDF = Criptografia.byteArrayToBase64(Criptografia.zipDecompressToByteArray(LvarRes.getString("PDF")));
			assertTrue(Jobs.socket(LvarPort, "PDF", LvarPDF).contains("\"FirmadoPor\": \"" + Jobs.SIGNER + "\""));

			LvarRes = new JSONObject(Jobs.socket(LvarPort, "P12_XML", Criptografia.zipCompress(Jobs.XML) + LvarP12));
			String LvarXML = Criptografia.byteArrayToBase64(Criptografia.zipDecompressToByteArray(LvarRes.getString("XML")));
			assertTrue(Jobs.socket(LvarPort, "XML", LvarXML).contains("\"FirmadoPor\": \"" + Jobs.SIGNER + "\""));

			File LvarFactura = Jobs.file("factura.xml", "<factura><cliente>Señor Peña</cliente></factura>".getBytes(StandardCharsets.UTF_8));
			// P12_FILE takes a Base64 file path instead of content; the reply's XML field holds
			// the zipped signed bytes.
			LvarRes = new JSONObject(Jobs.socket(LvarPort, "P12_FILE", Criptografia.byteArrayToBase64(LvarFactura.getPath().getBytes()) + LvarP12));
			byte[] LvarFirmado = Criptografia.zipDecompressToByteArray(LvarRes.getString("XML"));
			assertTrue(new String(LvarFirmado, StandardCharsets.UTF_8).contains("Señor Peña"));
			String LvarVerif = Jobs.socket(LvarPort, "FILE", Jobs.file("factura_signed.xml", LvarFirmado).getPath());
			assertTrue(LvarVerif.contains("\"Errores\": [\"Timestamps: No contiene Sello de Tiempo\""), LvarVerif);

			// A missing file comes back as JSON with the error in Resultado.
			assertEquals("ERROR: Archivo no existe: /no/existe.pdf", new JSONObject(Jobs.socket(LvarPort, "FILE", "/no/existe.pdf")).getString("Resultado"));
			// Same keystore path with a wrong password; only the "ERROR: " prefix is asserted.
			String LvarMala = "\u001F" + Criptografia.byteArrayToBase64((Jobs.PKI + "firmante.p12").getBytes()) + "\u001F" + Criptografia.byteArrayToBase64("otra".getBytes());
			assertTrue(new JSONObject(Jobs.socket(LvarPort, "P12_PDF", Criptografia.zipCompress(Jobs.pdf()) + LvarMala)).getString("Resultado").startsWith("ERROR: "));
			try {
				Jobs.socket(LvarPort, "bye", "");
			} catch (java.io.IOException e) { // el servidor puede terminar antes de responder
			}
			// After "bye" the server must exit on its own within 20 seconds.
			assertTrue(LvarSrv.waitFor(20, TimeUnit.SECONDS));
		} finally {
			// destroy in finally keeps a failed assertion from leaving the server running.
			LvarSrv.destroy();
		}
	}

	@Test
	void cardSigningWithAWrongPinFailsInsteadOfTryingSlotsForever() {
		char[] LvarPIN = "0000".toCharArray();
		// The test is aborted after 120 seconds, so a wrong PIN must make both signers throw
		// rather than keep retrying.
		assertTimeoutPreemptively(Duration.ofSeconds(120), () -> {
			assertThrows(Exception.class, () -> Sign_PAdES.sign_pdf_ByteArray(Jobs.pdf(), LvarPIN, "ClaveDeFirma",
					SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_B, "Firmado por"));
			assertThrows(Exception.class, () -> Sign_XAdES.sign_xml_string(Jobs.XML, LvarPIN, "ClaveDeFirma",
					SignaturePackaging.ENVELOPED, false, SignatureLevel.XAdES_BASELINE_B, "Firmado por"));
		});
	}
}
