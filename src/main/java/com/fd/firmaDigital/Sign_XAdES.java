/*
 * Signs XML with XAdES in two phases around a key held either in a PKCS#12 file or on a PKCS#11
 * token. sign_xml_string picks the key and runs sign_1, which builds the signature parameters and
 * reference and computes the bytes to be signed. The token then signs those bytes, and sign_2
 * assembles the final signed document with revocation, trust and timestamp sources. A
 * Sign_XAdES_obj carries all state between the phases, so sign_1 must run before the raw signing,
 * and sign_2 only after pSignature is set. The file methods wrap this with UTF-8 reading and
 * writing.
 */
package com.fd.firmaDigital;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.DomUtils;
import eu.europa.esig.dss.EncryptionAlgorithm;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.Policy;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs11SignatureToken;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.xades.DSSReference;
import eu.europa.esig.dss.xades.DSSTransform;
import eu.europa.esig.dss.xades.DSSXMLUtils;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class Sign_XAdES {
	private Date PvarNOW = new Date();
	private static final Logger LOGGER = Logger.getLogger("com.soin.firmaDigital.Sign_XAdES"); 

	/**
	 * Reads pFileSrc as UTF-8, signs it through sign_xml_string and writes the result to pFileDst,
	 * creating or overwriting it; returns "OK" on success.
	 */
	public static String sign_xml_file(String pFileSrc, String pFileDst, char[] pPIN, String pAlias, SignaturePackaging pTipo, boolean pMultiSign, SignatureLevel pNivel, String pRol) throws Exception {
		// Holds the name of the current step so the wrapped exception says where it failed, e.g. a
		// write error becomes "ERROR al Grabar Archivo Destino: ..." after the stack trace is
		// printed.
		String LvarPaso = "";
		try {
			//---------------------------
			// pFileSrc es el archivo XML a firmar
			//---------------------------
			LvarPaso = "Leer Archivo Origen";
			Path path = Paths.get(pFileSrc);
			String LvarSrcDoc = new String(Files.readAllBytes(path), "UTF-8");
			
			LvarPaso = "Firmar el XML";
			String LvarDocDst = sign_xml_string (LvarSrcDoc, pPIN, pAlias, pTipo, pMultiSign, pNivel, pRol);
			
			LvarPaso = "Grabar Archivo Destino";
			path = Paths.get(pFileDst);
			Files.write(path, LvarDocDst.getBytes("UTF-8"));
			return "OK";
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("ERROR al " + LvarPaso + ": "+e.toString());
		}
	}

	/**
	 * Same read and sign steps as sign_xml_file, but returns the signed XML instead of writing it;
	 * errors are wrapped with the step name but their stack trace is not printed.
	 */
	public static String sign_xml_file_to_String(String pFileSrc, String pFileDst, char[] pPIN, String pAlias, SignaturePackaging pTipo, boolean pMultiSign, SignatureLevel pNivel, String pRol) throws Exception {
		String LvarPaso = "";
		try {
			//---------------------------
			// pFileSrc es el archivo XML a firmar
			//---------------------------
			LvarPaso = "Leer Archivo Origen";
			Path path = Paths.get(pFileSrc);
			String LvarSrcDoc = new String(Files.readAllBytes(path), "UTF-8");
			
			LvarPaso = "Firmar el XML";
			String LvarDocDst = sign_xml_string (LvarSrcDoc, pPIN, pAlias, pTipo, pMultiSign, pNivel, pRol);
			
			return LvarDocDst;
		} catch (Exception e) {
			throw new Exception("ERROR al sign_xml_file_to_String " + LvarPaso + ": "+e.toString());
		}
	}

	/**
	 * Resolves the signing key from pAlias, runs sign_1, signs the computed bytes on the token
	 * with the digest algorithm that sign_1 set (SHA-256), and returns the document built by
	 * sign_2.
	 */
	public static String sign_xml_string(String pXML, char[] pPIN, String pAlias, SignaturePackaging pTipo, boolean pMultiSign, SignatureLevel pNivel, String pRol) throws Exception {
		AbstractSignatureTokenConnection LvarSmartCard = null;
		DSSPrivateKeyEntry              LvarPrivateKey = null;
		// Leer el certificado

		LOGGER.log(Level.INFO, pAlias.startsWith("P12,") ? "P12" : pAlias);				

		// An alias of the form "P12,<path>,<password>" selects a PKCS#12 file, with comma-split
		// item 1 as the path and item 2 as the password, so a password containing a comma is cut
		// there; any other alias names a key on a PKCS#11 token.
		if (pAlias.startsWith("P12,")) {
			String LvarKeyPath = pAlias.split(",")[1];
			String LvarKeyPWD  = pAlias.split(",")[2];
			if (!(new File(LvarKeyPath).exists())) {
				throw new Exception("Archivo P12 no existe: "+LvarKeyPath);
			}
			KeyStore.PasswordProtection LvarPWD = new KeyStore.PasswordProtection(LvarKeyPWD.toCharArray());
			LvarSmartCard = new Pkcs12SignatureToken(pAlias.split(",")[1], LvarPWD);
			// Only the first key in the keystore is used, whatever its alias.
			LvarPrivateKey = ((Pkcs12SignatureToken)LvarSmartCard).getKeys().get(0);

		}else {
			String LvarSmartCardConfig = null;
			
			// The PKCS#11 library path depends only on os.name: a fixed Windows path, a path under
			// the user's home for Mac or Darwin, otherwise a fixed Linux path.
			String sSistemaOperativo = System.getProperty("os.name");
			if(sSistemaOperativo.contains("Windows")) {
				LvarSmartCardConfig="c:\\windows\\system32\\asepkcs.dll";
			} else {
				if(sSistemaOperativo.contains("Mac") || sSistemaOperativo.contains("Darwin")) {
					LOGGER.log(Level.INFO, "Monterrey OS");				
					LOGGER.log(Level.INFO, System.getProperty("os.version"));
					LvarSmartCardConfig = System.getProperty("user.home")+"/FirmaDigital/lib/libASEP11.dylib";
				} else {
					LvarSmartCardConfig = "/usr/lib/libASEP11.so";
				}
			}		
			LOGGER.log(Level.INFO, LvarSmartCardConfig);				
			Boolean NoCreateInstance 		= true; 
			Integer slot = 0; 
			// Probar los slots en orden hasta obtener la llave
			while(NoCreateInstance) {
				try {
					// Each attempt opens a fresh token on the current slot with the PIN, and a
					// failure either in opening it or in finding pAlias lands in the catch.
					LvarSmartCard = new Pkcs11SignatureToken(LvarSmartCardConfig, new KeyStore.PasswordProtection(pPIN), slot); 
					LOGGER.log(Level.INFO, "slot " + slot.toString());
					if (LvarSmartCard == null) {
						LOGGER.log(Level.INFO, "LvarSmartCard null");
					}
					LvarPrivateKey = ((Pkcs11SignatureToken)LvarSmartCard).getKey(pAlias);
					NoCreateInstance = false;
				} catch (Exception e) {
					if (LvarSmartCard != null) {
						// Closes the failed attempt before moving on, so each slot's session is
						// released.
						LvarSmartCard.close();
					}
					LOGGER.log(Level.SEVERE, e.getMessage());
					// Slots 0 to 999 are tried, and after the failure on slot 999 the last
					// exception is rethrown to the caller.
					slot++;
					if (slot == 1000) // como SmartCard: ningún slot tiene la llave (PIN incorrecto o sin tarjeta)
						throw e;
				}
			}
		}

		// Only the certificate and chain go into the carrier object; the private key entry stays
		// here for the raw signing.
		Sign_XAdES_obj LvarXAdES_Objs = new Sign_XAdES_obj(LvarPrivateKey.getCertificate(), LvarPrivateKey.getCertificateChain());

		// Fills pSignatureParameters, pSigningDocument and pDS_SignedInfo, which the signing step
		// below needs.
		sign_1(LvarXAdES_Objs, pXML, pTipo, pMultiSign, pNivel, pRol);

		try {
			// The digest algorithm must come from the same parameters that produced
			// pDS_SignedInfo, or the signature value would not match the signed info.
			LvarXAdES_Objs.pSignature = LvarSmartCard.sign(LvarXAdES_Objs.pDS_SignedInfo, LvarXAdES_Objs.pSignatureParameters.getDigestAlgorithm(), LvarPrivateKey);
		} finally {
			if (LvarSmartCard instanceof Pkcs12SignatureToken) // la tarjeta no: quien llama sigue firmando con su sesión y la cierra (SmartCard.logout)
				LvarSmartCard.close();
		}

		// sign_2 reuses the same parameters, including the signing date fixed in sign_1, so the
		// assembled signature matches the bytes just signed.
		return sign_2(LvarXAdES_Objs);
	}
	
	/**
	 * Prepares everything up to the bytes to sign: signature parameters, the document wrapping for
	 * the chosen packaging, one reference with its transforms, and pSO.pDS_SignedInfo from
	 * XAdESService.getDataToSign.
	 */
	public static void sign_1(Sign_XAdES_obj pSO, String pXML, SignaturePackaging pTipo, boolean pMultiSign, SignatureLevel pNivel, String pRol) throws Exception {
		String LvarDocOri = pXML;
		String LvarDocSgn = "";
		String LvarDocDst = "";

		//---------------------------
		// Inicializar los parametros de la firma
		//---------------------------
		pSO.pSignatureParameters.setEncryptionAlgorithm(EncryptionAlgorithm.forKey(pSO.pCertificateSigner.getPublicKey()));
		pSO.pSignatureParameters.setSigningCertificate(pSO.pCertificateSigner);
		pSO.pSignatureParameters.setCertificateChain(pSO.pCertificateChain);
		pSO.pSignatureParameters.setSignatureLevel(pNivel);
		pSO.pSignatureParameters.setSignaturePackaging(pTipo);
		// SHA-256 is used both for the signature digest here and for the reference digest below.
		pSO.pSignatureParameters.setDigestAlgorithm(DigestAlgorithm.SHA256);
		List<String> LvarListRols = new Vector<String>();
		LvarListRols.add(pRol);
		pSO.pSignatureParameters.bLevel().setClaimedSignerRoles(LvarListRols);
		// The signing date is fixed here and kept in the parameters; getDataToSign and
		// signDocument must see the same date, or the signed properties would differ.
		pSO.pSignatureParameters.bLevel().setSigningDate(new Date());

		//---------------------------
		// Remover Header si lo tiene y generar Id
		LvarDocOri = removeHdrXML(LvarDocOri);
		// Ids are picked so their text does not already occur in the source, e.g. SigningDoc_2
		// when SigningDoc_1 already appears.
		String LvarDocID = fnNxtID("SigningDoc", LvarDocOri);
		String LvarRefID = fnNxtID("RefSigningDoc", LvarDocOri);
		//---------------------------

		//---------------------------
		// Inicializar el documento a firmar
		//---------------------------
		if (pTipo.equals(SignaturePackaging.DETACHED)) {
			// DETACHED wraps the source in a SigningDocument element carrying the Id, and the
			// returned document nests that element inside SignedDocument.
			LvarDocSgn = "<SigningDocument Id=\""+LvarDocID+"\">\n"+LvarDocOri+"\n</SigningDocument>\n";
			LvarDocDst = "<SignedDocument>\n"+LvarDocSgn+"</SignedDocument>\n";
		} else {
			if (pTipo.equals(SignaturePackaging.ENVELOPED)) {
				// For an enveloped multi-signature the source is wrapped in a SignedDocument
				// element with the Id so the reference can point at it; a single enveloped
				// signature signs the source as it is.
				if (pMultiSign) {
					LvarDocSgn = "<SignedDocument Id=\""+LvarDocID+"\">\n"+LvarDocOri+"\n"+"\n</SignedDocument>\n";
				} else {
					LvarDocSgn = LvarDocOri;
				}
			} else { // ENVELOPING
				LvarDocSgn = LvarDocOri;
			}
			LvarDocDst = LvarDocSgn;
			 
		}

		//---------------------------
		// Inicializar el documento a firmar
		//---------------------------
		pSO.pSigningDocument = new InMemoryDocument(DSSXMLUtils.canonicalize("http://www.w3.org/2001/10/xml-exc-c14n#", LvarDocSgn.getBytes("UTF-8")));
		// The signing document was canonicalized with exclusive C14N just above, so the digest
		// covers canonical bytes rather than the raw text.
		pSO.pSigningDocument.setMimeType(MimeType.XML);

		//---------------------------
		// Inicializar el documento a retornar
		//---------------------------
		DSSDocument LvarSignedDocument = new InMemoryDocument(DSSXMLUtils.canonicalize("http://www.w3.org/2001/10/xml-exc-c14n#", LvarDocDst.getBytes("UTF-8")));

		// The returned document, also canonicalized, becomes the detached content and, parsed to
		// DOM, the root document of the parameters.
		List<DSSDocument>          LvarListDocs   = new Vector<DSSDocument>();
		LvarListDocs.add(LvarSignedDocument);
		pSO.pSignatureParameters.setDetachedContents(LvarListDocs);
		pSO.pSignatureParameters.setRootDocument(DomUtils.buildDOM(LvarSignedDocument)); 

		//---------------------------
		// Inicializar la referencia
		//---------------------------
		List<DSSReference>         LvarDssRefs    = new ArrayList<DSSReference>();
		List<DSSTransform>         LvarTransfs    = new ArrayList<DSSTransform>();
		DSSReference               LvarDssRef     = new DSSReference();
		LvarDssRef.setId(LvarRefID);
		// The reference URI is empty for a single enveloped signature, meaning the whole document;
		// in every other case it is "#" plus the generated Id.
		if (pTipo.equals(SignaturePackaging.ENVELOPED)) {
			if (pMultiSign) {
				LvarDssRef.setUri("#"+LvarDocID);
			} else {
				LvarDssRef.setUri(""); 
			}
		} else {
			LvarDssRef.setUri("#"+LvarDocID);
		}
		LvarDssRef.setDigestMethodAlgorithm(DigestAlgorithm.SHA256); 
		LvarDssRef.setContents(pSO.pSigningDocument);
		// se deben incluir todas las transformaciones necesarias
		if (pTipo.equals(SignaturePackaging.ENVELOPED)) {
			DSSTransform LvarTransf = new DSSTransform();
			LvarTransf.setAlgorithm("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
			LvarTransfs.add(LvarTransf);
		} else {
			if (pTipo.equals(SignaturePackaging.ENVELOPING)) {
				DSSTransform LvarTransf = new DSSTransform();
				LvarTransf.setAlgorithm("http://www.w3.org/2000/09/xmldsig#base64");
				LvarTransfs.add(LvarTransf);
			}
		}
		// Exclusive C14N is always the last transform, after the enveloped-signature or base64
		// transform chosen above; DETACHED gets only this one.
		DSSTransform LvarTransf = new DSSTransform();
		LvarTransf.setAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
		LvarTransfs.add(LvarTransf);
		LvarDssRef.setTransforms(LvarTransfs);
		LvarDssRefs.add(LvarDssRef);
		pSO.pSignatureParameters.setReferences(LvarDssRefs);

		//---------------------------
		// Inicializar la polica
		//---------------------------
		Policy LvarPolicy = new Policy();
		LvarPolicy.setId("");
		pSO.pSignatureParameters.bLevel().setSignaturePolicy(LvarPolicy);

		//---------------------------
		// Calcular el SigningData (DigestValue)
		//---------------------------
		CommonCertificateVerifier LvarVerifier   = new CommonCertificateVerifier();
		XAdESService              LvarServiceXAdES = new XAdESService(LvarVerifier); // Create XAdES service for signature
		// Only the bytes to sign are computed here, so this verifier gets no CRL, OCSP or trust
		// sources; those are set up in sign_2.
		pSO.pDS_SignedInfo = LvarServiceXAdES.getDataToSign(pSO.pSigningDocument, pSO.pSignatureParameters);
	}	

	/**
	 * Completes the signature from a Sign_XAdES_obj whose pSignature is already set, and returns
	 * the signed XML read back as UTF-8 text.
	 */
	public static String sign_2(Sign_XAdES_obj pSO) throws Exception {

			CommonCertificateVerifier LvarVerifier = new CommonCertificateVerifier();
			XAdESService              LvarServiceXAdES   = new XAdESService(LvarVerifier); // Create XAdES service for signature

			// One data loader is shared by the online CRL and OCSP sources to fetch revocation
			// data during signDocument.
			CommonsDataLoader commonsHttpDataLoader = new CommonsDataLoader();

			// Set CRL source
			OnlineCRLSource onlineCRLSource = new OnlineCRLSource();
			onlineCRLSource.setDataLoader(commonsHttpDataLoader);
			LvarVerifier.setCrlSource(onlineCRLSource);

			// Set OCSP Source
			OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();
			onlineOCSPSource.setDataLoader(commonsHttpDataLoader);
			LvarVerifier.setOcspSource(onlineOCSPSource);

			LvarVerifier.setTrustedCertSource(CA_RAIZ_NACIONAL.getTrustedSource());

			// Set TSA source
	        String tspServer = "http://tsa.sinpe.fi.cr/tsa/SellarTiempo.asmx";	
	        // The timestamp source lets signDocument add the signature timestamp needed by levels
	        // above B.
	        MICIT_TSPSource onlineTSPSource = new MICIT_TSPSource(tspServer);
	        LvarServiceXAdES.setTspSource(onlineTSPSource);
	        
			//---------------------------
			// Firmar
			//---------------------------
			DSSDocument signedDocument = LvarServiceXAdES.signDocument(pSO.pSigningDocument, pSO.pSignatureParameters, pSO.pSignature);

	        InputStream is = signedDocument.openStream();
	        StringWriter wr = new StringWriter();
	        IOUtils.copy(is, wr, "UTF-8");
	        String LvarDocDst = wr.toString();

			return LvarDocDst;
	}

	/**
	 * Returns pID plus "_" plus the first n from 1 whose text is absent from pDoc; matching is by
	 * substring, so a document containing only SigningDoc_12 yields SigningDoc_2, because
	 * SigningDoc_1 is found inside it.
	 */
	private static String fnNxtID(String pID, String pDoc) throws Exception {
		int LvarNxt = 1;
		int LvarPto = 0;
		pID = pID + "_";

		while ((LvarPto =pDoc.indexOf(pID+LvarNxt)) != -1) { // cada Id se busca en todo el documento
			LvarNxt++;
		}
		return pID+LvarNxt;
	}

	private static String removeHdrXML(String pXML) { 
		// Any "<?xml " occurrence triggers removal of everything before the first "<" that follows
		// the first ">", e.g. "<?xml version="1.0"?>\n<a/>" becomes "<a/>".
		int LvarPto = pXML.indexOf("<?xml ");
		if (LvarPto==-1) {
			return pXML;
		}
		LvarPto = pXML.indexOf(">");
		LvarPto = pXML.indexOf("<", LvarPto);
		return pXML.substring(LvarPto);
	}
}
