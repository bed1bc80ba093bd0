/*
 * Abstract base for a device transport: it holds the ConnectionCallback that implementations
 * report to, and declares the discovery, connect, disconnect and state-change methods each
 * subclass must supply.
 */
package com.ralridex.tbd.lib.common;

public abstract class BaseConnection {

    protected ConnectionCallback connectionCallback;

    public ConnectionCallback getConnectionCallback()
    {
        return connectionCallback;
    }

    public void setConnectionCallback(ConnectionCallback callback)
    {
        this.connectionCallback = callback;
    }

    public abstract void discoverDevices(BaseConnectionParams params);

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void discoverDevicesDirect(BaseConnectionParams params)
    {

    }

    public abstract void connectDevice(Device device);

    public abstract void disconnectDevice(Device device);

    public abstract void connectedDevice();

    public abstract void disconnectedDevice();

    public abstract void connectingDevice();

    public abstract void stopDiscovering();
}
