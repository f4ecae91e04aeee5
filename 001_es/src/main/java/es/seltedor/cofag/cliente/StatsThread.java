/*
 * Builds average timing reports per request type from logs/tiempos.log for three windows: today
 * plus the previous 29 days, today plus the previous 6 days, and today alone. stats parses the
 * file once per window through getEventVOFromTransactions, which cuts the log into events between
 * start and end markers and turns each into an EventVO with createVO. createGlobalStat then groups
 * the events by type, and createSingleStat formats one block of averages for each type. The
 * results are read through the getters. cierra becomes true only once all three strings are set,
 * including when the file is missing or empty, so callers should check it or join the thread
 * first.
 */
package es.seltedor.cofag.cliente;

import es.seltedor.cofag.api.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class StatsThread extends Thread {

    private static final String RUTA_TRANSACTIONS = "logs/tiempos.log";

    /**
     * The pattern is exactly 24 characters long, which matches the substring(0, 24) timestamp cuts
     * below; MMM uses the default locale's month abbreviations.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss,SSS");

    boolean cierra = false;

    /**
     * These stay empty until stats finishes.
     */
    private String dataMes = "", dataSemana = "", dataDia = "";

    public StatsThread() {

    }

    public void run() {
        stats();
    }

    public String getDataMes() {
        return dataMes;
    }

    public String getDataSemana() {
        return dataSemana;
    }

    public String getDataDia() {
        return dataDia;
    }

    private void stats() {

        String fileContents = Util.readFile2(RUTA_TRANSACTIONS);
        if (fileContents == null || fileContents.isEmpty()) {
            dataMes = "No se ha podido recuperar el fichero de transacciones o esta vacio\n";
            dataSemana = "No se ha podido recuperar el fichero de transacciones o esta vacio\n";
            dataDia = "No se ha podido recuperar el fichero de transacciones o esta vacio\n";
            cierra = true;
            return;
        }

        // Each window splits and scans the whole file again.
        ArrayList<EventVO> arrMes = getEventVOFromTransactions(fileContents, 29);
        ArrayList<EventVO> arrSemana = getEventVOFromTransactions(fileContents, 6);
        ArrayList<EventVO> arrDia = getEventVOFromTransactions(fileContents, 0);

        dataMes = createGlobalStat(arrMes);
        dataSemana = createGlobalStat(arrSemana);
        dataDia = createGlobalStat(arrDia);

        cierra = true;
    }

    /**
     * The cutoff is today's midnight minus retraso days; for example, 6 gives midnight six days
     * ago, which covers seven calendar days. Lines are skipped until the first one whose leading
     * timestamp is at or after the cutoff, including lines that are short or fail to parse. After
     * that the date is no longer checked, so the log's order alone decides what is included.
     */
    private ArrayList<EventVO> getEventVOFromTransactions(String fileContents, int retraso) {
        ArrayList<EventVO> arr = new ArrayList<EventVO>();
        String[] splits = fileContents.split("\\n");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        System.out.println("PRE{" + retraso + " } -----> " + new Date(cal.getTimeInMillis()));
        cal.add(Calendar.DAY_OF_YEAR, -retraso);
        System.out.println("{" + retraso + " } -----> " + new Date(cal.getTimeInMillis()));
        boolean checkFirst = true;
        ArrayList<String> itemData = new ArrayList<String>();
        for (int i = 0; i < splits.length; i++) {
            if (checkFirst) {
                try {
                    String cabecera = null;
                    Date d = null;
                    cabecera = splits[i].substring(0, 24);
                    d = sdf.parse(cabecera);
                    System.out.println("[" + sdf.format(d) + "][" + sdf.format(new Date(cal.getTimeInMillis())) + "]");
                    if (d.getTime() < cal.getTimeInMillis()) {
                        continue;
                    } else {
                        checkFirst = false;
                    }
                } catch (Exception e) {
                    System.out.println(e);
                    continue;
                }
            }
            // A start marker clears the buffer and an end marker turns the buffered lines into an
            // event. Every other line is buffered.
            if (splits[i].indexOf("COMIENZO DEL EVENTO") != -1) {
                itemData.clear();
            } else if (splits[i].indexOf("FIN DEL EVENTO") != -1) {
                EventVO event = createVO(itemData);
                if (event != null) {
                    arr.add(event);
                }
            } else {
                itemData.add(splits[i]);
            }
        }
        return arr;
    }

    /**
     * The first buffered line gives the start date. Each line is then matched against the keywords
     * in order, and only the first match is used. For example, "Peticion: ALTA_X" gives the type
     * ALTA, the text between "Peticion: " and the first underscore. An empty list, a bad date or a
     * bad number is logged and returns null, so the event is dropped.
     */
    private EventVO createVO(ArrayList<String> itemData) {
        if (itemData == null) {
            return null;
        }
        try {
            EventVO evo = new EventVO();
            String raw = itemData.get(0);
            Date d = null;
            String fechaTexto = raw.substring(0, 24);
            d = sdf.parse(fechaTexto);
            evo.setFechaInicio(d);
            for (String str : itemData) {
                System.out.println("STR " + str);
                if (str.contains("Peticion")) {
                    evo.setTipo(str.substring(str.indexOf("Peticion: ") + 10, str.indexOf('_')));
                } else if (str.contains("bytes ida")) {
                    evo.setBytesIda(Integer.parseInt(str.substring(str.indexOf("ida: ") + 5, str.length())));
                } else if (str.contains("bytes vuelta")) {
                    evo.setBytesVuelta(Integer.parseInt(str.substring(str.indexOf("vuelta: ") + 8, str.length())));
                } else if (str.contains("dispensaciones")) {
                    evo.setNroDispensaciones(Integer.parseInt(str.substring(str.indexOf("dispensaciones ") + 15, str.length())));
                } else if (str.contains("Tiempo Firma")) {
                    // Times are taken between the label and "sg" and then trimmed; for example,
                    // "Tiempo Firma: 1.5 sg" gives 1.5.
                    evo.setTiempoFirma(Double.parseDouble(str.substring(str.indexOf("Firma: ") + 7, str.indexOf("sg")).trim()));
                } else if (str.contains("Tiempo Comunicaciones")) {
                    evo.setTiempoComm(Double.parseDouble(str.substring(str.indexOf("Comunicaciones: ") + 16, str.indexOf("sg")).trim()));
                } else if (str.contains("Tiempo Total")) {
                    evo.setTiempoTotal(Double.parseDouble(str.substring(str.indexOf("Total: ") + 7, str.indexOf("sg")).trim()));
                }
            }
            return evo;
        } catch (Exception e) {
            try {
                System.out.println("Error analizando la transaccion " + itemData);
                e.printStackTrace();
            } catch (Exception in) {
                System.out.print(in);
            }
        }
        return null;
    }

    /**
     * Events are grouped by type through their list indices. HashMap iteration decides the order
     * of the blocks, and a null type forms its own group.
     */
    private String createGlobalStat(ArrayList<EventVO> events) {
        HashMap<String, ArrayList<Integer>> hm = new HashMap<String, ArrayList<Integer>>();
        String respuesta = "";
        for (int i = 0; i < events.size(); i++) {
            EventVO event = events.get(i);
            String type = event.getTipo();
            if (hm.keySet().contains(type)) {
                ArrayList<Integer> ids = hm.get(type);
                ids.add(i);
            } else {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add(i);
                hm.put(type, ids);
            }
        }
        for (String type : hm.keySet()) {
            ArrayList arr = hm.get(type);
            respuesta = respuesta + createSingleStat(type, arr, events);
        }
        return respuesta;
    }

    /**
     * Every average is divided by the total number of events of the type, even those skipped by
     * isOkData. A total of 0 becomes 0.5 only after the per-dispensation share is added. For
     * example, events (total 0, 2 dispensations) and (total 2, 4 dispensations) give a total
     * average of (0.5+2)/2=1.25 and a dispensation average of (0+0.5)/2=0.25.
     */
    private String createSingleStat(String type, ArrayList<Integer> data, ArrayList<EventVO> events) {
        long nroPet = data.size();
        double tTotal, tFirma, tComm, singleDta = 0;
        double tiempoTotal = 0, tiempoFirma = 0, tiempoComm = 0;
        boolean isRegistroDispensacion = false;
        for (int i : data) {
            EventVO evo = events.get(i);
            if (!evo.isOkData()) {
                continue;
            }
            tTotal = evo.getTiempoTotal();
            tFirma = evo.getTiempoFirma();
            tComm = evo.getTiempoComm();
            if (evo.getNroDispensaciones() != -1) {
                isRegistroDispensacion = true;
                singleDta = singleDta + (tTotal / evo.getNroDispensaciones());
            }

            if (tTotal == 0) {
                tTotal = 0.5;
            }

            tiempoTotal = tiempoTotal + tTotal;
            tiempoFirma = tiempoFirma + tFirma;
            tiempoComm = tiempoComm + tComm;
        }
        double durTotalMedia = tiempoTotal / nroPet;
        double durFirmaMedia = tiempoFirma / nroPet;
        double durCommMedia = tiempoComm / nroPet;
        double durDispMedia = singleDta / nroPet;
        String ret = type + "\n--------------\nNro peticiones = " + nroPet + "\n" + "Tiempo Total Medio = " + Util.formatter.format(durTotalMedia) + " sg \n"
                + "Tiempo Comunicaciones Medio = " + Util.formatter.format(durCommMedia) + " sg \n";
        // The signature line is shown only when its average is positive, and the dispensation line
        // only when at least one counted event had a dispensation count other than -1.
        if (durFirmaMedia > 0) {
            ret = ret + "Tiempo Firma Medio = " + Util.formatter.format(durFirmaMedia) + " sg \n";
        }
        if (isRegistroDispensacion) {
            ret = ret + "Tiempo medio x dispensacion = " + Util.formatter.format(durDispMedia) + " sg";
        }
        return ret + "\n\n\n";
    }

    /**
     * Runs the computation on its own thread; the results stay in the fields and nothing here
     * reads them.
     */
    public static void main(String[] args) {
        StatsThread st = new StatsThread();
        st.start();
    }
}
