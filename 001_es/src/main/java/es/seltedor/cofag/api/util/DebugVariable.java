package es.seltedor.cofag.api.util;

/**
 * getDebugInfo always returns a string; null gives "NULL", and any other value gives only its
 * class.
 */
public class DebugVariable {
    /**
     * Custom method to obtain memory object data in a human way.
     * In any case return a string result.
     */
    public static String getDebugInfo(Object val) {
        if (val == null) {
            return "NULL";
        }
        
        String info = "";
        
        // Throwable is caught so that the method never throws.
        try {
            info += "Class: " + val.getClass();
        } catch (Throwable e) {
            info += "Exception: " + e.getClass() + " : " + e.getMessage();
        }
        
        return info;
    }
}
