/*
 * Applies a reversible character transform to command strings. Encode XORs each character with 5
 * and then reverses the string, and Decode undoes these steps in the opposite order, so
 * Decode(Encode(s)) returns s. Each method remembers its results per input string in its own
 * static table, so a repeated string is computed only once.
 */
package Communication;

import java.util.Hashtable;

class Crypter {

    private static final int __PreKey = 5;
    private static final Hashtable<String, String> __EncryptedCommandMap; 
    private static final Hashtable<String, String> __DecryptedCommandMap;

    static{
        __EncryptedCommandMap = new Hashtable<>();
        __DecryptedCommandMap = new Hashtable<>();
    }

    static final String Encode(String text) {
        
        if (text == null){
            throw new IllegalArgumentException("text");
        }        

        String result = __EncryptedCommandMap.get(text);

        if (result != null) {
            return result;
        }
        StringBuffer resultSb = new StringBuffer(text);

        for (int i = 0; i < resultSb.length(); i++) {
            // Example: for "ab", 'a' XOR 5 is 'd' and 'b' XOR 5 is 'g', giving "dg", which
            // reverses to "gd".
            char c = (char) (resultSb.charAt(i) ^ __PreKey);
            resultSb.setCharAt(i, c);
        }

        resultSb = resultSb.reverse();
        result = resultSb.toString();

        __EncryptedCommandMap.put(text, result);
        return result;
    }

    static final String Decode(String text) {
        
        if (text == null){
            throw new IllegalArgumentException("text");
        }                

        String result = __DecryptedCommandMap.get(text);

        if (result != null) {
            return result;
        }
        StringBuffer resultSb = new StringBuffer(text);

        resultSb = resultSb.reverse();

        for (int i = 0; i < resultSb.length(); i++) {
            char c = (char) (resultSb.charAt(i) ^ __PreKey);
            resultSb.setCharAt(i, c);
        }

        result = resultSb.toString();

        __DecryptedCommandMap.put(text, result);

        return result;
    }
}
