package com.fd.firmaDigital;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.EncryptionAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.Policy;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class Sign_PAdES {
	private static final Logger LOGGER = Logger.getLogger("com.soin.firmaDigital.Sign_XAdES");

	// ****************************************************************************************************************************************
	// entrada: documento a firmar (PDF) - Salida : String con el resultado: OK, o la descripcion del error
	// ****************************************************************************************************************************************
	public static String sign_pdf_file (String pFileSrc, String pFileDst, char[] pPIN, String pAlias, SignaturePackaging pTipo,SignatureLevel pNivel,String pRol ) {
		// Holds the name of the step in progress, so the error text says whether reading, signing
		// or writing failed.
		String LvarPaso = "";
		try {
			LvarPaso = "Leer Archivo Origen";
			DSSDocument LvarDocumentToSign = new FileDocument(new File(pFileSrc));

			LvarPaso = "Firmar el PDF";
			DSSDocument signedDocument = sign_pdf_DSSDocument (LvarDocumentToSign,pPIN,pAlias,pTipo,pNivel,pRol);

			LvarPaso = "Grabar Archivo Destino";
			// Both streams close even if the copy fails. An existing destination file is
			// overwritten.
			try (InputStream LvarIS = signedDocument.openStream(); FileOutputStream fos = new FileOutputStream(pFileDst)) {
				IOUtils.copy(LvarIS, fos);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Errors are returned as text and never thrown, so callers must compare the result
			// with "OK".
			return "ERROR al " + LvarPaso + ": " + e.toString();
		}

		return "OK";
	}

	// ****************************************************************************************************************************************
	// entrada: documento a firmar (PDF) - Salida : Documento Firmado
	// ****************************************************************************************************************************************
	public static byte[]  sign_pdf_file_to_ByteArray (String pFileSrc,String pFileDst, char[] pPIN, String pAlias, SignaturePackaging pTipo,SignatureLevel pNivel,String pRol) throws Exception {
		String LvarPaso = "";
		try {
			LvarPaso = "Leer Archivo Origen";
			DSSDocument LvarDocumentToSign = new FileDocument(new File(pFileSrc));

			LvarPaso = "Firmar el PDF";
			DSSDocument signedDocument = sign_pdf_DSSDocument (LvarDocumentToSign,pPIN,pAlias,pTipo,pNivel,pRol);

			LvarPaso = "Retornar Documento Firmado: de DDSDocument a ByteArray";
			return DSSUtils.toByteArray(signedDocument);

		} catch (Exception e) {
			e.printStackTrace();
			// The new exception carries only the text of the original. Its stack trace is only in
			// the printStackTrace output.
			throw new Exception("sign_pdf_file_to_ByteArray (" + LvarPaso + "): " + e.toString());
		}

	}

	// ****************************************************************************************************************************************
	// entrada: Documento a firmar (PDF) - Salida : Documento Firmado
	// ****************************************************************************************************************************************
	public static byte[]  sign_pdf_ByteArray (byte[] pPDFtoSign,char[] pPIN, String pAlias, SignaturePackaging pTipo,SignatureLevel pNivel,String pRol) throws Exception {
		String LvarPaso = "";
		try {

			LvarPaso = "Obtener Documento Origen: de ByteArray a DDSDocument";
			DSSDocument LvarDocumentToSign = new InMemoryDocument(pPDFtoSign);
			LOGGER.log(Level.INFO,"obteniendo el sign_pdf_ByteArray");

			LvarPaso = "Firmar el PDF";
			DSSDocument signedDocument = sign_pdf_DSSDocument (LvarDocumentToSign, pPIN, pAlias, pTipo, pNivel, pRol);

			LOGGER.log(Level.INFO,"Retornar Documento Firmado: de DDSDocument a ByteArray");
			LvarPaso = "Retornar Documento Firmado: de DDSDocument a ByteArray";
			return DSSUtils.toByteArray(signedDocument);

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("sign_pdf_ByteArray (" + LvarPaso + "): " + e.toString());
		}

	}

	// ****************************************************************************************************************************************
	// entrada: Documento a firmar (DDSDocument) - Salida : Documento Firmado
	// ****************************************************************************************************************************************
	public static DSSDocument sign_pdf_DSSDocument (DSSDocument pDocument,char[] pPIN,String pAlias,SignaturePackaging pTipo,SignatureLevel pNivel,String pRol) throws Exception {
		// pAlias must not be null. It is either "P12,<path>,<password>" for a key file, or the key
		// alias on the PKCS#11 token.
		AbstractSignatureTokenConnection LvarSmartCard = null;
		DSSPrivateKeyEntry LvarPrivateKey = null;
		LOGGER.log(Level.INFO,"INICIANDO sign_pdf_DSSDocument");

		// Obtener la llave privada.
		if (pAlias.startsWith("P12,")) {
			// Split on commas, so a path or password that contains a comma is cut short. A missing
			// field throws ArrayIndexOutOfBoundsException.
			String LvarKeyPath = pAlias.split(",")[1];
			String LvarKeyPWD  = pAlias.split(",")[2];
			if (! new File(LvarKeyPath).exists()) {
				throw new Exception("Archivo P12 no existe: " + LvarKeyPath);
			}
			KeyStore.PasswordProtection LvarPWD = new KeyStore.PasswordProtection(LvarKeyPWD.toCharArray());
			// The first key in the file is used. A file with no keys throws
			// IndexOutOfBoundsException.
			LvarSmartCard = new Pkcs12SignatureToken(pAlias.split(",")[1], LvarPWD);
			// Obtenga la entrada de clave privada del token de firma
			LvarPrivateKey = ((Pkcs12SignatureToken) LvarSmartCard).getKeys().get(0);
		} else {
			String LvarSmartCardConfig = null;
			String sSistemaOperativo = System.getProperty("os.name");
			// The PKCS#11 library is chosen from os.name. On Mac it is expected under the user's
			// home folder.
			if (sSistemaOperativo.contains("Windows")) {
				LvarSmartCardConfig = "c:\\windows\\system32\\asepkcs.dll";
			} else if (sSistemaOperativo.contains("Mac") || sSistemaOperativo.contains("Darwin")) {
				LvarSmartCardConfig = System.getProperty("user.home") + "/FirmaDigital/lib/libASEP11.dylib";
			} else {
				LvarSmartCardConfig = "/usr/lib/libASEP11.so";
			}
			LOGGER.log(Level.INFO, LvarSmartCardConfig);
			// bandera para continuar instanciando token
			Boolean NoCreateInstance = true;
			// se prueban los slots uno a uno hasta obtener la llave
			Integer slot = 0;
			// Tries slots 0, 1, 2 and so on until one opens with the PIN and holds pAlias. After
			// 1000 failures the last exception is rethrown, so a wrong PIN can cost up to 1000
			// attempts.
			while (NoCreateInstance){
				try {
					// Apertura un slot en el token pkcs11
					LvarSmartCard = new Pkcs11SignatureToken(LvarSmartCardConfig,
							new KeyStore.PasswordProtection(pPIN), slot);
					LOGGER.log(Level.INFO, LvarSmartCard.toString());
					if (LvarSmartCard == null) {
						LOGGER.log(Level.INFO, "LvarSmartCard null");
					}
					// Obtenga la entrada de clave privada del token de firma
					LvarPrivateKey = ((Pkcs11SignatureToken) LvarSmartCard).getKey(pAlias);
					// cuando termine de instanciar debe de cambiarla
					NoCreateInstance = false;
				} catch (Exception e) {
					// Each failed slot is closed before the next is opened, so sessions do not
					// pile up.
					if (LvarSmartCard != null) {
						LvarSmartCard.close();
					}
					LOGGER.log(Level.SEVERE, e.getMessage());
					slot++;
					if (slot == 1000) // como SmartCard: ningún slot tiene la llave (PIN incorrecto o sin tarjeta)
						throw e;
				}
			}
		}

		// Crear objeto PADES
		// El token SmartCard es el que no se puede serializar pero no se usa en los otros pasos.
		Sign_PAdES_obj LvarPAdES_Objs = new Sign_PAdES_obj (pDocument, LvarPrivateKey.getCertificate(), LvarPrivateKey.getCertificateChain());

		// Paso 1
		LOGGER.log(Level.INFO,"sign_2 167");
		// Must run before the token signs, because it fills pDataToSign and the digest algorithm.
		sign_1(LvarPAdES_Objs, pTipo, pNivel, pRol);

		// Cifrar informacion
		try {
			// The digest algorithm passed here must be the one set in sign_1 (SHA256), the same
			// one used to build pDataToSign.
			LvarPAdES_Objs.pSignature = LvarSmartCard.sign(LvarPAdES_Objs.pDataToSign, LvarPAdES_Objs.pSignatureParameters.getDigestAlgorithm(),
					LvarPrivateKey);
		} finally {
			if (LvarSmartCard instanceof Pkcs12SignatureToken) // la tarjeta no: quien llama sigue firmando con su sesión y la cierra (SmartCard.logout)
				LvarSmartCard.close();
		}

		LOGGER.log(Level.INFO,"sign_2 173");
		// Paso 2
		return sign_2(LvarPAdES_Objs);
	}

	// ****************************************************************************************************************************************
	// 1 preparar datos para que el token pueda firmar
	// ****************************************************************************************************************************************
	public static void sign_1 (Sign_PAdES_obj pSO, SignaturePackaging pTipo, SignatureLevel pNivel, String pRol) throws Exception {
		// Configurar objeto

		pSO.pSignatureParameters.setEncryptionAlgorithm(EncryptionAlgorithm.forKey(pSO.pCertificateSigner.getPublicKey()));
		pSO.pSignatureParameters.setSigningCertificate(pSO.pCertificateSigner);
		pSO.pSignatureParameters.setCertificateChain(pSO.pCertificateChain);
		LOGGER.log(Level.INFO,"INICIO sign_1 184");
		// Algoritmo de hash fijo
		pSO.pSignatureParameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
		// We choose the level of the signature (-B, -T, -LT, -LTA)
		pSO.pSignatureParameters.setSignatureLevel(pNivel);
		// We choose the type of the signature packaging
		pSO.pSignatureParameters.setSignaturePackaging(pTipo);
		pSO.pSignatureParameters.setReason(pRol);
		// Fecha de firma
		pSO.pSignatureParameters.bLevel().setSigningDate(new Date());

		pSO.pSignatureParameters.setEncryptionAlgorithm(EncryptionAlgorithm.forKey(pSO.pCertificateSigner.getPublicKey()));
		pSO.pSignatureParameters.setSigningCertificate(pSO.pCertificateSigner);
		pSO.pSignatureParameters.setCertificateChain(pSO.pCertificateChain);

		// Make a visual image of the signature.
		SignatureImageParameters imageParameters = new SignatureImageParameters();
		// The origin is the left and top corner of the page
		// el eje X de la Firma
		imageParameters.setxAxis(0.F);
		// el eje Y de la Firma
		imageParameters.setyAxis(0.F);

		// Desplegar la imagen
		SignatureImageTextParameters textParameters = new SignatureImageTextParameters();
		textParameters.setFont(new Font("serif", Font.PLAIN | Font.BOLD, 8));

		textParameters.setTextColor(Color.BLUE);
		// datos a visualizarse
		String LvarSubject     = pSO.pCertificateSigner.getSubjectX500Principal().toString();
		String LvarFirmadoPor = "Firmado por: " + getElem(LvarSubject,"cn") + " " + getElem(LvarSubject,"serialNumber");
		// Only exactly PAdES_BASELINE_LT adds the seal text. T and LTA levels still get a
		// timestamp in sign_2 but show no such text.
		if (pSO.pSignatureParameters.getSignatureLevel().equals(SignatureLevel.PAdES_BASELINE_LT)) {
			LvarFirmadoPor += " y Sellado por: TSA SINPE";
		}
		textParameters.setText(LvarFirmadoPor);
		imageParameters.setTextParameters(textParameters);
		pSO.pSignatureParameters.setSignatureImageParameters(imageParameters);
		Policy LvarPolicy = new Policy();
		LvarPolicy.setId("");
		pSO.pSignatureParameters.bLevel().setSignaturePolicy(LvarPolicy);

		// getDataToSign needs no revocation or timestamp sources, so this verifier is left bare.
		CommonCertificateVerifier LvarVerifier = new CommonCertificateVerifier();

		// Create PAdESService for signature
		PAdESService  LvarServicePAdES = new PAdESService(LvarVerifier);
		// Get the data that need to be signed.
		pSO.pDataToSign = LvarServicePAdES.getDataToSign(pSO.pSigningDocument, pSO.pSignatureParameters);
		LOGGER.log(Level.INFO,"FIN sign_1 239");
	}

	// ****************************************************************************************************************************************
	// 2 Invocar servicio para agregar informacion CEC
	// ****************************************************************************************************************************************
	public static DSSDocument sign_2 (Sign_PAdES_obj pSO) throws Exception {
		// Unlike sign_1, this verifier gets online CRL and OCSP sources and trust anchors, because
		// signDocument may fetch revocation data for LT and LTA levels.
		CommonCertificateVerifier LvarVerifier = new CommonCertificateVerifier();

		// Create PAdESService for signature
		PAdESService  LvarServicePAdES = new PAdESService(LvarVerifier);

		CommonsDataLoader commonsHttpDataLoader = new CommonsDataLoader();

		// Set-up an instance of CRLSource - an implementation of CertificateSource
		// containing the functionality of downloading
		OnlineCRLSource onlineCRLSource = new OnlineCRLSource();
		onlineCRLSource.setDataLoader(commonsHttpDataLoader);
		// Add the crlSource to the CertificateVerifier - to check whether
		// a certificate has been revoked
		LvarVerifier.setCrlSource(onlineCRLSource);

		// Set-up an instance of OCSPSource - an implementation of RevocationSource
		// containing the functionality of downloading
		OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();
		onlineCRLSource.setDataLoader(commonsHttpDataLoader);
		// Add the ocspSource to the CertificateVerifier - to check whether
		// a certificate has been revoked
		LvarVerifier.setOcspSource(onlineOCSPSource);


		LvarVerifier.setTrustedCertSource(CA_RAIZ_NACIONAL.getTrustedSource());
		LOGGER.log(Level.INFO,"sign_2 enviando a firmar");
		// Create PAdESService for signature B-LT o B-LTA
		// para agregar la informacion requerida debe de contactar servicios CEC
		String tspServer = "http://tsa.sinpe.fi.cr/tsa/SellarTiempo.asmx";
		// Every level above B contacts this timestamp service during signDocument, so signing
		// needs network access.
		MICIT_TSPSource onlineTSPSource = new MICIT_TSPSource(tspServer);
		LvarServicePAdES.setTspSource(onlineTSPSource);

		LOGGER.log(Level.INFO,"firmado");
		// pSignature must come from the same pDataToSign that sign_1 built from these parameters.
		return  LvarServicePAdES.signDocument(pSO.pSigningDocument, pSO.pSignatureParameters, pSO.pSignature);
	}

	// ****************************************************************************************************************************************
	// Obtener elementos de las pares de datos retornados por Java.
	// ****************************************************************************************************************************************
	private static String getElem(String pData, String pElem) {
		// Splits the subject on commas, then each part on "=". The key match ignores case and the
		// first match wins. A missing key gives "". A value containing a comma or "=" is cut
		// short. Example: "CN=A B, SERIALNUMBER=X1" with "cn" gives "A B".
		String[] LvarDatos = pData.split(",");
		for (String LvarDato : LvarDatos) {
			String[] LvarElementos = LvarDato.split("=");
			if (LvarElementos[0].trim().toLowerCase().equals(pElem.trim().toLowerCase() )) {
				if (LvarElementos.length > 1) return LvarElementos[1].trim();
				return "";
			}
		}
		return "";
	}
}
