/*
 * Static helpers for Base64, hex and gzip encoding, AES-CBC, RSA PKCS#1 with a single public key,
 * HS256 JWTs, password-based DES and an error report by HTTP POST. Keys and secrets come from a
 * properties resource that is loaded on first use and then kept. Encrypted results are hex strings
 * with their IV or salt in front, so the decrypt side can split them again without any extra
 * field. The authentication window uses these helpers for the session key, the token checks and
 * the JWT answers.
 */
package com.fd.firmaDigital;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.json.JSONObject;

/**
 * Rutinas de codificación y criptografía del Servicio Local de FirmaDigital.
 * Las llaves (llave pública RSA del servicio web y secretos de los JWT) se leen de Criptografia.properties.
 * Los datos cifrados viajan en hexadecimal para poder enviarse en un URL.
 */
public class Criptografia {
	private static final Logger LOGGER = Logger.getLogger("com.fd.firmaDigital.Criptografia");
	/**
	 * Filled by getLlave on first use and kept for the life of the class.
	 */
	private static Properties GvarLlaves = null;

	/**
	 * Returns null for a property name that is not defined; a missing resource makes the first
	 * call fail.
	 */
	private static String getLlave(String pNombre) throws Exception {
		if (GvarLlaves == null) {
			Properties LvarLlaves = new Properties();
			try (InputStream LvarIS = Criptografia.class.getResourceAsStream("Criptografia.properties")) {
				LvarLlaves.load(LvarIS);
			}
			GvarLlaves = LvarLlaves;
		}
		return GvarLlaves.getProperty(pNombre);
	}

	// ----------------------------------------------------------------------------------------------
	// Base64, Hexadecimal y Zip
	// ----------------------------------------------------------------------------------------------
	public static byte[] base64ToByteArray(String pBase64) {
		// The MIME decoder accepts line breaks and ignores characters outside the Base64 alphabet.
		return Base64.getMimeDecoder().decode(pBase64);
	}

	public static String byteArrayToBase64(byte[] pBytes) {
		// The basic encoder writes a single line with no breaks.
		return Base64.getEncoder().encodeToString(pBytes);
	}

	public static String base64ToString(String pBase64) {
		return new String(base64ToByteArray(pBase64), StandardCharsets.UTF_8);
	}

	public static String byteArrayToHexString(byte[] pBytes) {
		return ServerTest.byteArrayToHexString(pBytes);
	}

	public static byte[] hexStringToByteArray(String pHex) {
		// Two hex digits make one byte, and an odd final digit is ignored. For example, "0aFF"
		// gives {0x0A, (byte)0xFF}, and any non-hex pair throws NumberFormatException.
		byte[] LvarBytes = new byte[pHex.length() / 2];
		for (int i = 0; i < LvarBytes.length; i++)
			LvarBytes[i] = (byte) Integer.parseInt(pHex.substring(2 * i, 2 * i + 2), 16);
		return LvarBytes;
	}

	public static String zipCompress(byte[] pBytes) throws Exception {
		ByteArrayOutputStream LvarBAOS = new ByteArrayOutputStream();
		// The gzip stream must be closed, which writes its trailer, before toByteArray reads the
		// buffer.
		try (GZIPOutputStream LvarZip = new GZIPOutputStream(LvarBAOS)) {
			LvarZip.write(pBytes);
		}
		return byteArrayToBase64(LvarBAOS.toByteArray());
	}

