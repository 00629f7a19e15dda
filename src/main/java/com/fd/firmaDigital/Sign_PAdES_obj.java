/*
 * Carries one PAdES signing job's state between steps: Sign_PAdES builds it from the document and
 * the signer's certificates, sign_1 fills the parameters and pDataToSign, the token's result goes
 * into pSignature, and sign_2 reads all of it to produce the signed PDF. zipCompress and
 * zipUnCompress turn the whole object into a compressed string and back.
 */
package com.fd.firmaDigital;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pdf.PDFSignatureService;
import eu.europa.esig.dss.pdf.PdfObjFactory;
import eu.europa.esig.dss.x509.CertificateToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Sign_PAdES_obj implements Serializable {

	DSSDocument pSigningDocument = null;
	PAdESSignatureParameters pSignatureParameters = null;
	CertificateToken pCertificateSigner = null;
	CertificateToken[] pCertificateChain = null;
	/**
	 * Null until sign_1 runs; pSignature stays null until the token signs these bytes.
	 */
	ToBeSigned pDataToSign = null;
	SignatureValue pSignature = null;

	// Son requeridos para cualquier firma los objectos Llamados a PadES, menos el
	// pSignatureParameters.
	public Sign_PAdES_obj (DSSDocument pSigningDocument, CertificateToken pCertificateSigner, CertificateToken[] pCertificateChain) {
		// Starts empty; sign_1 later sets the algorithms, level, image and signing date on this
		// same instance.
		pSignatureParameters = new PAdESSignatureParameters();
		this.pSigningDocument = pSigningDocument;
		this.pCertificateSigner = pCertificateSigner;
		this.pCertificateChain = pCertificateChain;
	}

	/**
	 * Uses the arguments, not the fields, and reads the digest algorithm from those parameters, so
	 * it must be set first.
	 */
	public byte[] getDigest(DSSDocument pSigningDocument, PAdESSignatureParameters pSignatureParameters) throws Exception {
		PDFSignatureService LvarService = PdfObjFactory.newPAdESSignatureService();
		return LvarService.digest(pSigningDocument, pSignatureParameters, pSignatureParameters.getDigestAlgorithm());
	}

	public String zipCompress () throws Exception {
		ByteArrayOutputStream LvarBAOS = new ByteArrayOutputStream();
		ObjectOutputStream LvarOOS = new Sign_Serial(LvarBAOS);
		LvarOOS.writeObject(this);
		// Closing flushes buffered object data before toByteArray reads the buffer.
		LvarOOS.close();
		return Criptografia.zipCompress(LvarBAOS.toByteArray());
	}

	public static Sign_PAdES_obj zipUnCompress (String pZIP_BASE64) throws Exception {
		byte[] LvarBytes = Criptografia.zipDecompressToByteArray(pZIP_BASE64);
		ByteArrayInputStream LvarBAIS = new ByteArrayInputStream(LvarBytes);
		ObjectInputStream LvarOIS = new ObjectInputStream(LvarBAIS);
		// The filter is set before readObject so it applies to every object in the stream.
		LvarOIS.setObjectInputFilter(Sign_Serial.FILTRO);
		Sign_PAdES_obj LvarObj = (Sign_PAdES_obj) LvarOIS.readObject();
		LvarOIS.close();
		return LvarObj;
	}



}
