/*
 * Lists the wireless printer settings that WirelessPrintStyle can name; each constant carries a
 * string equal to its own name. setWirelessStyle stores that string, so it is the text, not the
 * ordinal, that goes into the Parcel.
 */
package com.galvedex.printer.enums;

public enum WirelessConfig {
    WIRELESS_NET_SETUP("WIRELESS_NET_SETUP"),
    WIRELESS_VERSION("WIRELESS_VERSION"),
    WIRELESS_RESET("WIRELESS_RESET"),
    WIFI_IP_TYPE("WIFI_IP_TYPE"),
    WIFI_IP("WIFI_IP"),
    WIFI_GW("WIFI_GW"),
    WIFI_MASK("WIFI_MASK"),
    WIFI_DNS("WIFI_DNS"),
    WIFI_MAC("WIFI_MAC"),
    WIFI_RSSI("WIFI_RSSI"),
    WIFI_PORT("WIFI_PORT"),
    BT_NAME("BT_NAME"),
    BT_LE_NAME("BT_LE_NAME"),
    BT_PIN("BT_PIN"),
    WIFI_MODE("WIFI_MODE"),
    WIFI_CONNECT_STATUS("WIFI_CONNECT_STATUS");

    /**
     * The value is passed in explicitly, so renaming a constant leaves this string unchanged.
     */
    private final String configName;

    /**
     * 构造函数
     *
     * @param name 配置名
     */
    WirelessConfig(String name) {
        this.configName = name;
    }

    /**
     * 获取配置名
     *
     * @return 配置名字
     */
    public String getConfigName() {
        return configName;
    }
}