	public static String zipCompress(String pString) throws Exception {
		return zipCompress(pString.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] zipDecompressToByteArray(String pZIP_BASE64) throws Exception {
		try (GZIPInputStream LvarZip = new GZIPInputStream(new ByteArrayInputStream(base64ToByteArray(pZIP_BASE64)))) {
			// Reads the whole decompressed stream into memory.
			return LvarZip.readAllBytes();
		}
	}

	public static String zipDecompressToString(String pZIP_BASE64) throws Exception {
		return new String(zipDecompressToByteArray(pZIP_BASE64), StandardCharsets.UTF_8);
	}

	public static X509Certificate byteArrayToX509(byte[] pBytes) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pBytes));
	}

	// ----------------------------------------------------------------------------------------------
	// AES: llave de 128 bits en hexadecimal; el resultado es hex(IV + cifrado)
	// ----------------------------------------------------------------------------------------------
	public static String AES_generateSecretKey() {
		// 16 random bytes give AES-128, returned as 32 hex characters.
		byte[] LvarKey = new byte[16];
		new SecureRandom().nextBytes(LvarKey);
		return byteArrayToHexString(LvarKey);
	}

	public static String AES_encrypt(String pData, String pKeyHex) throws Exception {
		// A fresh IV on each call makes equal plaintexts encrypt differently. The IV is written
		// first, so a 5-byte input pads to one 16-byte block and yields 32 + 32 = 64 hex
		// characters.
		byte[] LvarIV = new byte[16];
		new SecureRandom().nextBytes(LvarIV);
		Cipher LvarAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
		LvarAES.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexStringToByteArray(pKeyHex), "AES"), new IvParameterSpec(LvarIV));
		return byteArrayToHexString(LvarIV) + byteArrayToHexString(LvarAES.doFinal(pData.getBytes(StandardCharsets.UTF_8)));
	}

	public static String AES_decrypt(String pData, String pKeyHex) throws Exception {
		byte[] LvarData = hexStringToByteArray(pData);
		Cipher LvarAES = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The first 16 bytes are the IV and the rest is the ciphertext, so the input must hold at
		// least 16 bytes.
		LvarAES.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexStringToByteArray(pKeyHex), "AES"), new IvParameterSpec(LvarData, 0, 16));
		return new String(LvarAES.doFinal(LvarData, 16, LvarData.length - 16), StandardCharsets.UTF_8);
	}

	/** AES-CBC como lo escribe un servicio Node.js: "ivHex:cifradoHex" */
	public static String decryptNode(String pData, String pKeyHex) throws Exception {
		// Joining the two hex halves produces the IV-first layout that AES_decrypt expects; text
		// after a second colon is ignored.
		String[] LvarPartes = pData.split(":");
		return AES_decrypt(LvarPartes[0] + LvarPartes[1], pKeyHex);
	}

	// ----------------------------------------------------------------------------------------------
	// RSA con la llave pública del servicio web
	// ----------------------------------------------------------------------------------------------
	public static AsymmetricKeyParameter RSA_getPublicKey() throws Exception {
		// The key is stored in Base64 under rsa.publicKey as an encoded public key structure.
		return PublicKeyFactory.createKey(base64ToByteArray(getLlave("rsa.publicKey")));
	}

	public static String RSA_encrypt(String pData) throws Exception {
		// PKCS#1 v1.5 on one block, so the UTF-8 data must fit in one RSA block minus the padding
		// overhead.
		AsymmetricBlockCipher LvarRSA = new PKCS1Encoding(new RSAEngine());
		LvarRSA.init(true, RSA_getPublicKey());
		byte[] LvarData = pData.getBytes(StandardCharsets.UTF_8);
		return byteArrayToHexString(LvarRSA.processBlock(LvarData, 0, LvarData.length));
	}

	/** Descifra lo que el servicio web cifró con su llave privada */
	public static String RSA_decrypt(String pData, AsymmetricKeyParameter pKey) throws Exception {
		AsymmetricBlockCipher LvarRSA = new PKCS1Encoding(new RSAEngine());
		// Decrypting with the public key recovers data that was processed with the matching
		// private key; the hex input must be exactly one block.
		LvarRSA.init(false, pKey);
		byte[] LvarData = hexStringToByteArray(pData);
		return new String(LvarRSA.processBlock(LvarData, 0, LvarData.length), StandardCharsets.UTF_8);
	}

	// ----------------------------------------------------------------------------------------------
	// JWT (HS256): pData=true para los datos intercambiados con la página web, false para el accessToken
	// ----------------------------------------------------------------------------------------------
	private static Algorithm getAlgorithm(boolean pData) throws Exception {
		// Two separate secrets are used, so a data JWT cannot pass as an accessToken and the
		// reverse.
		return Algorithm.HMAC256(getLlave(pData ? "jwt.secret.data" : "jwt.secret.accessToken"));
	}

	public static String createJWT(String pData, boolean pIsData) throws Exception {
		// The issuer is always "firmadigital", the payload sits in the "data" claim, and no expiry
		// claim is added.
		return JWT.create().withIssuer("firmadigital").withClaim("data", pData).sign(getAlgorithm(pIsData));
	}

	public static Map<String, Claim> decodeJWT(String pJWT, boolean pIsData) throws Exception {
		try {
			// verify checks the HMAC signature and any time claims present, such as an expired
			// exp; the issuer is not required.
			return JWT.require(getAlgorithm(pIsData)).build().verify(pJWT).getClaims();
		} catch (JWTVerificationException e) {
			// Verification failures are turned into the Spanish messages that frmLoadEspecial also
			// uses for the same steps.
			throw new Exception(pIsData ? "Error al desencrytar el JWT del data." : "El accessToken ha expirado.", e);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// DES con password (PBE); el resultado es hex(salt + cifrado)
	// ----------------------------------------------------------------------------------------------
	public static String DES_encryptWithPassword(String pData, String pPassword) throws Exception {
		// 8 random salt bytes and 1000 iterations; the salt is placed first in the output as 16
		// hex characters.
		byte[] LvarSalt = new byte[8];
		new SecureRandom().nextBytes(LvarSalt);
		SecretKeyFactory LvarKF = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		Cipher LvarDES = Cipher.getInstance("PBEWithMD5AndDES");
		LvarDES.init(Cipher.ENCRYPT_MODE, LvarKF.generateSecret(new PBEKeySpec(pPassword.toCharArray())), new PBEParameterSpec(LvarSalt, 1000));
		return byteArrayToHexString(LvarSalt) + byteArrayToHexString(LvarDES.doFinal(pData.getBytes(StandardCharsets.UTF_8)));
	}

	// ----------------------------------------------------------------------------------------------
	// Reporte de errores al webhook definido en la propiedad FirmaDigital.slack
	// ----------------------------------------------------------------------------------------------
	public static void doHttpPostSlack(String pTitulo, String pDetalle, String pLinea) {
		try {
			// Without this system property, the report is only logged.
			String LvarURL = System.getProperty("FirmaDigital.slack");
			if (LvarURL == null) {
				LOGGER.log(Level.INFO, "No se ha definido FirmaDigital.slack: " + pTitulo);
				return;
			}
			JSONObject LvarJSON = new JSONObject();
			// The line number given by the caller is put in the message text next to the title.
			LvarJSON.put("text", pTitulo + " (linea " + pLinea + ")\n" + pDetalle);
			HttpURLConnection LvarConn = (HttpURLConnection) new URL(LvarURL).openConnection();
			LvarConn.setRequestMethod("POST");
			LvarConn.setDoOutput(true);
			LvarConn.setRequestProperty("Content-Type", "application/json");
			try (OutputStream LvarOS = LvarConn.getOutputStream()) {
				LvarOS.write(LvarJSON.toString().getBytes(StandardCharsets.UTF_8));
			}
			// getResponseCode forces the request to be sent and its status to be read.
			LOGGER.log(Level.INFO, "Slack: " + LvarConn.getResponseCode());
			LvarConn.disconnect();
		} catch (Exception e) {
			// Every failure is logged and swallowed, so a report can never break the caller.
			LOGGER.log(Level.SEVERE, "No se pudo reportar el error a Slack: " + e.toString());
		}
	}
}
