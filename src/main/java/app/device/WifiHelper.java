/*
 * Wraps WifiManager as a process-wide singleton for a device that talks to a camera over Wi-Fi. It
 * saves and joins networks, toggles station and hotspot modes, reports the current SSID, BSSID and
 * addresses, and lists neighbours from the kernel ARP table. Calls the public API does not expose,
 * such as connecting by id and the hotspot methods, go through reflection. Failures there are
 * printed and turned into false, null or no action.
 */
package app.device;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

public class WifiHelper {
	private Context context;
	private WifiManager wifiManager;

	/**
	 * Shared by all callers. It is created lazily under the class lock in getInstance.
	 */
	private static WifiHelper instance;

	private WifiHelper(Context context) {
		this.context = context;
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Returns null for a null context. The first call stores the application context rather than
	 * the given one, and later calls ignore their argument.
	 */
	public static WifiHelper getInstance(Context context) {
		if (context == null) return null;
		synchronized (WifiHelper.class) {
			if (instance == null) {
				instance = new WifiHelper(context.getApplicationContext());
			}
		}
		return instance;
	}

	private String intToIpString(int addr) {
		return String.format("%d.%d.%d.%d", (addr & 0xff), (addr >> 8 & 0xff), (addr >> 16 & 0xff), (addr >> 24 & 0xff));
	}

	/**
	 * First removes every saved entry with the same SSID, then builds a new configuration for the
	 * security type and adds it. It returns -1 if a removal fails or the type is not 0–3;
	 * otherwise it returns the id from WifiManager.addNetwork, which is itself -1 on failure.
	 */
	public int addNetwork(String ssid, String password, int securityType) {
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		// remove saved network data for the target network
		if (list != null) {
			for (WifiConfiguration wifiConfig : list) {
				// Saved SSIDs are stored in quoted form, so the comparison is made against the
				// quoted name.
				if (wifiConfig.SSID.equals("\"" + ssid + "\"")) {
					if (!wifiManager.removeNetwork(wifiConfig.networkId)) {
						return -1;
					}
					// Persists each removal before the replacement is added.
					wifiManager.saveConfiguration();
				}
			}
		}
		// prepare a new configuration for the target
		WifiConfiguration conf = new WifiConfiguration();
		// must surround ssid with double quotes
		conf.SSID = "\"" + ssid + "\"";
		conf.status = WifiConfiguration.Status.ENABLED;
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

		if (securityType==0) { // OPEN
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		} else if (securityType==3) { // WEP
			// Quoting the key makes the platform read it as a text key, the same convention used
			// for the SSID.
			conf.wepKeys[0] = "\"" + password + "\"";
			conf.wepTxKeyIndex = 0;
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		} else if (securityType==2) {
			conf.preSharedKey = "\"" + password + "\"";
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		} else if (securityType==1) {
			conf.preSharedKey = "\"" + password + "\"";
			conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		} else {
			return -1;
		}
		// add this new configuration
		int networkId = wifiManager.addNetwork(conf);
		wifiManager.saveConfiguration();
		return networkId;
	}

	/**
	 * Maps IP address to upper-case MAC for each complete, well-formed ARP entry. With
	 * checkReachability, each candidate is pinged on its own thread for up to pingTimeout
	 * milliseconds, and only hosts that answer are kept. Any exception ends the scan and returns
	 * what was gathered so far.
	 */
	public HashMap<String, String> arpScan(boolean checkReachability, int pingTimeout) {
		final HashMap<String, String> result = new HashMap<String, String>();
		try {
			String line;
			BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
			final CancelToken cancelToken = new CancelToken();
			// track unfinished pings
			final ArrayList<String> pendingPings = new ArrayList<String>();
			// placeholder kept until every address has been read
			pendingPings.add("");
			while ((line = br.readLine()) != null) {
				// Columns are IP, hardware type, flags, MAC. The header line's third field is not
				// "0x2", so it is skipped.
				final String[] parts = line.split(" +");
				if (parts.length > 3) {
					// keep entries with flags 0x2
					if (parts[2].equals("0x2")) {
						// validate mac address format
						if (parts[3].matches("..:..:..:..:..:..")) {
							// uppercase the mac address
							parts[3] = parts[3].toUpperCase();
							if (checkReachability) {
								synchronized (pendingPings) {
									pendingPings.add(parts[0]);
								}
								new Thread(new Runnable() {
									@Override
									public void run() {
										try {
											if (InetAddress.getByName(parts[0]).isReachable(pingTimeout)) {
												synchronized (result) {
													result.put(parts[0], parts[3]);
												}
											}
										} catch (IOException e) {
											e.printStackTrace();
										}
										// The last ping thread to finish, the one that empties the
										// list, completes the token.
										synchronized (pendingPings) {
											pendingPings.remove(parts[0]);
											if (pendingPings.size() == 0) {
												cancelToken.complete();
											}
										}
									}
								}).start();
							} else {
								result.put(parts[0], parts[3]);
							}
						}
					}
				}
			}
			br.close();
			boolean pending;
			synchronized (pendingPings) {
				// With the placeholder gone, an empty list means every ping already finished, so
				// no wait is needed.
				pendingPings.remove("");
				pending = pendingPings.size() > 0;
			}
			// pings are still pending
			if (pending) {
				cancelToken.await();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns an empty list instead of null, so callers can iterate without checking.
	 */
	public List<WifiConfiguration> getConfiguredNetworks() {
		List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
		if (list == null) return new ArrayList<WifiConfiguration>();
		return list;
	}

	/**
	 * Joins a saved network using whichever hidden WifiManager method suits the SDK level. SDK 16
	 * is tested before the ">= 17" branch. SDK 14 and 15 use connectNetwork, and older levels only
	 * call reconnect, which ignores networkId. Reflection errors are printed and the call returns
	 * without any result.
	 */
	public void connectNetwork(int networkId) {
		final int sdk = Build.VERSION.SDK_INT;
		if (sdk == 16) {
			try {
				// for SDK 16, calls public void connect (Channel c, int netId, ActionListener listener)
				Class channelClass = Class.forName("android.net.wifi.WifiManager$ChannelListener");
				// On SDK 16, connect needs a channel, which initialize creates on the main looper.
				Method method = wifiManager.getClass().getDeclaredMethod("initialize", Context.class, Looper.class, channelClass);
				Object channel = method.invoke(wifiManager, context, context.getMainLooper(), null);

				Class actionClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
				method = wifiManager.getClass().getDeclaredMethod("connect", channel.getClass(), int.class, actionClass);
				method.invoke(wifiManager, channel, networkId, null);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else if (sdk >= 17) {
			try {
				// for SDK 17, calls public void connect (int networkId, ActionListener listener)
				Class actionClass = Class.forName("android.net.wifi.WifiManager$ActionListener");
				final Method method = wifiManager.getClass().getDeclaredMethod("connect", int.class, actionClass);
				method.invoke(wifiManager, networkId, null);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else if (sdk >= 14) {
			try {
				// for SDK 14, call public boolean connectNetwork(int netId)
				final Method method = wifiManager.getClass().getDeclaredMethod("connectNetwork", int.class);
				method.invoke(wifiManager, networkId);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// for SDK < 14, call public boolean reconnect()
				final Method method = wifiManager.getClass().getDeclaredMethod("reconnect");
				method.invoke(wifiManager);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Station Wi-Fi is switched off before the hotspot is enabled. Disabling passes a null
	 * configuration. Any reflection failure yields false.
	 */
	public boolean setWifiApEnabled(WifiConfiguration configuration, boolean enabled) {
		try {
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			if (enabled && wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(false);
			}
			return (Boolean) method.invoke(wifiManager, enabled ? configuration : null, enabled);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean setWifiEnabled(boolean enabled) {
		return wifiManager.setWifiEnabled(enabled);
	}

	/**
	 * When DHCP reports no gateway but the device has an address, the DHCP server address is
	 * returned instead. It returns null when neither is known.
	 */
	public String getGatewayIp() {
		DhcpInfo info = wifiManager.getDhcpInfo();
		if (info != null) {
			if (info.gateway != 0) {
				return intToIpString(info.gateway);
			} else if (info.ipAddress != 0 && info.serverAddress != 0) {
				return intToIpString(info.serverAddress);
			}
		}
		return null;
	}

	public String getBssid() {
		String bssid = null;
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			String rawBssid = wifiInfo.getBSSID();
			if (rawBssid != null) bssid = rawBssid.toUpperCase();
		}
		return bssid;
	}

	/**
	 * After the quotes are stripped, the placeholder values "<unknown ssid>" and "0x" are reported
	 * as null, so a non-null result names a real network.
	 */
	public String getSsid() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo != null) {
			String rawSsid = wifiInfo.getSSID();
			if (rawSsid != null) {
				// remove quotes from SSID, if present
				String ssid = rawSsid.replace("\"", "");
				return ssid.equalsIgnoreCase("<unknown ssid>") || ssid.equalsIgnoreCase("0x") ? null : ssid;
			}
		}
		return null;
	}

	public String getIpAddress() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// An address of 0 means the station has none, which is reported as null.
		if (wifiInfo != null && wifiInfo.getIpAddress() != 0) {
			return intToIpString(wifiInfo.getIpAddress());
		}
		return null;
	}

	/**
	 * Connected to a Wi-Fi network when the station has an address.
	 */
	public boolean isConnected() {
		return getIpAddress() != null;
	}

	public List<android.net.wifi.ScanResult> getScanResults() {
		List<android.net.wifi.ScanResult> list = wifiManager.getScanResults();
		if (list == null) return new ArrayList<ScanResult>();
		return list;
	}

	/**
	 * Read through reflection, because the method is hidden. Any failure gives null.
	 */
	public WifiConfiguration getWifiApConfiguration() {
		try {
			Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
			return (WifiConfiguration) method.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Works only while the hotspot is on. It checks interfaces whose display name contains wlan0,
	 * eth0 or ap0, and returns the first non-loopback address without a colon, which excludes IPv6
	 * literals. getHostName may do a reverse lookup, so the result can be a name rather than a
	 * dotted address.
	 */
	public String getHostName() {
		if (isWifiApEnabled()) {
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
					NetworkInterface intf = en.nextElement();
					final String ifName = intf.getDisplayName();
					if (!ifName.contains("wlan0") && !ifName.contains("eth0") && !ifName.contains("ap0")) {
						continue;
					}
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						// no IPv6
						if (!inetAddress.isLoopbackAddress() && !inetAddress.getHostName().contains(":")) {
							return inetAddress.getHostName();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	/**
	 * Reflection failure is reported as the hotspot being off.
	 */
	public boolean isWifiApEnabled() {
		try {
			Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
			return (Boolean) method.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	public boolean startScan() {
		return wifiManager.startScan();
	}
}
