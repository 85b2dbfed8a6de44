/*
 * Translates class names between the server (host) side and the client (remote) side, so that a
 * type the server knows under one name can be sent to a client that knows it under another. Map
 * stores name pairs in a static list that every caller shares. The Get*ClassName and Has*ClassName
 * methods search that list in either direction, and they also match a mapped name with a "[]"
 * suffix. Names of simple types, and arrays of them, pass through unchanged and need no pair.
 * GetServerClass goes one step further and turns a client name into a loaded Class, so Map must
 * register a pair before its names can be resolved.
 */
package Communication;

import com.google.common.primitives.Primitives;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class CommunicationClassMapping {
    
    /**
     * Suffix that marks an array name, as in "Foo[]". It is compared and stripped as text, one
     * level at a time.
     */
    public static final String ARRAY_BRACKETS = "[]"; 
    // Если имя класса под которым работает сервер
    // отличается от типа с которым работает клиент, то их можно сопоставить с помощью методов Map
    
    private static final String MAPPING_ERROR_MESSAGE = "Error: Name duplication of class mapping"; 
    private static int __ForNameCounter = 0;
    /**
     * Registered pairs in the order Map added them. Lookups stop at the first match.
     */
    private static final ArrayList<ClassMapping> __classMappings;
    /**
     * Names that need no mapping: primitive names such as "int" and fully qualified class names
     * such as "java.lang.Integer", "java.lang.String", "java.util.Date" and
     * "java.math.BigDecimal".
     */
    private static final ArrayList<String> __simpleTypes;
    private static final Hashtable<String, Class> __NameToClassMap; 
    
    static{
        __simpleTypes = new ArrayList<>();
        
        __simpleTypes.add(String.class.getName());
        __simpleTypes.add(Long.TYPE.getName());
        __simpleTypes.add(Short.TYPE.getName());
        __simpleTypes.add(Integer.TYPE.getName());
        __simpleTypes.add(Byte.TYPE.getName());
        __simpleTypes.add(Double.TYPE.getName());
        __simpleTypes.add(Float.TYPE.getName());
        __simpleTypes.add(Date.class.getName());
        __simpleTypes.add(BigDecimal.class.getName());
        __simpleTypes.add(Character.TYPE.getName());
        __simpleTypes.add(Boolean.TYPE.getName());
        __simpleTypes.add(Long.class.getName());
        __simpleTypes.add(Short.class.getName());
        __simpleTypes.add(Integer.class.getName());
        __simpleTypes.add(Byte.class.getName());
        __simpleTypes.add(Double.class.getName());
        __simpleTypes.add(Float.class.getName());
        __simpleTypes.add(Character.class.getName());
        __simpleTypes.add(Boolean.class.getName());        
        
        __classMappings = new ArrayList<>();        
        __NameToClassMap = new Hashtable<>();        
    }
    
    /**
     * Rejects a new pair if either name already appears on either side of any existing pair, so
     * each name has at most one partner and lookups in both directions are unambiguous. Example:
     * after Map("A", "B"), Map("B", "C") throws because "B" is already used as a remote name.
     */
    public static void Map(String serverName, String clientName) throws CommunicationException {
        
        for(ClassMapping classMapping : __classMappings){
            if (classMapping.HostName().equals(serverName) || classMapping.RemoteName().equals(serverName)){
                throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - '" + serverName + "'");
            }
            if (classMapping.RemoteName().equals(clientName) || classMapping.HostName().equals(clientName)){
                throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - '" + clientName + "'");                
            }
        }

        ClassMapping newMapping = new ClassMapping(serverName, clientName);
        __classMappings.add(newMapping);
    }
    
    /**
     * Returns the name unchanged for simple types and arrays of them, as GetClientClassName does,
     * otherwise the mapped server name, or null when no mapping matches.
     */
    public static String GetServerClassName(String clientClassName) {
        
        if (clientClassName == null || clientClassName.length() == 0){
            throw new IllegalArgumentException("clientClassName");
        }
        
        String result = null;
        
        // Simple names and their arrays are returned as given, so "int[]" comes back as "int[]".
        if (IsArrayOfSimpleType(clientClassName) || IsSimpleType(clientClassName)){
            return clientClassName;
        }
                
        // Each pair is tested first for an exact remote name, then for the remote name plus "[]".
        // With the pair ("srv.Foo", "Foo"), the input "Foo[]" yields "srv.Foo[]". "Foo[][]"
        // matches nothing and yields null.
        for(ClassMapping classMapping : __classMappings){
            
            if (classMapping.RemoteName().equals(clientClassName)){
                result = classMapping.HostName();
                break;
            }
            
            String arrayClassName = classMapping.RemoteName() + ARRAY_BRACKETS;
            if (arrayClassName.equals(clientClassName)){
                result = classMapping.HostName() + ARRAY_BRACKETS;
                break;
            }
        }

        return result;
    }    

    /**
     * Mirror of GetServerClassName: it matches host names and returns the paired remote name,
     * adding "[]" when the input had one.
     */
    public static String GetClientClassName(String serverClassName) {
        
        if (serverClassName == null || serverClassName.length() == 0){
            throw new IllegalArgumentException("serverClassName");
        }
        
        String result = null;
        
        if (IsArrayOfSimpleType(serverClassName) || IsSimpleType(serverClassName)){
            return serverClassName;
        }
                
        for(ClassMapping classMapping : __classMappings){
            
            if (classMapping.HostName().equals(serverClassName)){
                result = classMapping.RemoteName();
                break;
            }
            
            String arrayClassName = classMapping.HostName() + ARRAY_BRACKETS;
            if (arrayClassName.equals(serverClassName)){
                result = classMapping.RemoteName() + ARRAY_BRACKETS;
                break;
            }
        }

        return result;
    }    
    
    /**
     * Applies the same tests as GetServerClassName but only reports whether a match exists.
     */
    public static boolean HasClientClassName(String clientClassName){   
        
        if (clientClassName == null || clientClassName.length() == 0){
            throw new IllegalArgumentException("clientClassName");
        }
    
        if (IsSimpleType(clientClassName) || IsArrayOfSimpleType(clientClassName)){
            return true;
        }        
        
        for(ClassMapping classMapping : __classMappings){
            
            String arrayClassMapping = classMapping.RemoteName() + ARRAY_BRACKETS;
            if (classMapping.RemoteName().equals(clientClassName) || arrayClassMapping.equals(clientClassName)){
                return true;
            }
        }

        return false;
        
    }
    
    /**
     * Applies the same tests as GetClientClassName but only reports whether a match exists.
     */
    public static boolean HasServerClassName(String serverClassName){   
        
        if (serverClassName == null || serverClassName.length() == 0){
            throw new IllegalArgumentException("serverClassName");
        }
    
        if (IsSimpleType(serverClassName) || IsArrayOfSimpleType(serverClassName)){
            return true;
        }        
        
        for(ClassMapping classMapping : __classMappings){
            
            String arrayClassMapping = classMapping.HostName() + ARRAY_BRACKETS;
            if (classMapping.HostName().equals(serverClassName) || arrayClassMapping.equals(serverClassName)){
                return true;
            }
        }

        return false;
        
    }    
    
    /**
     * True only for subclasses of Number, such as Integer or BigDecimal. It is false for String,
     * Date, Boolean and primitive classes such as int.class, unlike the name-based overload.
     */
    public static boolean IsSimpleType(Class type) {
        if (type == null){
            throw new IllegalArgumentException("type");
        }
        return Number.class.isAssignableFrom(type);
    }

    public static boolean IsSimpleType(String typeName) {
        
        if (typeName == null || typeName.length() == 0){
            throw new IllegalArgumentException("typeName");
        }        
        
        // Exact text match, so "java.lang.String" is true but "String" is false.
        return __simpleTypes.contains(typeName);
    }
    
    public static boolean IsArrayOfSimpleType(String typeName){
        
        if (typeName == null || typeName.length() == 0){
            throw new IllegalArgumentException("typeName");
        }        
        
        if (!typeName.endsWith(ARRAY_BRACKETS)){
            return false;
        }
        
        // Strips exactly one "[]". "int[]" becomes "int" and gives true, while "int[][]" becomes
        // "int[]" and gives false. The bare input "[]" becomes an empty string, which makes
        // IsSimpleType throw.
        typeName = typeName.substring(0, typeName.length() - ARRAY_BRACKETS.length());
        
        return IsSimpleType(typeName);
    }

    public static boolean IsObjectType(Class type) {
        if (type == null){
            throw new IllegalArgumentException("type");
        }
        // True for non-array class types that are not in the simple-name list, not String and not
        // an enum. A user class gives true, "java.lang.Integer" is excluded through the name list,
        // and int.class fails the Object check.
        if (Object.class.isAssignableFrom(type) && !type.isArray() && !IsSimpleType(type.getName()) && !String.class.isAssignableFrom(type) 
            && !Enum.class.isAssignableFrom(type)){
            return true;
        }
        return false;
    }
    
    /**
     * One "[]" is stripped first, so the element class is returned, not the array class. After
     * translation, primitive names such as "int" are matched against Guava's primitive classes,
     * because Class.forName cannot load them by name.
     */
    public static Class GetServerClass(String clientClassName) throws ClassNotFoundException {
        if (clientClassName == null || clientClassName.length() == 0){
            throw new IllegalArgumentException("clientClassName");
        }
        if (clientClassName.endsWith(ARRAY_BRACKETS)){
            clientClassName = clientClassName.substring(0, clientClassName.length() - ARRAY_BRACKETS.length());
        }
        
        String className = GetServerClassName(clientClassName);
        for (Class primitiveType : Primitives.allPrimitiveTypes()){
            if (primitiveType.getName().equals(className)){
                return primitiveType;
            }
        }
        return Class.forName(className);
        
    }    

}
