/*
 * Runs a local TLS service, bound to the loopback address, that takes one request per connection
 * and sends it on to the authentication and signing routines. Browsers send HTTP GET or POST
 * requests; other local programs send a raw operation line followed by an argument line. main sets
 * the JVM key and trust store properties and stops any older instance. It then picks a port,
 * records it in user Preferences and starts ThreadPooledServer on its own thread.
 * ThreadPooledServer hands each accepted socket to a WorkerRunnable on a fixed pool, which parses
 * the operation, runs the matching branch and writes a text reply, with HTTP headers first for web
 * requests. Later "stop" invocations read the recorded port to reach the running instance.
 */
package com.fd.firmaDigital;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Servidor local para la comunicación Browser Cliente
 * Se comunica con el Navegador de la maquina del Usuario para poder obtener 
 * los mensajes a firmar y ejecuta la firma cuando el usuario le de la orden.
 * También puede ser invocado por Clientes No Web, especificando un parametro interno "NOWEB"
 *  de tal manera que las clases internas supongan que sea llamado por Clientes No Web.
 * 
 * */
public class Server
{
	private static Preferences GvarPrefs = null;	// Preferencias
	private static Boolean GvarNoWeb = false;		// Server de Clientes No Web
		
	private static final Logger LOGGER = Logger.getLogger(Server.class.getName());
	
	/**
	 * Initialize java options before start
	 * Ejecutar: java -cp target/FirmaDigitalServer.jar com.fd.firmaDigital.Server
	 * 		  	 java -cp target/FirmaDigitalServer.jar com.fd.firmaDigital.Server NOWEB
	 * @param args
	 */
	public static void main(String[] args)
	{
	    String LvarResultado = "";

		try
		{
			  // Exits with status -1 before any property is set when AAA_Version reports the Java
			  // runtime as not accepted; the printed message comes from getJavaError.
			  if (AAA_Version.estaJavaNoCertificado())			// No Valida Java
			  {
				  System.out.println("\n"+AAA_Version.getJavaError());
				  System.exit(-1);
			  }
		      
			  // Both stores point at the same JKS file under the user's home, e.g.
			  // <home>/FirmaDigital/lib/FirmaDigitalServer.lib. These properties must be set
			  // before the first SSLSocketFactory or SSLServerSocketFactory getDefault call (in
			  // findRunningServer and openServerSocket), because the default SSL context reads
			  // them when it is created.
			  String LvarHome = System.getProperty("user.home") + File.separator+  "FirmaDigital" + File.separator+  "lib" + File.separator;
			  System.setProperty("javax.net.ssl.keyStoreType"      , "jks" );
			  System.setProperty("javax.net.ssl.keyStore"          , LvarHome + "FirmaDigitalServer.lib" );
			  System.setProperty("javax.net.ssl.keyStorePassword"  , "keystore-password" );
			  
			  System.setProperty("javax.net.ssl.trustStoreType"    , "jks" );
			  System.setProperty("javax.net.ssl.trustStore"        , LvarHome + "FirmaDigitalServer.lib" );
			  System.setProperty("javax.net.ssl.trustStorePassword", "keystore-password" );

		      // A non-zero "FirmaDigitalServer.port" preference marks an older plain-socket
		      // instance. stopRunningServerAnt sends it "bye" and resets the key to "0", so this
		      // step runs once per recorded port.
		      if(!Server.getPrefs("FirmaDigitalServer.port", "0").equals("0")) Server.stopRunningServerAnt();
		      
		      // With one argument, "background", "status" and "stop" each end the process here,
		      // and any other value falls through to starting the server. With two arguments,
		      // either one may be "NOWEB".
		      if (args.length == 1) 
		      {
		    	 if (args[0].equals("background"))
		    	 {
					 LOGGER.log(Level.INFO, "background");
					 System.out.println("background");
		    		 
		    		 // Invoke itself With Classpath and Main Class
		    		 String LvarJar = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().getFile()).toPath() + "";
		    		 LvarJar = URLDecoder.decode(LvarJar, "UTF-8");
		    		 System.out.println(LvarJar);
		    		 if (!LvarJar.contains("FirmaDigitalServer.jar"))
		    			 LvarJar += "/FirmaDigitalServer.jar";
		    		 
		    		 // Relaunches this same class with no arguments on the current JVM, so the
		    		 // child takes the normal start path below. The quotes around the java binary
		    		 // and the jar path keep paths with spaces intact.
		    		 String LvarCmd = "\"" + System.getProperty("java.home") + "/bin/java\"" +
		    				 		  " -cp \"" + LvarJar + "\"" +
						 			  " -Djava.net.useSystemProxies=true" +
						 			  " com.fd.firmaDigital.Server";
		    		 ProgramaRemotoSincronico.exec(LvarCmd, 10, 100, false);
		    		 System.exit(0);
		    	 }
		    	 else if (args[0].equals("status")){
		    		 // findRunningServer itself exits with 0 when a server answers. Otherwise it
		    		 // prints that the service is off, and this line exits.
		    		 Server.findRunningServer();
		    		 System.exit(0);
		    	 }
		    	 else if (args[0].equals("stop")){
		    		 Server.stopRunningServer();
		    		 System.exit(0);
		    	 }
		    	 else if (args[0].equals("NOWEB")){	// Habilitar InterNo Web
		    		 GvarNoWeb 	= true;
		    	 }
		      }
			  else if (args.length == 2) if (args[0].equals("NOWEB") || args[1].equals("NOWEB")){
				  GvarNoWeb = true;
		      }
			  GvarNoWeb = true;
		      // Ends the process if a server already answers on the probe port. Otherwise it
		      // returns the port to try, 50007 or 0 as traced in findRunningServer.
		      int LvarPort = Server.findRunningServer();
		      // The port actually bound may differ from the one requested. startServer also stores
		      // it under "FirmaDigitalServer.SSLport", which stopRunningServer reads.
		      LvarPort = Server.startServer(LvarPort);
		      // With a pool of two workers, at most two requests run at once, and further accepted
		      // connections wait in the executor queue.
		      ThreadPooledServer server = new ThreadPooledServer(LvarPort,2,new Server());
		      // The accept loop runs on a non-daemon thread, so the JVM keeps running after main
		      // prints its result and returns. The loop ends the process with System.exit once it
		      // is stopped.
		      new Thread(server).start();

		      LvarResultado = "OK";
		}
		catch(Exception e) 
		{
		    // Any setup failure, including a port that could not be recorded, prints "ERROR: "
		    // plus the message and exits with status -1.
		    LvarResultado = "ERROR: " + e.getMessage();
			e.printStackTrace();
			System.out.println(LvarResultado);
			System.exit(-1);
		}

