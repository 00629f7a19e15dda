package com.fd.firmaDigital;

import java.util.Calendar;

public class AAA_Version {
 static String GvarVersion = "14.54";
 
  	public static String getCopyright(boolean pGraphics) {
  		
  		if (pGraphics)
  			return getCopyright().replace("(C)","©");
  		else
  			return getCopyright();
  	} 
  	public static String getCopyright() {
  		String LvarYears = "";
  	   	// The end year is read from the clock on each call, so the range advances without edits.
  	   	int LvarYear = Calendar.getInstance().get(Calendar.YEAR);	    		
  	   	LvarYears = "2016 - " + LvarYear;
  	   	return "Servicio Local de FirmaDigital v" + GvarVersion +"\n"
  	   		  + "Copyright (C) " + LvarYears + ". \n"
  	   		  + "Todos los derechos reservados\n"
  	   		  + "(Ejecutado con " + System.getProperty("java.runtime.name")+ " version " + System.getProperty("java.version")
  	   		  + " y " + System.getProperty("java.vm.name") + ")";
  	} 
  	
  	
  	public static boolean estaJavaNoCertificado() {
  		// The trailing space lets substring(0,2) work on a one-character version such as "9",
  		// which becomes "9 ".
  		String LvarVer = (System.getProperty("java.version") + " ").substring(0,2); // se usan las 2 primeras, para detectar versiones de dos digitos
 	   	// certifica el Java 1.8 y versiones de dos digitos
 	   	if (System.getProperty("java.version").startsWith("1.8."))
 	   		return false;
 	   	// Traced cases: "11.0.2" gives "11" and matches [1-9][0-9]; "9.0.4" gives "9." and "9"
 	   	// gives "9 ", both matching 9\D; "1.7.0" gives "1.", matches neither and falls through.
 	   	if (LvarVer.matches("[1-9][0-9]|9\\D")) // Java 9: "9", "9.0.4"...
 	   		return false;
  	   	// Setting this system property to any value accepts every Java version.
  	   	if (System.getProperty("FirmaDigital.versionTest")!=null)
 	   		return false; // permite ejecutar con cualquier version para pruebas
 	   	return true;
  	}	
 	public static String getJavaError() {		
 	   	return getCopyright()
 	   		  + "\n\nERROR:\n   Esta utilizando Java version "+ System.getProperty("java.version")
 	   		  + ".\n   El Servicio FirmaDigitalServer solo se ha certificado para las versiones de Java 1.8 y la version 9 en adelante ";
 	}
 	


}
