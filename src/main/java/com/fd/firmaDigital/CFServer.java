/*
 * Entry point that either verifies one PDF or XML file and prints the result, does nothing (MSG),
 * or starts a socket server (SRV) that only listens on the loopback address and hands each
 * connection to a fixed thread pool. Each connection sends an operation line and, for most
 * operations, a data line; the worker passes them to the verification or signing helpers and
 * writes back one response line. A "bye" request calls stop, which sets the flag and closes the
 * listening socket. The blocked accept then throws, so the loop exits, shuts the pool down and
 * ends the JVM.
 */
package com.fd.firmaDigital;

import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CFServer {

 public static void main(String[] args) {
  String LvarResultado = "";
  try {
   String[] args2 = new String[]{"SRV","9000","5"};   
   // With no arguments, the server starts on port 9000 with a pool of five threads.
   if (args.length==0) args = args2;
   String LvarTip = args[0]; // FILE,MSG, SRV
   
   if (LvarTip.equals("FILE")) {
    String LvarDoc = args[1]; // path del documento a verificar
    // The extension is taken as the last four characters. A path shorter than that makes substring
    // throw, and the catch below reports it.
    String LvarExt = LvarDoc.substring(LvarDoc.length()-4).toLowerCase();
    if (LvarExt.equals(".pdf")) {
     HashMap LvarResultados[] = Sign_verify.verify_file(LvarDoc,MimeType.PDF);
     LvarResultado = Sign_verify.fnResultadoEnJSON(LvarResultados);
    } else if (LvarExt.equals(".xml")) {
     HashMap LvarResultados[] = Sign_verify.verify_file(LvarDoc,MimeType.XML);
     LvarResultado = Sign_verify.fnResultadoEnJSON(LvarResultados);
    } else {
     // An unsupported extension is printed as a message and ends normally, not through the error
     // exit.
     LvarResultado = "   " + Paths.get(LvarDoc).getFileName() + "\n      ERROR: No se ha implementado la firma digital para la extension " + LvarExt;
    }
    
   } else if (LvarTip.equals("MSG")){
    // MSG no realiza ninguna operacion
   } else if (LvarTip.equals("SRV")) { 
    if (args.length<3)
     throw new Exception("Sintaxis: com.soin.firmaDigital.CFServer SRV socketPort poolLen");
    if (AAA_Version.estaJavaNoCertificado())
     throw new Exception(AAA_Version.getJavaError());
    
    // The constructor opens the socket right away, so a port in use or a non-numeric argument
    // fails here and is reported by the catch before any thread starts.
    ThreadPooledServer server = new ThreadPooledServer(Integer.valueOf(args[1]),Integer.valueOf(args[2]));
    (new Thread(server)).start();
    // main returns after printing OK; the non-daemon server thread keeps the process running.
    LvarResultado = "OK";
   } else {
    throw new Exception("Operacion incorrecta: " + LvarTip);
   }

  } catch (Exception e) {
   SimpleDateFormat LvarSDFDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
   String LvarNow = LvarSDFDate.format(new Date());
   // Any failure is printed with a timestamp and the process exits with status -1.
   LvarResultado = "ERROR: (" + LvarNow + ")\n" + e.getMessage();
   e.printStackTrace();
   System.out.println(LvarResultado);
   System.exit(-1);
   
  }
  System.out.println(LvarResultado);
  System.out.close();
 }
 
 
 
 /************************************************************************/  
 /*****  Servidor de sockets con un pool de threads WorkerRunnable   *****/
 /************************************************************************/

 private static class ThreadPooledServer implements Runnable{

    protected int          serverPort   = 0;
    protected ServerSocket serverSocket = null;
    /**
     * Read and written only through the synchronized isStopped() and stop(), so the accept loop
     * sees the value set by a worker thread.
     */
    protected boolean      isStopped    = false;
    protected Thread       runningThread= null;
    protected ExecutorService threadPool =null;

    public ThreadPooledServer(int port,int poolLen){
        this.serverPort = port;
        openServerSocket();
        // At most poolLen requests run at once; further accepted connections wait in the
        // executor's queue.
        this.threadPool = Executors.newFixedThreadPool(poolLen);
    }

    public void run(){
        synchronized(this){
            this.runningThread = Thread.currentThread();
        }
        while(! isStopped()){
            Socket clientSocket = null;
            try {
                // Blocks until a client connects or the socket is closed by stop.
                clientSocket  = this.serverSocket.accept();
            } catch (IOException e) {
                // Closing the socket makes accept throw; the flag separates a requested stop from
                // a real failure, which is rethrown and ends this thread.
                if(isStopped()) {
                    System.out.println("Server Stoping can not accept new client connection");
                    break;
                }
                throw new RuntimeException(
                    "Error accepting client connection", e);
            }
            this.threadPool.execute(
                new WorkerRunnable(clientSocket, this));
        }
        // shutdown does not wait for running tasks, and System.exit below ends the process whether
        // or not they have finished.
        this.threadPool.shutdown();
        System.out.println("Server Stopped.") ;
        System.exit(0); // esto cierra el thread que esta esperando request y el pool tambien
    }


    private synchronized boolean isStopped() {
        return this.isStopped;
    }

 /************************************************************************/  
 /*****  este metodo se dispara con la operacion "bye"               *****/
 /************************************************************************/  
    public synchronized void stop(){
        // The flag is set before the socket is closed, so it is already true when the accept loop
        // catches the resulting exception.
        this.isStopped = true;
        try {
            this.serverSocket.close();
        } catch (IOException e) {
            throw new RuntimeException("Error closing server", e);
        }
    }

    private void openServerSocket() {
        try {
            // Up to 50 pending connections are queued by the operating system before accept takes
            // them.
            this.serverSocket = new ServerSocket(this.serverPort, 50, InetAddress.getLoopbackAddress()); // solo clientes de esta máquina
        } catch (IOException e) {
            throw new RuntimeException("Cannot open port " + this.serverPort, e);
        }
    }

 }
 
 private static class WorkerRunnable implements Runnable{

  protected Socket clientSocket = null;
  protected ThreadPooledServer server = null;

  public WorkerRunnable(Socket clientSocket,ThreadPooledServer server) {
   this.clientSocket  = clientSocket;
   this.server        = server;
  }

  public void run() {
   PrintWriter   LvarPW = null;   
   BufferedReader LvarBR = null;
   try {
    // With autoflush on, println sends the reply at once instead of leaving it in the buffer.
    LvarPW = new PrintWriter(clientSocket.getOutputStream(), true); // que este flush es importante
    LvarBR = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
    String LvarRespuesta = "";
    long time = System.currentTimeMillis();
    // The protocol's first line is the operation name; "bye" and "ping" need no data line.
    String LvarOP = LvarBR.readLine();
    if (LvarOP == null) return; // el cliente cerró sin enviar la operación
    if (LvarOP.equals("bye")) {
     LvarRespuesta = "Stopping...";
     // stop runs on this worker thread; the reply line is still written afterwards.
     server.stop();
    } else if (LvarOP.equals("ping")) {
     LvarRespuesta = "OK";
    } else {      
     String LvarData   = ""; 
     // The data line is read only if ready() reports input available at this moment. A client must
     // therefore send both lines together; otherwise the operation receives an empty string.
     if (LvarBR.ready())
      LvarData = LvarBR.readLine();
     LvarRespuesta = fnServer(LvarOP,LvarData);
    }
    LvarPW.println(LvarRespuesta);
    clientSocket.close();
    System.out.println("Request processed: " + time);
   } catch (Exception e) {
    e.printStackTrace();
    try {
     // If the streams were never opened, LvarPW is null, and the resulting exception is swallowed
     // by the inner catch.
     LvarPW.println(e.toString());
    } catch (Exception e2) {}
   } finally {
    // Closing the socket's writer also closes the socket.
    if (LvarPW!=null) LvarPW.close();
    try {
     if (LvarBR!=null) LvarBR.close();
    } catch (Exception e) {}    
   }
  }

  /**
   * Runs the operation and returns a JSON text. Every exception, including missing fields and
   * decoding errors, becomes {"Resultado": "ERROR: ..."}, with the message escaped by
   * JSONObject.quote.
   */
  private String fnServer(String pOP, String pData) {
   String LvarFile="";
   String LvarPath="";
   String LvarPWD="";
   try {

    // For FILE, pData is a path on this machine, read directly.
    if (pOP.equals("FILE")) {
     if (!new File(pData).exists())
      throw new Exception("Archivo no existe: " + pData);        
     String nombre, ext;
     // The extension is whatever follows the last dot in the whole path: "/tmp/a.PDF" gives nombre
     // "/tmp/a" and ext "pdf", while "/tmp/d.v1/f" gives "v1/f", which is rejected.
     int LvarPto = pData.lastIndexOf(".");
     if (LvarPto == -1) { // no tiene extension
      nombre = pData;
      ext = "";
     } else { // si tiene extension
      nombre = pData.substring(0, LvarPto);
      ext = pData.substring(LvarPto + 1).toLowerCase();
     }
     if (ext.equals("pdf")) {
      HashMap LvarResultados[] = Sign_verify.verify_file(pData,MimeType.PDF);
      return Sign_verify.fnResultadoEnJSON(LvarResultados);
     } else if (ext.equals("xml")) {
      HashMap LvarResultados[] = Sign_verify.verify_file(pData,MimeType.XML);
      return Sign_verify.fnResultadoEnJSON(LvarResultados);
     } else 
      throw new Exception("Sólo se pueden firmar archivos .pdf o .xml");

    } else if (pOP.equals("PDF")) {
     // For PDF and XML, pData is the whole document in base64.
     byte[] LvarPDF = Criptografia.base64ToByteArray(pData);
     HashMap LvarResultados[] = Sign_verify.verify_bytes(LvarPDF,MimeType.PDF);
     return Sign_verify.fnResultadoEnJSON(LvarResultados);

    } else if (pOP.equals("XML")) {
     byte[] LvarXML = Criptografia.base64ToByteArray(pData);
     HashMap LvarResultados[] = Sign_verify.verify_bytes(LvarXML,MimeType.XML);
     return Sign_verify.fnResultadoEnJSON(LvarResultados);

    } else if (pOP.equals("P12_FILE")) {
     byte[] LvarPDF = null;
     String LvarXML = "";
     String[] LvarData = pData.split("\u001F");
     LvarFile = Criptografia.base64ToString(LvarData[0]);
     LvarPath = Criptografia.base64ToString(LvarData[1]);
     LvarPWD  = Criptografia.base64ToString(LvarData[2]);
     
     if (!new File(LvarFile).exists())
      throw new Exception("Archivo no existe: " + LvarFile);        
     String nombre, ext;
     int LvarPto = LvarFile.lastIndexOf(".");
     if (LvarPto == -1) { // no tiene extension
      nombre = LvarFile;
      ext = "";
     } else { // si tiene extension
      nombre = LvarFile.substring(0, LvarPto);
      ext = LvarFile.substring(LvarPto + 1).toLowerCase();
     }
     if (ext.equals("pdf")) {
      // The keystore path and password are joined into a "P12,path,password" spec. The output name
      // adds "_signed", so "/tmp/a.pdf" gives "/tmp/a_signed.pdf", and the signed bytes are
      // returned compressed in the PDF field.
      LvarPDF = Sign_PAdES.sign_pdf_file_to_ByteArray(LvarFile, nombre + "_signed.pdf", null, "P12,"+LvarPath+","+LvarPWD,
       SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_B,"Firmado por");
      return "{ \"Resultado\": \"OK\", \"PDF\": \"" + Criptografia.zipCompress(LvarPDF) + "\" }";
     } else if (ext.equals("xml")) {
      LvarXML = Sign_XAdES.sign_xml_file_to_String(LvarFile, nombre + "_signed.xml", null, "P12,"+LvarPath+","+LvarPWD,
       SignaturePackaging.ENVELOPED, false, SignatureLevel.XAdES_BASELINE_B,"Firmado por");
      return "{ \"Resultado\": \"OK\", \"XML\": \"" + Criptografia.zipCompress(LvarXML) + "\" }";
     } else  
      throw new Exception("Sólo se pueden firmar archivos .pdf o .xml");

    } else if (pOP.equals("P12_PDF")) {
     String[] LvarData = pData.split("\u001F");
     // Here the first field is the compressed document, not plain base64; the keystore path and
     // password are still base64.
     byte[] LvarPDF = Criptografia.zipDecompressToByteArray(LvarData[0]);
     LvarPath = Criptografia.base64ToString(LvarData[1]);
     LvarPWD  = Criptografia.base64ToString(LvarData[2]);
     LvarPDF = Sign_PAdES.sign_pdf_ByteArray(LvarPDF, null, "P12,"+LvarPath+","+LvarPWD,
         SignaturePackaging.ENVELOPED, SignatureLevel.PAdES_BASELINE_B, "Firmado por");
     return "{ \"Resultado\": \"OK\", \"PDF\": \"" + Criptografia.zipCompress(LvarPDF) + "\" }";

    } else if (pOP.equals("P12_XML")) {
     String[] LvarData = pData.split("\u001F");
     // As in P12_PDF, but the document is decompressed to a string and signed as XAdES.
     String LvarXML = Criptografia.zipDecompressToString(LvarData[0]);
     LvarPath = Criptografia.base64ToString(LvarData[1]);
     LvarPWD  = Criptografia.base64ToString(LvarData[2]);
     LvarXML  = Sign_XAdES.sign_xml_string(LvarXML, null, "P12,"+LvarPath+","+LvarPWD,
        SignaturePackaging.ENVELOPED, false, SignatureLevel.XAdES_BASELINE_B,"Firmado por");
     return "{ \"Resultado\": \"OK\", \"XML\": \"" + Criptografia.zipCompress(LvarXML) + "\" }";

    } else if (pOP.equals("REMOTE")) {
     // The whole data line is passed unchanged to the remote signing handler, and its result is
     // returned as is.
     return CFServer_Remote.sign(pData);

    } else {
     throw new Exception("OP sólo puede ser FILE, PDF, XML, P12_FILE, P12_PDF, P12_XML");
    }
      
   } catch (Exception e) {
    return "{ \"Resultado\": " + JSONObject.quote("ERROR: " + e.getMessage()) + " }";
   }
  }
 }
}
