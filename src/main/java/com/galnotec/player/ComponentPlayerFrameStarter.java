/*
 * Starts a second Java process that runs the jar or directory this class was loaded from, passing
 * fixed decoded options and then the caller's arguments. main creates an instance, and its
 * constructor finds the code with getCodeLocation, builds the argument list in a Vector and hands
 * it to callJavaExec. callJavaExec adds the java executable in front and one decoded token at the
 * end, then calls Runtime.exec. Exceptions are printed and swallowed.
 */
package com.galnotec.player;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Vector;

public class ComponentPlayerFrameStarter {
    public ComponentPlayerFrameStarter(String[] args) {
        try {
            // getCodeLocation can return null, so getAbsolutePath then throws and the catch below
            // prints the trace without launching anything.
            String strLocalPlayerJar = ComponentPlayerFrameStarter.getCodeLocation(this.getClass()).getAbsolutePath();
            Vector v = new Vector();
            v.addElement(decodeXor(""));
            v.addElement(decodeXor(""));
            v.addElement(decodeXor(""));
            if (isWindows()) {
                v.addElement("" + strLocalPlayerJar + "");
            } else {
                v.addElement(strLocalPlayerJar);
            }
            v.addElement(decodeXor(""));
            // A null args array adds nothing, so only the fixed options are passed.
            if (args != null) {
                for (int i = 0; i < args.length; i++){
                    v.addElement(args[i]);
                }
            }
            String[] args2 = new String[v.size()];
            v.copyInto(args2);
            callJavaExec(args2);
        }
        catch (Exception e) {e.printStackTrace();}
    }
    private static boolean isWindows()
    {
        String os = System.getProperty(decodeXor(""));
        // A missing property makes toLowerCase throw, and the exception reaches the constructor's
        // catch.
        return os.toLowerCase().indexOf(decodeXor("")) !=-1;
    }
    /*
     * This method calls java through a secondary process with the given
     * arguments
     */
    public static void callJavaExec(String args[]) {
        try {
            // use a secondary process to call java
            String[] varr = new String[args.length + 2];
            System.arraycopy(args, 0, varr, 1, args.length);
            String javaBin = System.getProperty(decodeXor("")) + File.separator + decodeXor("")
                + File.separator + decodeXor("");
            varr[0] = javaBin;
            varr[varr.length - 1] = decodeXor("");
            // exec does not wait for the child, and the child's output streams are never read.
            Runtime.getRuntime().exec(varr);
            for (int i = 0; i < varr.length; i++) {
                System.out.println(varr[i] + " " );
            }

            // The file is built only to print its path, and nothing checks that it exists.
            File f = new File(System.getProperty(decodeXor("")),
                    decodeXor(""));
            System.out.println(decodeXor("") + f.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private static File getCodeLocation(Class clazz) {
        try {
            URL url = clazz.getProtectionDomain().getCodeSource().getLocation();
            String urlString = url.toString();
            // A jar URL is first reduced to the URL of the jar file itself; replaceAll below
            // treats its pattern as a regex.
            if (urlString.startsWith(decodeXor(""))) {
                url = ((JarURLConnection) url.openConnection()).getJarFileURL();
                urlString = url.toString();
            }
            if (urlString.startsWith(decodeXor(""))) {
                String filePath = url.getFile().replaceAll(decodeXor(""), " ");
                return new File(filePath);
            } else {
                return new File(url.toString().replaceAll(decodeXor(""), " "));
            }

        } catch (Exception e) {e.printStackTrace();}
        // Reached only after an exception was caught.
        return null;
    }
    public static void main(String[] args)
    {
        new ComponentPlayerFrameStarter(args);
    }

    // Xor Encryption Decryption
    private static String decodeXor(String sn) {
        // Each char is XORed with one of five keys chosen by index mod 5, so index 7 uses key 20;
        // applying it twice restores the input.
        char[] cArr = sn.toCharArray();
        int len = cArr.length;
        // Simple Xor
        for (int n = 0; n < len; n++) {
            switch(n % 5)
            {
                case 0:
                    cArr[n] = (char) (cArr[n] ^ 40);
                    break;
                case 1:
                    cArr[n] = (char) (cArr[n] ^ 113);
                    break;
                case 2:
                    cArr[n] = (char) (cArr[n] ^ 20);
                    break;
                case 3:
                    cArr[n] = (char) (cArr[n] ^ 31);
                    break;
                default:
                    cArr[n] = (char) (cArr[n] ^ 1);
                    break;
            }

        }
        return new String(cArr);
    }
}
