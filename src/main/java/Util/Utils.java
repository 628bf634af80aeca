/*
 * Static helpers for the app's preference file, network state and device identifiers. The
 * preference readers share the "draraViaPreferences" file with SincronizaDados, which holds the
 * server URL, the card and table flags, the accepted Wi-Fi names and the order environment. The
 * other helpers format bytes as hex, read a file into a string, and look up MAC and IP addresses,
 * returning an empty string when nothing is found.
 */
package Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Utils {

    /**
     * Returns null when no URL is saved. From app major version 11 up, the last character of the
     * saved URL is replaced by the major version and a slash, so "base/" with versionName "12.3"
     * gives "base12/". Below 11, or if the package lookup fails, the saved URL is returned
     * unchanged.
     */
    public static String recoverURLServer(Context context){
        SharedPreferences preferences = context.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        String url = preferences.getString("url", null);
        if(url == null)
            return url;

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String[] strings = pInfo.versionName.split("\\.");

            if(Integer.parseInt(strings[0]) < 11)
                return url;

            return url.substring(0, (url.length()-1)) + strings[0] + "/";

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * Defaults to false until insertParameters has stored a value.
     */
    public static boolean recoverDontUseCard(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("dont_use_card", false);
    }

    /**
     * Defaults to false; insertParameters only writes this key when PRM_MESA is "S".
     */
    public static boolean recoverDontUseTable(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("dont_use_table", false);
    }

    /**
     * Returns true only when an active network exists and reports itself both available and
     * connected.
     */
    public static boolean checkInternetConnection(Context context) {

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the current Wi-Fi name to the ";"-separated wifi_supported list unless it is already
     * listed or Android reports "<unknown ssid>". The quotes around the SSID are removed first.
     * Example: stored "A;B" and network "C" give "A;B;C"; with nothing stored, the result is "C".
     */
    public static void saveWifiSupported(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String nomeRede = wifiInfo.getSSID().replace("\"", "");
        if (!nomeRede.equals("<unknown ssid>")) {
            String redes[] = recoverWifiSupported(context).split(";");
            boolean redeNova = true;
            for (int i = 0; i < redes.length; i++) {
                if (redes[i].equals(nomeRede))
                    redeNova = false;
            }
            if (redeNova) {
                SharedPreferences preferences = context.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                String redesAtual = preferences.getString("wifi_supported", "");

                redesAtual = redesAtual.isEmpty() ? redesAtual : redesAtual + ";";

                editor.putString("wifi_supported", redesAtual + nomeRede);
                editor.commit();
            }
        }
    }

    private static String recoverWifiSupported(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        return preferences.getString("wifi_supported", "");
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. The do-while runs twice: the
     * first pass prints the high nibble, then half becomes the low nibble, and twoHalves++ < 1
     * stops the loop after the second pass. Byte 0x2A gives "2A", and byte -1 gives "FF" because
     * of the & 0x0F masks.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            int half = (bytes[i] >> 4) & 0x0F;
            int twoHalves = 0;

            do {
                if ((0 <= half) && (half <= 9))
                    sb.append((char) ('0' + half));
                else
                    sb.append((char) ('A' + (half - 10)));

                half = bytes[i] & 0x0F;
            } while (twoHalves++ < 1);
        }
        return sb.toString();
    }

    /**
     * Returns null instead of throwing, which includes the case where str is null.
     */
    public static byte[] getUTF8Bytes(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks. A UTF-8 byte order mark is looked for only in the
     * first chunk and is dropped if found; with it the bytes are decoded as UTF-8, without it with
     * the platform default charset. A missing file throws from the stream constructor, before the
     * try.
     */
    public static String loadFileAsString(String filename) throws java.io.IOException {
        final int bufferLen = 1024;

        BufferedInputStream reader = new BufferedInputStream(new FileInputStream(filename), bufferLen);
        try {
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream(bufferLen);

            boolean isUTF8 = false;

            byte[] buffer = new byte[bufferLen];
            int len;
            int count = 0;

            while ((len = reader.read(buffer)) != -1) {
                // skip the UTF-8 byte order mark at the start of the file
                if(count == 0 && buffer[0] == (byte) 0xEF &&
                        buffer[1] == (byte) 0xBB &&
                        buffer[2] == (byte) 0xBF) {
                    byteArray.write(buffer, 3, len-3);
                    isUTF8 = true;
                } else
                    byteArray.write(buffer, 0, len);

                count += len;
            }

            return isUTF8? new String(byteArray.toByteArray(), "UTF-8") : new String(byteArray.toByteArray());

        } finally {
            try { reader.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Formats the hardware address as uppercase pairs joined by colons, so bytes 0A 1B give
     * "0A:1B". A null name uses the first interface enumerated; otherwise the first whose name
     * matches, ignoring case. A selected interface without a hardware address ends the search with
     * "".
     */
    public static String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {

                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName))
                    continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ignored) {} // exceptions are swallowed
        return "";
    }

    /**
     * Returns the first non-loopback address of the requested family, judged only by whether its
     * text contains ':'. IPv6 results lose any zone after '%' and are uppercased, so
     * "fe80::1%wlan0" gives "FE80::1".
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone suffix
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {} // exceptions are swallowed
        return "";
    }

    /**
     * -1 means no environment was saved; insertLocalProducao also stores -1 when the server sends
     * no production places.
     */
    public static int recoverAmbiente(Context context){
        SharedPreferences preferences = context.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        return preferences.getInt("ambiente_pedido", -1);
    }

    /**
     * Commits synchronously, then returns the value read back from the preferences.
     */
    public static int saveAmbiente(Context context, int ambiente) {
        SharedPreferences preferences = context.getSharedPreferences("draraViaPreferences", Context.MODE_PRIVATE);
        preferences.edit().putInt("ambiente_pedido", ambiente).commit();
        return preferences.getInt("ambiente_pedido",ambiente);
    }
}
