// Stand-in for the maker's OTA client (not served): the camera firmware an update server offers.
package app.ota.client.info;

public class FwInfo {
    public String name;
    public String url;
}
