// Stand-in for the maker's OTA client (not served): the app version an update server offers.
package app.ota.client.info;

public class SwInfo {
    public String name;
    public String url;
    public String version;
    public String date;
}