		System.out.println(LvarResultado);
		System.out.close();
	}	
	
    /**
     * Probes a TLS server at localhost:50007 with "ping" and exits the whole process with 0 when
     * the reply is "OK". A refused connection, or a closed stream (readLine gives null, so equals
     * throws), is swallowed and 50007 is returned. Any other reply sets the port to "0", which
     * startServer turns into a system-assigned port.
     */
    private static int findRunningServer() throws Exception 
    {
		System.out.println("\n" + AAA_Version.getCopyright() + "\n");
		
        BufferedReader in           = null;
    	PrintWriter    out          = null;
        SSLSocket      socket       = null;
        String         LvarSPort    = "50007";

        if (!LvarSPort.equals("0"))
        {
                try 
                {
                    SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
             	    socket = (SSLSocket)f.createSocket("localhost", Integer.valueOf(LvarSPort).intValue());

                    in     = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    out    = new PrintWriter   (socket.getOutputStream(), true);
                    out.println("ping");
                    String line = in.readLine();
                    if (line.equals("OK"))
                    {
                        System.out.println("El Servicio está en ejecución");
                		System.out.println("Port=" + LvarSPort);
                    	System.exit(0);
                    }
                    LvarSPort = "0";
                } 
                catch(Exception e){
                } 
                finally{
                      if (out    !=null) out.close(); 
                      if (in     !=null) in.close(); 
                      if (socket !=null) socket.close();
                }
        }

        System.out.println("El Servicio está apagado");
        return Integer.valueOf(LvarSPort);
    }
	
    /**
     * Talks to the older service over plain TCP on the port stored in "FirmaDigitalServer.port"
     * (50007 when unset), sends "bye" and prints the single line that comes back. Connection
     * failures are ignored. The finally block resets the preference to "0" even when nothing was
     * listening.
     */
    private static void stopRunningServerAnt() throws Exception 
    {
        BufferedReader in           = null;
    	PrintWriter    out          = null;
        Socket         socket       = null;
        String         LvarSPort    = Server.getPrefs("FirmaDigitalServer.port", "50007");

        if (!LvarSPort.equals("0"))
        {
        	try 
        	{
				socket = new Socket("localhost", Integer.valueOf(LvarSPort).intValue());
				in     = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        		out    = new PrintWriter(socket.getOutputStream(), true);
        		out.println("bye");
        		String line = in.readLine();
        		System.out.println(line);
        	} 
			catch(Exception e){
			} 
			finally{
				 if (out    !=null) out.close(); 
				 if (in     !=null) in.close(); 
				 if (socket !=null) socket.close();
				 Server.putPrefs("FirmaDigitalServer.port", "0");
			}
        }
    }
    
    /**
     * "*" means startServer never stored a port, so nothing is sent. Otherwise it sends "bye",
     * which the worker answers with "Stopping..." after closing the listening socket, and prints
     * that reply. Connection failures are ignored, and the stored port is left unchanged.
     */
    private static void stopRunningServer() throws Exception 
    {
        BufferedReader in           = null;
    	PrintWriter    out          = null;
        SSLSocket      socket       = null;
        String         LvarSPort    = Server.getPrefs("FirmaDigitalServer.SSLport", "*");

        if (!LvarSPort.equals("*"))
        {
        	try 
        	{
   	            SSLSocketFactory f = (SSLSocketFactory) SSLSocketFactory.getDefault();
         	    socket = (SSLSocket)f.createSocket("localhost", Integer.valueOf(LvarSPort).intValue());
	            in     = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        		out    = new PrintWriter(socket.getOutputStream(), true);
        		out.println("bye");
        		String line = in.readLine();
        		System.out.println(line);
        	} 
			catch(Exception e){
			} 
			finally{
				 if (out    !=null) out.close(); 
				 if (in     !=null) in.close(); 
				 if (socket !=null) socket.close();
			}
        }
    }
    
    /**
     * @param pPort Puerto en el que se iniciará el Servicio. (Si da error se asigna al azar).
     * @return Puerto donde se inicio el Servicio;
     * @throws Exception
     */
    private static int startServer(int pPort) throws Exception 
    {
    	// Checks that pPort can be bound by opening and closing a plain ServerSocket. If that
    	// throws, it binds port 0 so the system picks a free port and keeps that number. A pPort
    	// of 0 also yields a system-chosen port on the first attempt.
    	try {
	        ServerSocket s = new ServerSocket(pPort);
	        pPort = s.getLocalPort();
	        s.close();
    	} catch(Exception e){
	        ServerSocket s = new ServerSocket(0);
	        pPort = s.getLocalPort();
	        s.close();
    	}
		String LvarSPort = pPort + "";
		System.out.println("Iniciando Servicio...");
		System.out.println("Port=" + LvarSPort);
      	Server.putPrefs("FirmaDigitalServer.SSLport", LvarSPort);
      	// putPrefs swallows its own errors, so reading the value back is what detects a failed
      	// write and aborts startup.
      	if (!Server.getPrefs("FirmaDigitalServer.SSLport", "*").equals(LvarSPort)) throw new Exception("No se pudo registrar el Puerto del Servidor"); 
    	return pPort;
    }
    
	/**
	 * Lazily opens the user Preferences node for this package, which getPrefs shares. flush pushes
	 * the value to the backing store at once, so a separate later process, such as a "stop" call,
	 * can read it. Any exception is discarded.
	 */
	public static void putPrefs(String pKey, String pValue)
    {
	    if (GvarPrefs==null) GvarPrefs = Preferences.userNodeForPackage(Server.class);
	    try 
	    {
	        GvarPrefs.put(pKey, pValue);
	        GvarPrefs.flush();
	    }
	    catch (Exception e){
	    } 
	}

	public void println(String pString){
		 System.out.println(pString);
	}
	 
	/**
	 * pValue is the default returned when the key is absent; main and the stop methods pass "0",
	 * "50007" or "*" to mark an unset key.
	 */
	public static String getPrefs(String pKey, String pValue){
	    if (GvarPrefs==null) GvarPrefs = Preferences.userNodeForPackage(Server.class);
	    return GvarPrefs.get(pKey, pValue);
	}

    /**
     * ThreadPooledServer
     */
    private static class ThreadPooledServer implements Runnable 
    {
        protected     int          serverPort      = 0;
        protected     SSLServerSocket       serverSocket    = null;
        /**
         * Read and written only through the synchronized isStopped and stop methods on this
         * object, so the accept thread sees the flag that a worker sets.
         */
        protected     boolean      isStopped       = false;
        protected     Thread       runningThread   = null;
        protected     ExecutorService threadPool   = null;
        /**
         * GvarChecksum and GvarChecksumTS are shared by every worker of this server through
         * fnCheck. GvarChecksum holds the jar checksum as text; GvarChecksumTS is a millisecond
         * timestamp compared with the current time.
         */
        protected     String            GvarChecksum   = "0";
        protected     long              GvarChecksumTS = 0L;
        protected     Server          MsgServer     = null;
     
        
        /**
         * The socket is opened inside the constructor, so a port that cannot be bound surfaces as
         * a RuntimeException in main before any thread starts.
         */
        public ThreadPooledServer(int pPort, int pPoolLen, Server pMsgServer) 
        {
            this.serverPort   = pPort;
			this.MsgServer    = pMsgServer;
            this.openServerSocket();
            this.threadPool   = Executors.newFixedThreadPool(pPoolLen);
        }
     
        public void run()
        {
            synchronized(this)
            {
                this.runningThread = Thread.currentThread();
            }
            while(!isStopped())
            {
                SSLSocket clientSocket               = null;
                try 
                {
                    // accept blocks here. When stop closes the server socket, accept throws
                    // IOException; the isStopped check tells that shutdown apart from a real
                    // failure, and a real failure ends the loop by throwing.
                    clientSocket = (SSLSocket)this.serverSocket.accept();
                } 
                catch (IOException e) 
                {
                    if(isStopped()) {
                        System.out.println("Server Stoping can not accept new client connection");
                        break;
                    }
                    throw new RuntimeException("Error accepting client connection", e);
                }
                // Each connection goes to the pool, and from here on the worker owns the socket
                // and closes it.
                this.threadPool.execute(new WorkerRunnable(clientSocket,this,MsgServer));
            }
            // shutdown does not wait for running workers, so the System.exit that follows ends the
            // process even if a request is still in progress.
            this.threadPool.shutdown();
            System.out.println("Server Stopped.") ;
            System.exit(0);
        }
     
     
        private synchronized boolean isStopped() 
        {
            return this.isStopped;
        }
     
        /**
         * Sets the flag before closing the socket, so the accept thread, woken by the close, sees
         * isStopped true and leaves the loop instead of throwing.
         */
        public synchronized void stop()
        {
            this.isStopped = true;
            try 
            {
                this.serverSocket.close();
          } 
          catch (IOException e) 
          {
        	  throw new RuntimeException("Error closing server", e);
          }
        }
     
        /**
         * Relies on the default SSL factory, and so on the key store properties set in main, with
         * a backlog of 50 pending connections.
         */
        private void openServerSocket() 
        {
            try 
            {
                ServerSocketFactory LvarSSF = SSLServerSocketFactory.getDefault();
                this.serverSocket = (SSLServerSocket)LvarSSF.createServerSocket(this.serverPort, 50, InetAddress.getLoopbackAddress()); // solo clientes de esta máquina
            } 
            catch (IOException e) 
            {
            	e.printStackTrace();
            	throw new RuntimeException("Cannot open port " + this.serverPort, e);
            }
        }
    }
    
    
    /**
     * Worker RUnnable
     */
    private static class WorkerRunnable implements Runnable 
    {
        protected     SSLSocket        clientSocket    = null;
        protected     ThreadPooledServer server         = null;
        protected     Server           MsgServer        = null;

        
        public WorkerRunnable(SSLSocket pClientSocket, ThreadPooledServer pServer, Server pMsgServer)
        {
            this.clientSocket = pClientSocket;
            this.server       = pServer;
			this.MsgServer    = pMsgServer;
        }
     
        /**
         * Handles one request per connection: it reads the first line, normalises POST into the
         * GET form, extracts the operation and arguments, runs one dispatch branch and writes the
         * reply. The socket is closed in finally whatever happens.
         */
        public void run() 
        {
            PrintWriter       LvarPW        = null;
            BufferedReader    LvarBR        = null;
            InputStreamReader LvarIS        = null;
            boolean      LvarIsHTTP 	= false;
            try 
            {
                String LvarRespuesta  = "";
                String LvarRespuesta2 = "";
                clientSocket.setEnabledCipherSuites(clientSocket.getSupportedCipherSuites());
                // An explicit handshake makes TLS failures surface here and go to the catch,
                // instead of appearing on the first read.
                clientSocket.startHandshake();

                LvarPW = new PrintWriter(new OutputStreamWriter(clientSocket.getOutputStream(), StandardCharsets.UTF_8), true );
                LvarIS = new InputStreamReader(clientSocket.getInputStream(), "utf-8"); // Rescata des encode UTF-8 format
                
                LvarBR = new BufferedReader(LvarIS);

                long   time   = System.currentTimeMillis();
                // This is either an HTTP request line or, for a local non-web client, the
                // operation name itself, e.g. "ping".
                String LvarOP = LvarBR.readLine();
                String LvarRes= "";
                String LvarArgs= "";
                String[] LvarVArgs = null;


                // Leer contenido de POST
        		if (LvarOP!=null) if (LvarOP.startsWith("POST /"))
        		{
        			final StringBuilder result = new StringBuilder();
        			final StringBuilder data = new StringBuilder();
        			boolean header = false;
        			String line = "";
        			do
        			{
        				// Characters go into result until the accumulated header text ends with
        				// "Content-Length:". After that, result stops changing, so every later
        				// character goes to data. Example: "...Content-Length:
        				// 14\r\n\r\nOP=ping&data=x" leaves data as " 14\r\n\r\nOP=ping&data=x".
        				// Reading stops as soon as ready reports nothing buffered.
        				if (result.toString().endsWith("Content-Length:")) {
        					data.append((char)LvarBR.read());
        				}  else {
        					result.append((char)LvarBR.read());
        				}
        				// continue with the line iteration till no more lines available in the buffer reader
        			} while (LvarBR.ready());
        			
        			
     	            LvarRespuesta  = "Debe revisar los parametros";
        			// The last line of data is the body. "OP=ping&data=x" becomes "GET
        			// /FirmaDigitalServer?OP=ping&data=x HTTP/1.0". With no Content-Length header,
        			// data is empty, and the rebuilt line lacks "?OP=".
        			String[] LvarParams =  data.toString().split("\n");
        			// el cuerpo (OP=..&data=..) va después de los encabezados: se atiende como el GET (la respuesta empieza con su encabezado HTTP)
        			LvarOP = "GET /FirmaDigitalServer?" + LvarParams[LvarParams.length-1].trim() + " HTTP/1.0";
        		}
                // HTTP mode decides whether header lines are written in the reply, and it bars
                // NOWEB operations and "bye".
                LvarIsHTTP = LvarOP!=null && LvarOP.startsWith("GET /");
                // ----------------------------------------------------------------------------------------------------------------------------
                if (LvarOP==null) 
                {
    	            // A client that closes without sending a line gets only the HTTP headers;
    	            // finally still closes the socket.
    	            LvarPW.println("HTTP/1.0 202 OK");
    	            LvarPW.println("Access-Control-Allow-Origin: *");
    	            LvarPW.println("Content-Type: text/html; charset=utf-8");
    	            LvarPW.println("");
    	            return;
                } 
                // ----------------------------------------------------------------------------------------------------------------------------
                if (LvarIsHTTP && LvarOP.startsWith("GET /")) 
                {
                	if (LvarOP.startsWith("GET /FirmaDigitalServer") && LvarOP.contains("?OP=") && LvarOP.contains("&data="))
                	{
                		// 24 is the length of "GET /FirmaDigitalServer?", so the remaining text
                		// starts at OP. Example: "OP=sign&data=abc HTTP/1.0" gives the params
                		// ["OP=sign","data=abc"], the op "sign" and the args "abc". Only the text
                		// between each "=" and the next "=" is kept, and OP must come before data.
                		LvarOP = LvarOP.substring(24);
                		String[] LvarParams =  LvarOP.split(" ")[0].split("&");
                		if (LvarParams[0].split("=")[0].equals("OP")) LvarOP   = LvarParams[0].split("=")[1];
                		if (LvarParams[1].split("=")[0].equals("data")) LvarArgs = LvarParams[1].split("=")[1];
                	}
                	else
     	               LvarRespuesta = "Formato incorrecto";
                }
                // ----------------------------------------------------------------------------------------------------------------------------
                else
                {
	                // Non-web clients send their arguments as a second line. It is read if already
	                // buffered, else after one 200 ms wait, else it is taken as empty.
	                if (LvarBR.ready())
	                {
	                	LvarArgs = LvarBR.readLine(); // Actualmente LvarArgs contiene args separados por 0x1F
	                }
	                else
	                {
	                	Thread.sleep(200);
		                if (LvarBR.ready())
		                {
		                	LvarArgs = LvarBR.readLine(); // Actualmente LvarArgs contiene args separados por 0x1F
		                }
		                else
		                	LvarArgs = "";
	                }
                }
                // Every branch that uses the array reads the decoded, split form; the
                // three-argument calls further down receive the raw LvarArgs string instead.
                LvarVArgs = fnGetArgs(LvarArgs);
                if (LvarIsHTTP && (LvarOP.startsWith("NOWEB/") || LvarOP.equals("bye"))) // una página web no detiene el servicio ni usa las operaciones No Web
                	LvarRespuesta = "Formato incorrecto, operación no es válida '"+LvarOP+"'";
                else
                // ----------------------------------------------------------------------------------------------------------------------------
                if (LvarOP.startsWith("NOWEB/"))
                {                	
                	if (!GvarNoWeb)
                		  LvarRespuesta = "No se ha instalado el FirmaDigitalServer para Clientes No Web: '"+LvarOP+"'";
                	else if (LvarOP.equals("NOWEB/SHUTDOWN"))
	                	  { LvarRespuesta = "Stopping..."; this.server.stop(); }
	               	else if (LvarOP.equals("NOWEB/PING"))
	               		  LvarRespuesta = "OK";
	               	else if (LvarOP.equals("NOWEB/CHKSUM"))
	               		  LvarRespuesta = fnCheck(LvarVArgs);
	               	else if (LvarOP.equals("NOWEB/AUTENTICAR"))
	               	{
	               		// getRespuesta polls every 250 ms until the routine sets a status, so this
	               		// worker blocks until authentication ends. A status other than "OK" makes
	               		// it throw the stored text, which the catch writes back. On "OK", the
	               		// reply is "OK" plus a second line "," followed by the routine's text.
	               		ServerLocalResp LvarResp = new ServerLocalResp();
	               		Autenticacion.mainForServer(LvarVArgs, LvarResp);
	               		LvarRespuesta = LvarResp.getRespuesta();
	               		if (LvarResp.PvarSts.equals("OK"))
	               		{
	               			LvarRespuesta2 = LvarRespuesta;
	               			LvarRespuesta  = "OK";
	               		}
	               	}
	               	else if (LvarOP.equals("NOWEB/FIRMAR"))
	               	{
	               		// Same waiting and reply shape as NOWEB/AUTENTICAR, driven by the signing
	               		// routine.
	               		ServerLocalResp LvarResp = new ServerLocalResp();
	               		FirmarMensaje.mainForServer(LvarVArgs, LvarResp); 
	               		LvarRespuesta = LvarResp.getRespuesta();
	               		if (LvarResp.PvarSts.equals("OK"))
	               		{
	               			LvarRespuesta2 = LvarRespuesta;
	               			LvarRespuesta = "OK";
	               		}
	               	}
                }
                else if (LvarOP.equals("bye"))
                	  { LvarRespuesta = "Stopping..."; this.server.stop(); }
               	else if (LvarOP.equals("ping"))
               		  LvarRespuesta = "OK";
               	else if (LvarOP.equals("check"))
               		  LvarRespuesta = fnCheck(LvarVArgs);
               	else if (LvarOP.equals("login"))
               	{
               		// With a null response object, the reply is "OK" once the call returns,
               		// whatever the routine did, unless it throws.
               		Autenticacion.mainForServer(LvarVArgs, null);
               		LvarRespuesta = "OK";
               	}
               	else if (LvarOP.equals("sign"))
               	{
               		FirmarMensaje.mainForServer(LvarVArgs, null); 
               		LvarRespuesta = "OK";
               	}
	            else if (LvarOP.equals("DocSign"))
               	{
	            	// Starts a separate JVM running FirmarArchivo, with the jar path resolved as
	            	// in main's background branch, and does not wait for it to finish.
	            	String LvarJar = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile()).toPath() + "";
	            	LvarJar = URLDecoder.decode(LvarJar, "UTF-8");
	            	if (!LvarJar.contains("FirmaDigitalServer.jar"))
	            		LvarJar += "/FirmaDigitalServer.jar";
	            	
	            	ProcessBuilder pb = new ProcessBuilder(
							System.getProperty("java.home") + "/bin/java", 
							"-cp", LvarJar,
							"-Djava.net.useSystemProxies=true",
							"com.fd.firmaDigital.FirmarArchivo");
		            pb.start();
		            LvarRespuesta = "OK";
	            }
	            else if (LvarOP.equals("MSG"))
	            	  { FirmarMensaje.mainForServer(LvarVArgs, null); LvarRespuesta = "OK";
	            }
                else
                // ----------------------------------------------------------------------------------------------------------------------------
	            if (LvarOP.equals("DocsSign"))
               	{
               		// The three-argument overloads from here down receive the raw URL-encoded
               		// LvarArgs string, not the split array.
               		FirmarMensaje.mainForServer(LvarArgs, null, true); 
               		LvarRespuesta = "OK";                   		
               	}
               	else if (LvarOP.equals("autentica"))
               	{
               		Autenticacion.mainForServer(LvarArgs, null, true);
               		LvarRespuesta = "OK";
               	}
               	else if (LvarOP.equals("verifyDocsSign"))
               	{
               		LvarRespuesta = Sign_verify.fnVerifyWebfile(LvarArgs);
               	}
                else
            	// ----------------------------------------------------------------------------------------------------------------------------
                // Canales Digitales
                if (LvarOP.contains("signDummy"))
                {
                		FirmarMensaje.mainForServerDummy(LvarArgs, null);
			   		    LvarRespuesta = "OK";                   		
                } 
                else if (LvarOP.contains("authenticateDummy"))
                	{
                		Autenticacion.mainForServerDummy(LvarArgs, null);
			   		    LvarRespuesta = "OK";
   	            }
                else
            	// ----------------------------------------------------------------------------------------------------------------------------
                // Nueva APILocal
	            if (LvarOP.contains("signFile")) {
                    	FirmarMensaje.mainForServer(LvarArgs, null, false);
                    	LvarRespuesta = "OK";
	    		}
	    	    else if (LvarOP.contains("authenticate")) {
    			    	Autenticacion.mainForServer(LvarArgs, null, false);
    			   		LvarRespuesta = "OK";
                }
	            else
            	// ----------------------------------------------------------------------------------------------------------------------------
	            if (LvarOP.contains("signXMLFile")) {
                	FirmarMensaje.mainForServer(LvarArgs, null, false);                    
                	LvarRespuesta = "OK";
	    		}
	            else
	    	    {
	    				// Reached by unknown operation names and by GET lines that failed the
	    				// format check, which keep the whole request line as LvarOP.
	    				LvarRespuesta = "Formato incorrecto, operación no es válida '"+LvarOP+"'";
	    	    }
                
                // Web replies get a minimal HTTP/1.0 header with status 202.
                // "Access-Control-Allow-Origin: *" lets a page from any origin read the body.
                if (LvarIsHTTP){
                    LvarPW.println("HTTP/1.0 202 OK");
                    LvarPW.println("Access-Control-Allow-Origin: *");
                    LvarPW.println("Content-Type: text/html; charset=utf-8");
                    LvarPW.println("");
                }
                LvarPW.println(LvarRespuesta);
                // Only the NOWEB authentication and signing branches fill LvarRespuesta2, so only
                // they produce this second line.
                if (LvarRespuesta2.length()>0) LvarPW.println("," + LvarRespuesta2);
                System.out.println("Request processed: " + time);
            } 
            catch (Exception e) 
            {
                // Any exception, including a failed handshake or a ServerLocalResp status that is
                // not "OK", is answered with its toString. If the handshake failed, LvarPW is
                // still null and the inner catch swallows the resulting NullPointerException.
                e.printStackTrace();
            	try{ 
                    if (LvarIsHTTP){
                        LvarPW.println("HTTP/1.0 202 OK");
            	        LvarPW.println("Access-Control-Allow-Origin: *");
            	        LvarPW.println("Content-Type: text/html; charset=utf-8");
            	        LvarPW.println("");
                    }
            		LvarPW.println(e.toString());
            	} catch(Exception i){}
            } 
            finally 
            {
            	// Each resource is closed only if it was created, and close errors are ignored, so
            	// a request that failed early still releases its socket.
            	if (LvarPW!=null)        LvarPW.flush();          
            	if (LvarPW!=null)        LvarPW.close();
            	try{ if (LvarBR!=null)   LvarBR.close();      } catch(Exception e){}
                try{ if (clientSocket!=null)clientSocket.close();} catch(Exception e){}
             }
        }
        
        /**
         * The whole string is URL-decoded before splitting on the 0x1F unit separator. "a%1Fb"
         * gives ["a","b"], a "+" becomes a space, and "" gives a one-element array holding "".
         */
        private String[] fnGetArgs(String pArgs) throws Exception
        {   // Argumentos separados por 0x1F
        	return( URLDecoder.decode(pArgs, "UTF-8").split("\u001F")); 
        }
        
        /**
         * pArgs[0] feeds the encryption password, pArgs[1] is the expected checksum and pArgs[2]
         * is an optional flag. The jar checksum is recomputed when more than 600000 ms (10 min)
         * have passed since GvarChecksumTS. Fewer than two arguments throws
         * ArrayIndexOutOfBoundsException, which run answers with its text.
         */
        private String fnCheck(String[] pArgs) throws Exception
        {
    		if ((new Date().getTime() - this.server.GvarChecksumTS) > (10*60*1000)) // 10 min
    		{
    			String LvarJar = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().getFile()).toPath() + "";
    	    	LvarJar = URLDecoder.decode(LvarJar, "UTF-8");
    			// When the code is not running from a jar, the checksum is taken from the
    			// installed jar under the user's home instead.
    			if (!LvarJar.contains(".jar"))
    				LvarJar = System.getProperty("user.home") + File.separator + "FirmaDigital" + File.separator + "lib" + File.separator + "FirmaDigitalServer.jar";
    			this.server.GvarChecksum = Checksum.getChecksum(LvarJar)+"";
    		}
    		if (!this.server.GvarChecksum.equals(pArgs[1])) return("El Checksum no corresponde");
    		// Example: with a matching checksum, ["x","123","0"] gets the plain status message.
    		// ["x","123"] or ["x","123","1"] gets "OK," plus the checksum DES-encrypted under the
    		// password "FD" + "x".
    		if (pArgs.length>2 && !pArgs[2].equals("1"))
    			return("OK, El Servicio Local de FirmaDigital está funcionando correctamente");

    		String LvarChecksum = Criptografia.DES_encryptWithPassword(this.server.GvarChecksum, "FD"+pArgs[0]);
        	return("OK,"+LvarChecksum); // 1 LvarRespuesta
        }
    }
}
