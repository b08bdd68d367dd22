/*
 * Holds the static settings shared by the push-registration code: the sender ID, the registration
 * endpoint, the user ID, the package name and the notification title.
 */
package com.jalvolio.banca;

public class Config {
	public static String packageName = "com.jalvolio.banca";
	public static String SenderID	  = "YOUR_GCM_SENDER_ID";
	public static String URL_NOTIFICATION = "http://192.168.1.126:51196/api/Registration/AddRegID";
	public static String UserID	  = "001";
	public static String DeviceType = "android";
	public static String Title = "Săn Cá";
}
