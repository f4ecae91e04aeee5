package es.seltedor.cofag.api.util;

/**
 * log is shared by all callers. Each call to find resets it, so getLastLog returns only the report
 * from the latest call.
 */
public class ApiFindCharsInString {
    private static String log = "";
    
    /**
     * @param str String for search in
     * @param chArray Array of special characters for search
     * @return count of special characters in str
     */
    public static int find (String str, char[] chArray) {
        int cnt=0;
        log = "";
        
        for(char ch : chArray) {
            // Only the first occurrence of each character counts. A character repeated in chArray
            // is counted once per repetition.
            int ix = str.indexOf(ch);
            if (ix != -1) {
                
                // This takes up to 5 characters before ix and 4 from ix onward (the end is
                // exclusive). For example, ix 10 gives substring(5,15). The end is capped at
                // length, so in "abc" with ix 2 the quote is "abc".
                int fromIx=ix-5, toIx=ix+5;
                fromIx = (fromIx>0) ? fromIx : 0;
                toIx = (toIx < str.length()) ? toIx : str.length();
                
                String quote="";
                try {
                    quote = str.substring(fromIx, toIx);
                } catch (Exception e) {
                    // Show the exception string instead of break execution
                    quote = "Warning: " + e.getMessage();
                }
                
                log = log + "Found '" + ch +
                        "' (" + Character.getName(ch) +
                        ") in position " + ix +
                        " context= '" + quote + "'\n";
                cnt++;
            }
        }
        
        return cnt;
    }
    
    
    /**
     * @return last log string
     */
    public static String getLastLog () {
        return log;
    }
    
}
