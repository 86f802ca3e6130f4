/*
 * Reads MAC addresses from the device's network interfaces and formats them as colon-separated
 * lowercase hex. getWifiMacAddress takes the first interface that owns a non-loopback IPv4
 * address, looks it up again by name and formats its hardware address with byte2hex.
 * getLocalEthernetMacAddress looks only for an interface whose display name is "eth0" and formats
 * with convertToMac. Both formatters give the same text for the same bytes.
 */
package com.sollano.basetools;

import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * 网络信息工具类
 */

public class NetworkUtil {
    public static String getWifiMacAddress() {
        String interfaceName = "";
        try {
            boolean found = false;
            // Interfaces are visited in enumeration order and the first match wins, so with
            // several IPv4 interfaces the choice depends on that order.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                interfaceName = intf.getName();
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        boolean isIPv4 = addr instanceof Inet4Address;
                        if (isIPv4) {
                            found = true;
                            break;
                        }
                    }
                }
                // The inner break leaves only the address loop; this flag stops the interface loop
                // as well.
                if (found) {
                    break;
                }
            }
            // The loop leaves interfaceName at the last interface examined, so it is cleared when
            // none matched.
            if (!found) interfaceName = "";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String macString = "";
        if (!TextUtils.isEmpty(interfaceName)) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
                byte[] bytes = networkInterface.getHardwareAddress();
                // Interfaces without a hardware address return null here, leaving the result "".
                if (bytes != null) {
                    macString = byte2hex(bytes, bytes.length);
                }
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(macString)) {
            return macString;
        }
        return "";
    }

    private static String byte2hex(byte[] bytes, int len) {
        int i;
        StringBuffer buf = new StringBuffer(len);
        String tempStr;
        for(i=0;i<len;i++){
            // Masking with 0xff turns the signed byte into 0–255, and one-digit values get a
            // leading zero, so bytes {0x0a, -1} give "0a:ff".
            tempStr = Integer.toHexString(bytes[i]&0xff);
            if (tempStr.length()==1) {
                buf.append("0").append(tempStr);
            } else {
                buf.append(tempStr);
            }
            if(i!=len-1){buf.append(":");}
        }
        return String.valueOf(buf);
    }


    public static String getLocalEthernetMacAddress() {
        String localMacAddress = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface netWork = networkInterfaces.nextElement();
                String displayName = netWork.getDisplayName();
                if (displayName != null) {
                    // Exact, case-sensitive match; interfaces with no display name are skipped as
                    // well.
                    if (!displayName.equals("eth0")) {
                        continue;
                    }
                    // Returns at the first match, giving null if it has no hardware address. Null
                    // is also returned when nothing matches or a SocketException occurs.
                    return convertToMac(netWork.getHardwareAddress());
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return localMacAddress;
    }

    private static String convertToMac(byte[] bs) {
        if (bs == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bs.length; i++) {
            int value = bs[i];
            // The three branches do what masking with 0xff does: 0–15 padded, 16–127 as is,
            // negatives shifted by 256, so -86 becomes 170, "aa".
            if (value >= 0 && value < 16) {
                String str = Integer.toHexString(value);
                sb.append("0" + str);
            } else if (value >= 16) {
                String str = Integer.toHexString(value);
                sb.append(str);
            } else {
                value = value + 256;
                String str = Integer.toHexString(value);
                sb.append(str);
            }

            if (i != bs.length - 1) {
                sb.append(":");
            }
        }
        return sb.toString();
    }
}
