/*
 * Sends HTTP GET or POST requests to one servlet URL and returns the response body as a stream.
 * Each send method first tries to assert network permission through com.ms.security.PolicyEngine.
 * If that class or call fails, it opens the connection (GET) or the request output stream (POST)
 * inside AccessController.doPrivileged instead. GET turns Properties into a URL-encoded query
 * string, form POST writes them as the body, and object POST sends a serialized object. The
 * connection, output streams, target URL and debug flag sit in fields that each call overwrites,
 * so they only describe the latest request.
 */
import com.ms.security.PermissionID;
import com.ms.security.PolicyEngine;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class TrivantisSignedHttp {
    // Information needed to make HTTP requests

    URL servlet = null;

    String args = null;

    /**
     * True until the PolicyEngine assert succeeds; after that it stays false, so later GET and
     * form POST calls skip both the assert and doPrivileged.
     */
    boolean bGetPermission = true;

    /**
     * Replaced on every send; the anonymous privileged actions read and write it, which is why it
     * is a field rather than a local.
     */
    URLConnection con = null;

    DataOutputStream out = null;

    ObjectOutputStream outObj = null;

    // Debug
    boolean bDebugFlag = false; 

    /**
     * The full GET target (servlet plus query string), kept in a field so the privileged action
     * below can reach it.
     */
    URL url = null;

    // Constructor
    public TrivantisSignedHttp(URL servlet) {
        this.servlet = servlet;

    }

    public InputStream sendGetMessage(boolean bDebugFlag) throws java.io.IOException, java.lang.SecurityException {
        return sendGetMessage(null, bDebugFlag);

    }

    public InputStream sendGetMessage(Properties argsToGetMessage, boolean bDebugFlag)
    throws java.io.IOException, java.lang.SecurityException 
    {
       String argString = ""; 
       this.bDebugFlag = bDebugFlag;

       if (argsToGetMessage != null) {
            // For Properties {a=1, b=2} this yields "?a=1&b=2", in whatever order propertyNames
            // enumerates the keys.
            argString = "?"+ toEncodedString(argsToGetMessage);
            if (this.bDebugFlag)
               System.out.println("ArgString [" + argString + "]");
       }

       // Java 1
       if (bGetPermission) {
            try {
                 if (this.bDebugFlag) System.out.println("Checking for com.ms.security.PolicyEngine ... ");
                 if (Class.forName("com.ms.security.PolicyEngine") != null) {
                      if (this.bDebugFlag) System.out.println("  Try to assertPermission for NETIO ... ");
                      // Cleared before the assert so that, if the assert throws, the catch puts it
                      // back to true; Class.forName throws rather than returning null when the
                      // class is absent, so that case also lands in the catch.
                      bGetPermission = false;
                      PolicyEngine.assertPermission(PermissionID.NETIO);
                 }
            } catch(Throwable t) {
                 bGetPermission = true;
                 if (this.bDebugFlag) System.out.println("  Permission failed ... " + t.toString());
            }
       }

       this.url = new URL(this.servlet.toExternalForm() + argString);

       // Java 2
       if (bGetPermission) {
         // Exceptions inside run are only printed when debugging, not rethrown, so con keeps
         // whatever value it held before.
         java.security.AccessController.doPrivileged(
            new java.security.PrivilegedAction() {
                public Object run() {
                    try {
                       if (bDebugFlag) System.out.println("Try Java 2 Security Model - AccessController doPrivileged");
                       con = url.openConnection();
                    } catch (java.lang.Exception e) {
                       if (bDebugFlag) System.out.println("  doPrivileged exception " + e.toString());
                    } 
                    return null;
                }
         });
       } else {
        con = url.openConnection();
       }

       // Caching is turned off so every call reaches the servlet instead of reusing a cached
       // response.
       con.setUseCaches(false);

       // Getting the input stream sends the request and waits for the response; the caller reads
       // the servlet's reply from it.
       return con.getInputStream();
    }
   
    public InputStream sendPostMessage(boolean bDebugFlag) throws java.io.IOException, java.lang.SecurityException {
        return sendPostMessage(null,bDebugFlag );
    }

    public InputStream sendPostMessage(Properties argsToPostMessage, boolean bDebugFlag) 
    throws java.io.IOException, java.lang.SecurityException
    {
       this.bDebugFlag = bDebugFlag;

       // Java 1
       if (bGetPermission) {
            try {
                 if (this.bDebugFlag) System.out.println("Checking for com.ms.security.PolicyEngine ... ");
                 if (Class.forName("com.ms.security.PolicyEngine") != null) {
                      if (this.bDebugFlag) System.out.println("  Try to assertPermission for NETIO ... ");
                      bGetPermission = false;
                      PolicyEngine.assertPermission(PermissionID.NETIO);
                 }
            } catch(Throwable t) {
                 if (this.bDebugFlag) System.out.println("  Permission failed ... " + t.toString());
                 bGetPermission = true;
            }
       }

       String argString = "";
       if (argsToPostMessage != null) {
            argString = toEncodedString(argsToPostMessage);
            if (this.bDebugFlag)
               System.out.println("ArgString [" + argString + "]");
       }

       // Only getOutputStream is wrapped in the privileged block below; the connection is opened
       // and configured outside it.
       con = servlet.openConnection();
       con.setDoInput(true);
       con.setDoOutput(true);
       con.setUseCaches(false);
       // Matches the key=value&key=value body produced by toEncodedString.
       con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

       // Java 2
       if (bGetPermission) {
          try {
            java.security.AccessController.doPrivileged(
               new java.security.PrivilegedExceptionAction() {
               public Object run() throws java.io.IOException {
                 try {
                     if (bDebugFlag) System.out.println("Try Java 2 Security Model - AccessController doPrivileged");
                     out = new DataOutputStream(con.getOutputStream());
                  } catch (java.lang.Exception e) {
                     if (bDebugFlag) System.out.println("  doPrivileged exception " + e.toString());
                     throw e;
                  }
                  return null;
            }});
          } catch (java.security.PrivilegedActionException e) {
            // PrivilegedActionException wraps the checked exception thrown by run; since run only
            // throws IOException, the cast restores the original exception for the caller.
            throw (java.io.IOException) e.getException();
          }
       } else {
            out = new DataOutputStream(con.getOutputStream());
       }

       // writeBytes keeps only the low eight bits of each char, which matches the percent-encoded
       // ASCII that URLEncoder produces.
       out.writeBytes(argString);

       out.flush();
       // Closing the output ends the request body, so the response can be read next.
       out.close();

       return con.getInputStream();
    }

    public InputStream sendPostMessage(Serializable object, boolean bDebugFlag)
    throws java.io.IOException
    {
       // This local shadows the field, so object posts retry the permission step on every call and
       // never change the shared flag.
       boolean bGetPermission = true;
       this.bDebugFlag = bDebugFlag;

       if(bGetPermission){
        try{
          if (this.bDebugFlag) System.out.println("Checking for com.ms.security.PolicyEngine ... ");
          if(Class.forName("com.ms.security.PolicyEngine") != null){
              if (this.bDebugFlag) System.out.println("  Try to assertPermission for NETIO ... ");
              bGetPermission = false;
              PolicyEngine.assertPermission(PermissionID.NETIO);
          }
        }catch(Throwable t){
          bGetPermission = true;
          if (this.bDebugFlag) System.out.println("  Permission failed ... " + t.toString());
        }//catch
       }//if

       con = this.servlet.openConnection();
       con.setDoInput(true);
       con.setDoOutput(true);
       con.setUseCaches(false);
       // Names the object's runtime class, e.g. java-internal/java.lang.String; a null object
       // throws NullPointerException here, before any data is sent.
       con.setRequestProperty("Content-Type", "java-internal/" + object.getClass().getName());

       if(bGetPermission){
          try{
            java.security.AccessController.doPrivileged(
               new java.security.PrivilegedExceptionAction() {
               public Object run() throws java.io.IOException {
                 try{
                     if (bDebugFlag) System.out.println("Try Java 2 Security Model - AccessController doPrivileged");
                     outObj = new ObjectOutputStream(con.getOutputStream());
                  }catch(java.lang.Exception e){
                      if (bDebugFlag) System.out.println("  doPrivileged exception " + e.toString());
                      throw e;
                  }
                      return null;
            }});
          }catch(java.security.PrivilegedActionException e){
            throw (java.io.IOException) e.getException();
          }
        } else {
            outObj = new ObjectOutputStream(con.getOutputStream());
        }

       // The whole object graph must be Serializable, or writeObject throws
       // NotSerializableException.
       outObj.writeObject(object);

       outObj.flush();
       outObj.close();
       return con.getInputStream();
    }

    /**
     * Builds key=value pairs joined by "&"; empty Properties give an empty string.
     */
    private String toEncodedString(Properties argsToPostMessage)
    {
       // Construct data
       StringBuffer buff = new StringBuffer();

       java.util.Enumeration e = argsToPostMessage.propertyNames();
       while(e.hasMoreElements()) {
             // propertyNames also yields keys from the Properties defaults, and the cast assumes
             // every key is a String.
             String key = (String) e.nextElement();
             String value = argsToPostMessage.getProperty(key);

             try {
                // For example, name="a b" becomes "name=a+b", because URLEncoder turns spaces into
                // "+".
                buff.append(java.net.URLEncoder.encode(key, "UTF-8") + "=" + java.net.URLEncoder.encode(value, "UTF-8"));
             } catch (java.io.UnsupportedEncodingException utf8e) {
                try {
                   buff.append(java.net.URLEncoder.encode(key, "US-ASCII") + "=" + java.net.URLEncoder.encode(value, "US-ASCII"));
                } catch (Exception uase) {
                        // if URLEncode fails then just send unencoded parms
                   buff.append(key + "=" + value);
                }
             } catch (Exception eeError) { // Catch exceptions other than unsupported character encoding
                   // The pair is appended without any encoding.
                   buff.append(key + "=" + value);
             }

             // The separator is added only when another key follows, so there is no trailing "&".
             if(e.hasMoreElements()) buff.append("&");
       }
       return buff.toString();
    }

}
