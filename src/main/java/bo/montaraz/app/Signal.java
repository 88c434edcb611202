/*
 * Reads the phone's telephony and connectivity state on each call and returns it as a JSONObject.
 * read fills SIM and operator codes first, then signal level and dBm from SignalStrength on API 28
 * and up, then takes the network type and any missing level or dBm from the first registered cell
 * when fine location is granted, and last the active network's transports. Any exception stops
 * filling and returns only the keys put so far; level is a shortcut over read.
 */
package bo.montaraz.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Estado de señal del teléfono en JSON:
 *   sim · op · mcc · mnc · red · nivel(0-4) · dbm · tipo(2G/3G/4G/5G) · datos · wifi
 */
final class Signal {
    private Signal() {}

    static JSONObject read(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return o;
            o.put("sim", tm.getSimState() == TelephonyManager.SIM_STATE_READY);
            o.put("op", tm.getNetworkOperatorName());
            String sim = tm.getSimOperator();
            // The operator string is the three-digit MCC followed by the MNC, so "12345" gives mcc
            // "123" and mnc "45"; null or shorter strings leave both keys out.
            if (sim != null && sim.length() >= 5) {
                o.put("mcc", sim.substring(0, 3));
                o.put("mnc", sim.substring(3));
            }
            String net = tm.getNetworkOperator();                     // MCC+MNC de la red registrada
            if (net != null && net.length() >= 5) o.put("red", net);

            // -1 and 0 mean no value yet, so the cell loop below knows which of the two it still
            // has to fill.
            int level = -1, dbm = 0;
            if (Build.VERSION.SDK_INT >= 28) {
                SignalStrength ss = tm.getSignalStrength();
                if (ss != null) {
                    level = ss.getLevel();
                    List<CellSignalStrength> css = ss.getCellSignalStrengths();
                    // Only the first entry of the list gives the dBm value.
                    if (css != null && !css.isEmpty()) dbm = css.get(0).getDbm();
                }
            }
            // Celda registrada concreta: tipo de red y, si hace falta, dBm (requiere ubicación)
            String tipo = "";
            // getAllCellInfo is only read with fine location permission; without it tipo stays ""
            // and level and dBm come only from SignalStrength.
            if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                List<CellInfo> cells = tm.getAllCellInfo();
                if (cells != null) for (CellInfo c : cells) {
                    if (!c.isRegistered()) continue;
                    CellSignalStrength s = null;
                    // Checked in the order LTE, NR (API 29 and up), WCDMA, GSM; a registered cell
                    // of another type leaves s null and the loop goes on, while the first match
                    // sets tipo and breaks.
                    if (c instanceof CellInfoLte) { s = ((CellInfoLte) c).getCellSignalStrength(); tipo = "4G"; }
                    else if (Build.VERSION.SDK_INT >= 29 && c instanceof CellInfoNr) {
                        s = ((CellInfoNr) c).getCellSignalStrength(); tipo = "5G";
                    } else if (c instanceof CellInfoWcdma) { s = ((CellInfoWcdma) c).getCellSignalStrength(); tipo = "3G"; }
                    else if (c instanceof CellInfoGsm) { s = ((CellInfoGsm) c).getCellSignalStrength(); tipo = "2G"; }
                    if (s != null) {
                        if (level < 0) level = s.getLevel();
                        // Integer.MAX_VALUE is the platform's value for an unavailable dBm, so it
                        // is replaced just like 0.
                        if (dbm == 0 || dbm == Integer.MAX_VALUE) dbm = s.getDbm();
                        break;
                    }
                }
            }
            // Normalizing here means the dbm key below is omitted both when nothing was read and
            // when the platform had no value.
            if (dbm == Integer.MAX_VALUE) dbm = 0;
            o.put("nivel", Math.max(0, level));                       // 0-4; -1 (sin dato) → 0
            if (dbm != 0) o.put("dbm", dbm);
            o.put("tipo", tipo);

            // Conectividad: VALIDATED = internet real, no portal cautivo.
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Any exception from here on leaves datos and wifi out of the object.
            Network an = cm.getActiveNetwork();
            NetworkCapabilities nc = cm.getNetworkCapabilities(an);
            // Mobile data counts only when the active network uses a cellular transport and has
            // passed validation.
            o.put("datos", nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            o.put("wifi", nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
        } catch (Exception ignored) {}
        return o;
    }

    /** Nivel de señal 0-4. */
    static int level(Context ctx) { return read(ctx).optInt("nivel", 0); }
}
