/*
 * Holds a proxy host, its port and a WAP flag, each with a setter only.
 */
package com.miribex.station.bean;

/**
 * A mobile connection that goes through a WAP proxy (HttpUtils.getNetType): the proxy's host and
 * port.
 */
public class NetType {
    
    private String proxy;
    private int port;
    /**
     * False by default until setWap is called.
     */
    private boolean isWap;
    
    public void setProxy(String proxy) {
        this.proxy = proxy;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    public void setWap(boolean isWap) {
        this.isWap = isWap;
    }
    
}
