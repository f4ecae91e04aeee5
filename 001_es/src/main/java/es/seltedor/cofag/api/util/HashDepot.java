/*
 * Builds a fixed lookup table, once when the class loads, that maps Windows release names (service
 * pack variants included) to short code strings. Callers read sisOp directly; as a raw HashMap,
 * get returns Object and needs a cast to String, and a name not in the table gives null.
 */
package es.seltedor.cofag.api.util;

import java.util.HashMap;

/**
 * Clase con los códigos de sistemas operativos.
 *
 */
public class HashDepot {

    /**
     * Lookups go through String.equals, so a key must match the full name exactly, case and
     * spacing included.
     */
    public static HashMap sisOp = new HashMap();

    /*
     * Códigos de sistemas operativos
     */
    static{
        // Every key here is distinct; putting the same key again would replace its earlier code.
        sisOp.put("Windows 2000", "w2");
        sisOp.put("Windows 2000 + Service Pack 1", "w2sp1");
        sisOp.put("Windows 2000 + Service Pack 2", "w2sp2");
        sisOp.put("Windows 2000 + Service Pack 3", "w2sp3");
        sisOp.put("Windows 2000 + Service Pack 4", "w2sp4");
        sisOp.put("Windows XP", "xp");
        sisOp.put("Windows XP with Service Pack 1 (SP1)", "xpsp1");
        sisOp.put("Windows XP with Service Pack 2 (SP2)", "xpsp2");
        sisOp.put("Windows XP with Service Pack 3 (SP3)", "xpsp3");
        sisOp.put("Windows Server 2003", "s3");
        sisOp.put("Windows Server 2003 with Service Pack 1 (SP1)", "s3sp1");
        sisOp.put("Windows Server 2003 with Service Pack 2 (SP2)", "s3sp2");
        sisOp.put("Windows Vista", "wv");
        sisOp.put("Windows Vista with Service Pack 1 (SP1)", "wvsp1");
        sisOp.put("Windows Vista with Service Pack 2 (SP2)", "wvsp2");
        sisOp.put("Windows Server 2008", "s8");
        sisOp.put("Windows Server 2008 with Service Pack 2 (SP2)", "s8sp2");
        sisOp.put("Windows Server 2008 R2", "s8r2");
        sisOp.put("Windows 7", "w7");
    }
    
}
