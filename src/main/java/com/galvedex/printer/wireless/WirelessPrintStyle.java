/*
 * Holds a parcelable wireless-printer settings request made of five strings: the style name from
 * WirelessConfig, a config value, SSID, password and connect type. Callers obtain an instance from
 * getWirelessPrintStyle and fill it with setters that return this, so calls can be chained.
 * writeToParcel and the Parcel constructor use one field order, and CREATOR relies on that order
 * to rebuild the object on the receiving side.
 */
package com.galvedex.printer.wireless;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvedex.printer.enums.WirelessConfig;

public class WirelessPrintStyle implements Parcelable {
    /**
     * Fields start as empty strings, so unset fields are parcelled as "" rather than null.
     */
    private String wirelessStyle = "";
    private String config = "";
    private String ssid = "";
    private String pwd = "";
    private String connectType = "";

    public String getConnectType() {
        return connectType;
    }

    public WirelessPrintStyle setConnectType(String connectType) {
        this.connectType = connectType;
        return this;
    }

    /**
     * The private constructor leaves getWirelessPrintStyle as the only way to create an instance
     * outside parcelling.
     */
    private WirelessPrintStyle() {
    }

    /**
     * Fields are read in the same order writeToParcel writes them; reordering either side would
     * move values into the wrong fields.
     */
    protected WirelessPrintStyle(Parcel in) {
        wirelessStyle = in.readString();
        config = in.readString();
        ssid = in.readString();
        pwd = in.readString();
        connectType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wirelessStyle);
        dest.writeString(config);
        dest.writeString(ssid);
        dest.writeString(pwd);
        dest.writeString(connectType);
    }

    @Override
    public int describeContents() {
        // 0 means the Parcel carries no file descriptors.
        return 0;
    }

    public static final Creator<WirelessPrintStyle> CREATOR = new Creator<WirelessPrintStyle>() {
        @Override
        public WirelessPrintStyle createFromParcel(Parcel in) {
            return new WirelessPrintStyle(in);
        }

        @Override
        public WirelessPrintStyle[] newArray(int size) {
            return new WirelessPrintStyle[size];
        }
    };

    public static WirelessPrintStyle getWirelessPrintStyle() {
        return new WirelessPrintStyle();
    }

    public String getWirelessStyle() {
        return wirelessStyle;
    }

    public WirelessPrintStyle setWirelessStyle(WirelessConfig wirelessConfig) {
        // Only the constant's name string is stored, and a null argument throws here.
        this.wirelessStyle = wirelessConfig.getConfigName();
        return this;
    }

    public String getConfig() {
        return config;
    }

    public WirelessPrintStyle setConfig(String config) {
        this.config = config;
        return this;
    }

    public String getSsid() {
        return ssid;
    }

    public WirelessPrintStyle setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getPwd() {
        return pwd;
    }

    public WirelessPrintStyle setPwd(String pwd) {
        this.pwd = pwd;
        return this;
    }

    @Override
    public String toString() {
        return "WirelessPrintStyle{" + "wirelessStyle=" + wirelessStyle + ", config='" + config + '\''
                + ", ssid='" + ssid + '\'' + ", pwd='" + pwd + '\'' + ", connectType='" + connectType + '\'' + '}';
    }
}
