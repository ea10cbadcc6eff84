/*
 * Config endpoint and the preference keys for its status and url values.
 */
package com.ixvonex.jigsaw.permissionmanager.xc;

public class Constants {
    public static String URL = "http://config-host.example:8081/?appId=YOUR_APP_ID";
    public static String Status = "status";
    public static String Url = "url";
}
