package com.fd.firmaDigital;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Captura una salida (estándar o de errores) generada por un programa remoto
 * para evitar que el buffer del proceso se llene.
 */
class RemoteProgramOutputs extends Thread {

    InputStream input;
    String type;
    boolean initial = true;
    boolean visualize;
    boolean pendingDot;
    StringBuffer buffer = new StringBuffer("");
    
    RemoteProgramOutputs(InputStream input, String type, boolean visualize) {
        this.input = input;
        this.type = type;
        this.visualize = visualize;
    }

    /**
     * Marks that a progress dot was printed, so the next output line starts on a new line
     */
    public void setPunto() {
        // Called from the waiting thread while the reader thread reads the flag, so the new line
        // can come one line late.
        pendingDot=true;
    }
  
    /** 
     * Returns the remote program output buffer
     *@param lenOutputs Number of positions (0 for all) allocated to the output of the remote program
     */ 
    public String toString(int lenOutputs) {
        // A limit of zero returns the whole buffer; a negative limit makes substring throw.
        if (buffer==null || buffer.length()==0) return "";
        if (lenOutputs == 0 || buffer.length()<=lenOutputs) 
            return buffer.toString();
        // The note reports the limit, not the actual length; for example 600 captured characters
        // with a limit of 512 keep 512 and say "more than 512".
        return 
          buffer.substring(0, lenOutputs)+
          "\n(existen más de "+lenOutputs+" caracteres de salida)";
    }

    @Override
    public void run() {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String line=null;
            while ((line = br.readLine()) != null) {
                if (visualize) {
                    if (pendingDot) {
                        System.out.println();
                        pendingDot = false;
                    }
                    System.out.println(type + ":" + line);
                }
                // A newline is appended after every line read, so the original line endings are
                // normalised to a single newline.
                buffer.append(line).append("\n");
            }
        } catch (IOException ioe) {
            // A read error ends capture; whatever was buffered up to that point stays available.
            ioe.printStackTrace();
        }
    }
    
}
